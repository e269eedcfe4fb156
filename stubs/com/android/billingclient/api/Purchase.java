package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

/** Stand-in: one owned purchase, made only by tests. */
public class Purchase
{
    private final String orderId;
    private final String productId;

    /**
     * The library's public constructor takes the purchase JSON and its signature instead.
     */
    public Purchase(String orderId, String productId)
    {
        this.orderId = orderId;
        this.productId = productId;
    }

    public String getOrderId()
    {
        return orderId;
    }

    public List<String> getProducts()
    {
        return Collections.singletonList(productId);
    }
}
