package com.android.billingclient.api;

/** Stand-in: the billing client's answer code; this one always answers OK. */
public class BillingResult
{
    public int getResponseCode()
    {
        return BillingClient.BillingResponseCode.OK;
    }
}
