package com.android.billingclient.api;

/** Stand-in: told when the billing client's connection is ready. */
public interface BillingClientStateListener
{
    void onBillingSetupFinished(BillingResult result);

    void onBillingServiceDisconnected();
}
