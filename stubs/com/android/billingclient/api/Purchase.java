// Stand-in for the Play Billing client's Purchase (see BillingClient): d() is the sku, b() the
// purchase token.
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private static final String TOKEN_PREFIX = "token:";

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    static String skuOf(String token) {
        return token.startsWith(TOKEN_PREFIX) ? token.substring(TOKEN_PREFIX.length()) : null;
    }

    /**
     * The token is built from the sku, unlike a real purchase token, which the store issues.
     */
    public String b() {
        return TOKEN_PREFIX + sku;
    }

    public String d() {
        return sku;
    }

    public static class PurchasesResult {

        private final int responseCode;
        private final List<Purchase> purchases;

        PurchasesResult(int responseCode, List<Purchase> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchases;
        }
    }
}
