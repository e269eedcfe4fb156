package com.android.billingclient.api;

import java.util.List;

/** Stand-in: told of new purchases; the stand-in client never makes one. */
public interface PurchasesUpdatedListener
{
    void onPurchasesUpdated(BillingResult result, List<Purchase> purchases);
}
