/*
 * Callbacks through which the billing code reports setup, connection, price, ownership and
 * purchase results.
 */
package com.zenrarix.lighter.billing;

public interface BillingListener {
    void onSetupFailed();
    void onConnected();
    void onPrizeUpdated(String prize, long prizeMicros);
    void onNoPurchases();
    void onAdsOwned();
    void onPurchaseFailed();
    void onPurchaseSucceeded();
}
