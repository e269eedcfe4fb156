package com.android.billingclient.api;

import java.util.List;

/** Stand-in: receives the purchases owned of one product type. */
public interface PurchasesResponseListener
{
    void onQueryPurchasesResponse(BillingResult result, List<Purchase> purchases);
}
