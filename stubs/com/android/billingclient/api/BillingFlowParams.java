// Stand-in for the Play Billing client's BillingFlowParams (see BillingClient): a(sku), b(type).
package com.android.billingclient.api;

public class BillingFlowParams {

    final String sku;

    private BillingFlowParams(String sku) {
        this.sku = sku;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {

        private String sku;

        public Builder a(String sku) {
            this.sku = sku;
            return this;
        }

        /**
         * This stub drops the SKU type, which Play Billing's builder keeps in the flow params.
         */
        public Builder b(String skuType) {
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(sku);
        }
    }
}
