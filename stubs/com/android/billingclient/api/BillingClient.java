package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the store's billing client, which can't be had here. There is no store: it owns no
 * purchases, so the app is unpaid, unless a test adds one with addPurchaseForTest. Callbacks come
 * at once on the calling thread.
 */
public class BillingClient
{
    public static final class ProductType
    {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";
    }

    public static final class BillingResponseCode
    {
        public static final int OK = 0;
    }

    private static final List<Purchase> inapp = new ArrayList<Purchase>();
    private static final List<Purchase> subs = new ArrayList<Purchase>();

    /** For tests only; with null the owned purchases are cleared. */
    public static synchronized void addPurchaseForTest(String productType, Purchase purchase)
    {
        if (purchase == null)
        {
            inapp.clear();
            subs.clear();
        } else
            (ProductType.SUBS.equals(productType) ? subs : inapp).add(purchase);
    }

    public static Builder newBuilder(Context context)
    {
        return new Builder();
    }

    public static final class Builder
    {
        public Builder setListener(PurchasesUpdatedListener listener)
        {
            return this;
        }

        public Builder enablePendingPurchases()
        {
            return this;
        }

        /**
         * Builds without checks and ignores the context; the Play Billing Library's build throws
         * IllegalArgumentException when no listener was set or enablePendingPurchases was not
         * called.
         */
        public BillingClient build()
        {
            return new BillingClient();
        }
    }

    public void startConnection(BillingClientStateListener listener)
    {
        listener.onBillingSetupFinished(new BillingResult());
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener)
    {
        List<Purchase> owned;
        synchronized (BillingClient.class)
        {
            owned = new ArrayList<Purchase>(ProductType.SUBS.equals(params.productType) ? subs : inapp);
        }
        listener.onQueryPurchasesResponse(new BillingResult(), owned);
    }

    /**
     * Does nothing here, while the library's endConnection closes the link to the store service.
     */
    public void endConnection()
    {
    }
}
