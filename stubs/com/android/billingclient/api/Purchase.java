// Plain stand-in for the Play billing library's Purchase (billing service, not rebuilt): an order id and a product.
package com.android.billingclient.api;

public class Purchase {
    private final String orderId;
    private final String sku;

    /**
     * The library builds a Purchase from JSON and a signature.
     */
    public Purchase(String orderId, String sku) {
        this.orderId = orderId;
        this.sku = sku;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getSku() {
        return sku;
    }
}
