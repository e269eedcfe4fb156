/*
 * Connects to the Play Billing client, asks for owned subscriptions and then owned one-time
 * products, and when both answers are OK writes the result into the shared AppState and saves it.
 * Other code never holds the purchase lists; it reads the saved flags later through isPremium,
 * isSubscribed and wasPremium, each of which acquires and releases AppState around one lookup.
 */
package shu.gear.billing;

import android.content.Context;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.QueryPurchasesParams;

import gear.common.util.AppState;
import gear.common.util.Logger;

import java.util.List;

/**
 * Reads the purchases owned from the store and records the billing state in AppState: "premium",
 * "subscribed" and "wasPremium" as "true" or "false", and the owned purchase's product id and
 * order id as "productId" and "userId". The static readers give what was recorded last.
 */
public class Billing
{
    /**
     * What a connection needs from its owner.
     */
    public interface Listener
    {
        Context getContext();

        void stop();
    }

    private BillingClient client;

    /**
     * Opens the store connection for the listener's context. The state is recorded once both
     * product types have been read; a failed query records nothing.
     */
    public static Billing connect(Listener listener)
    {
        Logger.debug("Billing.connect(...)");
        final Context context = listener.getContext();
        final Billing billing = new Billing();
        // The purchases-updated callback is empty, so only the startup query feeds record.
        billing.client = BillingClient.newBuilder(context)
                .setListener((result, purchases) -> { })
                .enablePendingPurchases()
                .build();
        billing.client.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(BillingResult result)
            {
                // A failed setup stops here: nothing is queried and the state saved earlier stays.
                if (result.getResponseCode() == BillingResponseCode.OK)
                    billing.query(ProductType.SUBS, (subsResult, subs) ->
                            billing.query(ProductType.INAPP, (inappResult, inapp) ->
                            {
                                // The INAPP query starts whatever the SUBS answer was; both codes
                                // are checked only once both lists are in hand.
                                if (subsResult.getResponseCode() == BillingResponseCode.OK
                                        && inappResult.getResponseCode() == BillingResponseCode.OK)
                                    record(context, subs, inapp);
                            }));
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // Only logged; no reconnect or query follows.
                Logger.debug("Billing.onBillingServiceDisconnected()");
            }
        });
        return billing;
    }

    private void query(String productType, PurchasesResponseListener listener)
    {
        client.queryPurchasesAsync(QueryPurchasesParams.newBuilder().setProductType(productType).build(), listener);
    }

    /**
     * A subscription counts as premium too. Past premium stays true once premium was seen.
     */
    private static void record(Context context, List<Purchase> subs, List<Purchase> inapp)
    {
        // Subscriptions win over one-time products: with one subscription and one in-app purchase,
        // productId and userId come from the subscription.
        List<Purchase> owned = subs.isEmpty() ? inapp : subs;
        boolean premium = !owned.isEmpty();

        AppState state = AppState.acquire(context);
        state.set("subscribed", String.valueOf(!subs.isEmpty()));
        state.set("premium", String.valueOf(premium));
        // Example: a stored "true" and no purchase now gives premium "false" but wasPremium
        // "true"; a missing key reads as "" and parses as false.
        state.set("wasPremium", String.valueOf(premium || Boolean.parseBoolean(state.get("wasPremium"))));
        if (premium)
        {
            // Only the first owned purchase and its first product are kept; when not premium, the
            // previous productId and userId stay stored.
            state.set("productId", owned.get(0).getProducts().get(0));
            state.set("userId", owned.get(0).getOrderId());
        }
        state.save();
        // Releasing after save lets the next read rebuild from the stored values if no one else
        // holds the state.
        state.release();
    }

    public void disconnect()
    {
        client.endConnection();
    }

    public static boolean isPremium(Context context)
    {
        return read(context, "premium");
    }

    public static boolean isSubscribed(Context context)
    {
        return read(context, "subscribed");
    }

    /**
     * The second argument is not read; its one caller passes null.
     */
    public static boolean wasPremium(Context context, Object unused)
    {
        return read(context, "wasPremium");
    }

    private static boolean read(Context context, String key)
    {
        AppState state = AppState.acquire(context);
        // A key never recorded reads as "" and so as false.
        boolean value = Boolean.parseBoolean(state.get(key));
        state.release();
        return value;
    }
}
