/*
 * Wraps a BillingClient as one shared instance that prices, buys and checks a single in-app item,
 * and keeps its price, last price check time and purchase time in one private SharedPreferences
 * file. connect() must run first: its OK callback sets the connected flag that checkPrize,
 * startPurchase and queryPurchases require, then fetches the price and checks owned items. Results
 * go back to the app through a BillingListener, which may be null and is then skipped. The static
 * helpers read and write the stored values, so hasAdsPurchased can answer from storage without any
 * connection.
 */
package com.zenrarix.lighter.billing;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zenrarix.lighter.DebugLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as its own PurchasesUpdatedListener in the constructor, so results of a launched
 * purchase flow arrive in onPurchasesUpdated.
 */
public class BillingManager implements PurchasesUpdatedListener {
    /**
     * Created lazily by getInstance and never reset, so it keeps the first Activity it was given.
     */
    private static BillingManager instance;
    private BillingClient billingClient;

    private BillingManager(Activity c) {
        this.billingClient = BillingClient.newBuilder(c).setListener(this).build();

        this.activity = c;
        // Java runs the field initializers below before this body even though they appear later,
        // so the cached price and micros loaded here are not overwritten by their null and
        // Long.MIN_VALUE defaults.
        this.removeAdsPrize = readStoredPrize(activity);
        this.prizeMicros = readPrizeMicros(activity);
    }

    private String removeAdsPrize = null;
    /**
     * Long.MIN_VALUE means no price in micros has been stored or fetched yet.
     */
    private long prizeMicros = Long.MIN_VALUE;
    /**
     * Changed only by the connection callbacks in connect(); checkPrize, startPurchase and
     * queryPurchases return early while it is false.
     */
    private boolean connected = false;

    private Activity activity;
    private BillingListener listener;

    /**
     * The key is a fixed prefix plus the keyString() suffix; Long.MIN_VALUE comes back when
     * nothing was stored, and is also what queryPurchases writes when the item is not owned.
     */
    public static final long readPurchaseTime(Context c) {
        return c.getSharedPreferences(SHARED_NAME, 0).getLong(SHARED_VALUE_PAYMENT_SUCCESSFUL + keyString(), Long.MIN_VALUE);
    }

    /**
     * Defaults to 0, so before any check has been saved the elapsed time is the full current clock
     * and a price check is always due.
     */
    public static final long readLastPrizeCheck(Context c) {
        return c.getSharedPreferences(SHARED_NAME, 0).getLong(SHARED_VALUE_LAST_TIME_PRIZE_CHECKED, 0);
    }

    public static final long readPrizeMicros(Context c) {
        return c.getSharedPreferences(SHARED_NAME, 0).getLong(SHARED_VALUE_PRIZE_MICROS, Long.MIN_VALUE);
    }

    /**
     * commit() writes synchronously, so the value is on disk when this returns; it uses the same
     * suffixed key that readPurchaseTime reads.
     */
    public static final void saveSuccessTime(Context c, long time) {
        SharedPreferences.Editor editor = c.getSharedPreferences(SHARED_NAME, 0).edit();
        editor.putLong(SHARED_VALUE_PAYMENT_SUCCESSFUL + keyString(), time);
        editor.commit();
    }

    public static final String readStoredPrize(Context c) {
        return c.getSharedPreferences(SHARED_NAME, 0).getString(SHARED_VALUE_PRIZE, null);
    }

    public static final void savePrize(Context c, String prize) {
        SharedPreferences.Editor editor = c.getSharedPreferences(SHARED_NAME, 0).edit();
        editor.putString(SHARED_VALUE_PRIZE, prize);
        editor.commit();
    }

    public static final void savePrizeMicros(Context c, long prize) {
        SharedPreferences.Editor editor = c.getSharedPreferences(SHARED_NAME, 0).edit();
        editor.putLong(SHARED_VALUE_PRIZE_MICROS, prize);
        editor.commit();
    }

    /**
     * Stores the current wall-clock time, which needToUpdatePrize later compares against.
     */
    public static final void saveLastPrizeCheckTime(Context c) {
        SharedPreferences.Editor editor = c.getSharedPreferences(SHARED_NAME, 0).edit();
        editor.putLong(SHARED_VALUE_LAST_TIME_PRIZE_CHECKED, System.currentTimeMillis());
        editor.commit();
    }

    private boolean needToUpdatePrize() {
        // The window is 1000*60*60*24 = 86,400,000 ms, one day; a check saved 25 hours ago gives
        // 90,000,000 > 86,400,000, so a new query is due.
        long fewDaysInMillis = 1000 * 60 * 60 * 24;
        return System.currentTimeMillis() - BillingManager.readLastPrizeCheck(activity) > fewDaysInMillis;
    }

    /**
     * Overwrites any stored purchase time with now; hasAdsPurchased accepts any positive time in
     * the past.
     */
    private void recordPurchaseTime() {
        long time = System.currentTimeMillis();
        saveSuccessTime(activity, time);
    }

    /**
     * When not connected, or when a price is cached and under a day old, it replays the cached
     * price to the listener instead of querying; otherwise it asks the store asynchronously and
     * caches what comes back.
     */
    private void checkPrize() {
        DebugLog.log( "[Billing] Checking prize. _removeAdsPrize = " + removeAdsPrize + " needToUpdatePrize() ? " + needToUpdatePrize());
        if (!connected || (removeAdsPrize != null && !this.needToUpdatePrize())) {
            if (removeAdsPrize != null && listener != null) {
                listener.onPrizeUpdated(removeAdsPrize, prizeMicros);
            }
            return;
        }
        // The query names only the remove-ads item.
        List<String> skuList = new ArrayList<>();
        skuList.add(BillingManager.SKU_REMOVE_ADS);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();

        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);

        billingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
            // Runs later on the billing callback; a non-OK code or null list leaves the cached
            // price and check time untouched and tells the listener nothing.
            @Override public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                // Process the result.
                if (responseCode == BillingClient.BillingResponse.OK && skuDetailsList != null) {
                    for (SkuDetails skuDetail : skuDetailsList) {
                        String sku = skuDetail.c();
                        String price = skuDetail.a();
                        long priceMicros = skuDetail.b();
                        // Only the matching entry is kept, and the check time is saved alongside
                        // it, so a reply without it leaves the check due on the next call.
                        if (SKU_REMOVE_ADS.equals(sku)) {
                            removeAdsPrize = price;
                            prizeMicros = priceMicros;
                            DebugLog.log( "[Billing] Prize is " + price);
                            saveLastPrizeCheckTime(activity);
                            savePrize(activity, removeAdsPrize);
                            savePrizeMicros(activity, prizeMicros);
                            if (listener != null) {
                                listener.onPrizeUpdated(removeAdsPrize, prizeMicros);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Reads storage rather than the field, so it returns the last saved price, or null if none was
     * ever saved.
     */
    public String getPrize() {
        return readStoredPrize(activity);
    }

    public boolean isConnected() {
        return connected;
    }

    static byte[] keyBytes;

    // Suffix appended to the purchase time preference key
    private static String keyString() {
        // Rebuilt on every call from a fixed byte sequence, turned into text with the platform
        // default charset, and appended to the purchase time key.
        keyBytes = new byte[] {102, 105, 98, 97, 99, 31, 104, 95, 99, 106, 108, 104, 92, 120};
        return new String(keyBytes);
    }

    /**
     * Every stored billing value lives in this one preferences file.
     */
    private static final String SHARED_NAME = "com.just4funmobile.shared.lighter.billingname";
    private static final String SHARED_VALUE_PAYMENT_SUCCESSFUL = "com.just4funmobile.shared.value.purchaseSuccessTime";
    private static final String SHARED_VALUE_PRIZE = "com.just4funmobile.shared.value.purchasePrize";
    private static final String SHARED_VALUE_PRIZE_MICROS = "com.just4funmobile.shared.value.purchasePrizeMicro";
    private static final String SHARED_VALUE_LAST_TIME_PRIZE_CHECKED = "com.just4funmobile.shared.value.lastTimePrizeCheck";
    private static final String SKU_REMOVE_ADS = "com.zenrarix.lighter.purchase.removeads";

    /**
     * The argument is used only on the first call; later calls return the existing instance
     * whatever Activity they pass.
     */
    public static BillingManager getInstance(Activity activity) {
        if (instance == null) {
            DebugLog.log( "[Billing] Creating Billing instance...");
            instance = new BillingManager(activity);
        }

        return instance;
    }

    /**
     * May be null; each callback site checks for null before calling it.
     */
    public void setListener(BillingListener listener) {
        this.listener = listener;
    }

    /**
     * Until the OK callback below runs, purchases and queries do nothing; a non-OK setup only
     * reports onSetupFailed and leaves connected false.
     */
    public void connect() {
        this.billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(int responseCode) {
                DebugLog.log( "[Billing] Billing setup finished with code " + responseCode);
                if (responseCode == BillingClient.BillingResponse.OK) {
                    // The billing client is ready. You can query purchases here.
                    DebugLog.log( "[Billing] Billing connected");

                    // Set before checkPrize and queryPurchases because both return at once while
                    // it is false.
                    connected = true;
                    checkPrize();
                    // false means an owned item is reported and recorded but not consumed.
                    queryPurchases(false);
                    if (listener != null) {
                        listener.onConnected();
                    }
                } else if (listener != null) {
                    listener.onSetupFailed();
                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                // Only clears the flag; nothing here reconnects, so later calls are skipped until
                // connect() runs again.
                connected = false;
            }
        });
    }

    /**
     * Does nothing, and calls no listener, when not connected.
     */
    public void startPurchase(String sku) {
        if (connected) {
            DebugLog.log( "[Billing] Starting purchase flow...");

            BillingFlowParams flowParams = BillingFlowParams.newBuilder()
            .a(sku)
            .b(BillingClient.SkuType.INAPP)
            .build();
            int responseCode = billingClient.launchBillingFlow(activity, flowParams);
            DebugLog.log( "[Billing] Starting purchase flow response code=" + responseCode);
            // An item reported as already owned counts as a success: the purchase time is recorded
            // and onPurchaseSucceeded fires.
            if (responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
                handlePurchase(null);
            }
        }
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        DebugLog.log( "[Billing] onPurchase responseCode=" + responseCode);

        if ((responseCode == BillingClient.BillingResponse.OK || responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) && purchases != null) {
            for (Purchase purchase : purchases) {
                handlePurchase(purchase);
            }
        } else {
            DebugLog.log( "[Billing] onPurchase failed.");
            if (listener != null) {
                listener.onPurchaseFailed();
            }
        }
    }
    /**
     * Handle a new purchase
     */
    private void handlePurchase(Purchase purchase) {
        recordPurchaseTime();

        if (listener != null) {
            listener.onPurchaseSucceeded();
        }
    }

    /**
     * Reads the client's purchase list synchronously; a non-OK result or a null list returns
     * without touching storage or the listener.
     */
    public void queryPurchases(boolean consume) {
        DebugLog.log( "[Billing] Checking bought items...");
        if (!connected) {
            return;
        }

        Purchase.PurchasesResult purchasesResult = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

        if (purchasesResult.getResponseCode() != BillingClient.BillingResponse.OK) {
            return;
        }

        List<Purchase> purchasesList = purchasesResult.getPurchasesList();
        if (purchasesList == null) {
            return;
        }
        boolean foundPurchase = false;
        for (int i = 0; i < purchasesList.size(); i++) {
            Purchase purchase = purchasesList.get(i);
            DebugLog.log( "[Billing] Checking item " + purchase.d());
            // A matching entry triggers onAdsOwned each time it appears in the list.
            if (purchase.d().equals(BillingManager.SKU_REMOVE_ADS)) {
                DebugLog.log( "[Billing] " + purchase.d() + " was bought");
                foundPurchase = true;
                if (listener != null) {
                    listener.onAdsOwned();
                }
                //It is bought, is it recorded?
                long purchaseRecorded = readPurchaseTime(activity);
                // A time is written only when none is stored, so an earlier recorded purchase time
                // is kept.
                if (purchaseRecorded == Long.MIN_VALUE) {
                    recordPurchaseTime();
                }
                // The value from purchase.b() is passed to consumePurchase as its token; the
                // stored purchase time is left as it is.
                if (consume) {
                    consumePurchase(purchase.b());
                }
            }
        }
        // With no matching entry the stored time is reset to Long.MIN_VALUE, which makes
        // hasAdsPurchased return false from then on.
        if (!foundPurchase) { //not bought
            saveSuccessTime(activity, Long.MIN_VALUE);
            if (listener != null) {
                listener.onNoPurchases();
            }
        }
    }

    /**
     * Answers from storage alone: true only for a stored time that is positive and before now.
     * Long.MIN_VALUE or 0 gives false, a time an hour ago gives true, and a time ahead of the
     * device clock gives false.
     */
    public static boolean hasAdsPurchased(Context c) {
        long timeBought = BillingManager.readPurchaseTime(c);
        DebugLog.log("[Billing] Checking in memory if ads were bought. time=" + timeBought + " time < System.currentTimeMillis() ?" + (timeBought < System.currentTimeMillis()));
        return timeBought != Long.MIN_VALUE && timeBought > 0 && (timeBought < System.currentTimeMillis());
    }

    /**
     * Only a successful consume is logged; other response codes are ignored and nothing reaches
     * the BillingListener.
     */
    public void consumePurchase(String token) {
        ConsumeResponseListener listener = new ConsumeResponseListener() {
            @Override
            public void onConsumeResponse(int responseCode, String outToken) {
                if (responseCode == BillingClient.BillingResponse.OK) {
                    DebugLog.log( "[Billing] Purchase with token " + outToken + " was consumed");
                }
            }
        };
        billingClient.consumeAsync(token, listener);
    }
}
