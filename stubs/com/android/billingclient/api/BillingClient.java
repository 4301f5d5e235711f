// Stand-in for the Play Billing client, a billing service that no registry serves in the form
// BillingManager calls. It answers unpaid: connecting succeeds, nothing is owned and a purchase
// flow ends cancelled. Only a test's own call (setStoreSells, setOwned, setPrice, resetStore)
// changes that. Results arrive on the main thread, as from the real client.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class BillingClient {

    public interface SkuType {
        String INAPP = "inapp";
    }

    public interface BillingResponse {
        int OK = 0;
        int USER_CANCELED = 1;
        int ITEM_ALREADY_OWNED = 7;
        int ITEM_NOT_OWNED = 8;
    }

    private static boolean storeSells;
    private static final Set<String> owned = new LinkedHashSet<>();
    private static final Map<String, SkuDetails> prices = new HashMap<>();

    /** Test hook: whether a purchase flow is approved. */
    public static void setStoreSells(boolean sells) {
        storeSells = sells;
    }

    /** Test hook: the account owns the item already. */
    public static void setOwned(String sku) {
        owned.add(sku);
    }

    /** Test hook: the store gives the item this price. */
    public static void setPrice(String sku, String price, long priceMicros) {
        prices.put(sku, new SkuDetails(sku, price, priceMicros));
    }

    /** Test hook: back to the unpaid store. */
    public static void resetStore() {
        storeSells = false;
        owned.clear();
        prices.clear();
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener purchasesListener;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.purchasesListener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public static class Builder {

        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }

    public void startConnection(final BillingClientStateListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Setup always reports OK after one main-thread post, and the disconnect callback
                // is never called, unlike the real client, which binds to the Play Store service
                // and can fail or disconnect.
                listener.onBillingSetupFinished(BillingResponse.OK);
            }
        });
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener listener) {
        final List<SkuDetails> details = new ArrayList<>();
        for (String sku : params.skus) {
            if (prices.containsKey(sku)) {
                details.add(prices.get(sku));
            }
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onSkuDetailsResponse(BillingResponse.OK, details);
            }
        });
    }

    /**
     * No purchase screen opens: the outcome is taken from storeSells when the call is made, while
     * the real client shows the store's purchase UI.
     */
    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final String sku = params.sku;
        if (owned.contains(sku)) {
            return BillingResponse.ITEM_ALREADY_OWNED;
        }
        final boolean approved = storeSells;
        if (approved) {
            owned.add(sku);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (approved) {
                    purchasesListener.onPurchasesUpdated(BillingResponse.OK, Collections.singletonList(new Purchase(sku)));
                } else {
                    purchasesListener.onPurchasesUpdated(BillingResponse.USER_CANCELED, null);
                }
            }
        });
        return BillingResponse.OK;
    }

    /**
     * The sku type is ignored and every owned sku is returned, unlike the real client, which
     * filters by type.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> purchases = new ArrayList<>();
        for (String sku : owned) {
            purchases.add(new Purchase(sku));
        }
        return new Purchase.PurchasesResult(BillingResponse.OK, purchases);
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener listener) {
        final boolean consumed = owned.remove(Purchase.skuOf(purchaseToken));
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onConsumeResponse(consumed ? BillingResponse.OK : BillingResponse.ITEM_NOT_OWNED, purchaseToken);
            }
        });
    }
}
