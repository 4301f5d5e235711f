// Stand-in for the Play Billing client's SkuDetails (see BillingClient): a() the price, b() the
// price in micros, c() the sku.
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;
    private final String price;
    private final long priceMicros;

    SkuDetails(String sku, String price, long priceMicros) {
        this.sku = sku;
        this.price = price;
        this.priceMicros = priceMicros;
    }

    public String a() {
        return price;
    }

    public long b() {
        return priceMicros;
    }

    public String c() {
        return sku;
    }
}
