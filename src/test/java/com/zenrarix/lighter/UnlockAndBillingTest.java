/*
 * Robolectric tests of unlocking lighters by rewarded video or by purchase, restoring an owned
 * purchase, and the price shown. Each test resets statics and the store with
 * TestSupport.freshInstall, then moves through the menu, picker, unlock and settings screens.
 * Results and started intents are passed between activities by hand, because Robolectric starts no
 * activity on its own. Store answers are set per test through BillingClient's static hooks, and
 * TestSupport.runFor(0) after a start or purchase runs the callbacks already posted to the main
 * looper before the checks.
 */
package com.zenrarix.lighter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.mopub.mobileads.MoPubRewardedVideos;
import com.zenrarix.lighter.billing.BillingManager;
import com.zenrarix.lighter.gdpr.GDPRCheckActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Unlocking a lighter by video or purchase, restoring a purchase, and the price shown. */
@RunWith(RobolectricTestRunner.class)
public class UnlockAndBillingTest {

    /**
     * The one sku the store hooks here are given; buying or owning it is what the tests treat as
     * unlocking every lighter and hiding ads.
     */
    private static final String REMOVE_ADS = "com.zenrarix.lighter.purchase.removeads";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestSupport.freshInstall();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    }

    /**
     * With 0 ms the loop in runFor never runs, so it idles the main looper once, running what the
     * start posted, such as billing setup and the purchase query.
     */
    private MenuActivity menu() {
        MenuActivity menu = TestSupport.start(MenuActivity.class, new Intent(app, MenuActivity.class));
        TestSupport.runFor(0);
        return menu;
    }

    private SelectLighterActivity picker() {
        return TestSupport.start(SelectLighterActivity.class, new Intent(app, SelectLighterActivity.class));
    }

    /** Taps locked lighter 5 and opens the unlock screen it asks for. */
    private UnlockLighterActivity unlockScreen(SelectLighterActivity picker) {
        // Lighter 5 is locked in a fresh install, so tapping it is expected to start the unlock
        // screen for a result, with the index in graveID.
        picker.findViewById(SelectLighterActivity.lighterViewIds[5]).performClick();
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        assertEquals(5, request.intent.getIntExtra("graveID", -1));
        // The request's own intent is reused so the unlock screen receives the same graveID.
        UnlockLighterActivity unlock = TestSupport.start(UnlockLighterActivity.class, request.intent);
        TestSupport.runFor(0);
        return unlock;
    }

    /**
     * Hands the unlock screen's result code and intent to the picker as Android would once that
     * screen finishes; it first asserts that the screen has finished.
     */
    private static void returnResult(SelectLighterActivity picker, UnlockLighterActivity unlock) {
        ShadowActivity shadow = shadowOf(unlock);
        assertTrue(unlock.isFinishing());
        shadowOf(picker).receiveResult(new Intent(picker, UnlockLighterActivity.class),
                shadow.getResultCode(), shadow.getResultIntent());
    }

    /**
     * A lighter counts as locked while its lock overlay view is visible.
     */
    private static boolean locked(Activity picker, int index) {
        return picker.findViewById(SelectLighterActivity.lockedLighterViewIds[index]).getVisibility() == View.VISIBLE;
    }

    @Test
    public void watchedVideoUnlocksThatOneLighterAndOpensIt() {
        SelectLighterActivity picker = picker();
        UnlockLighterActivity unlock = unlockScreen(picker);
        // Full alpha shows that a video is available for the button.
        assertEquals(1f, unlock.videoButton.getAlpha(), 0f);
        // Watching finishes the screen at once with RESULT_OK and app.purchases false, marking an
        // unlock by video rather than by purchase.
        unlock.onClickWatchVideo(null);
        assertEquals(Activity.RESULT_OK, shadowOf(unlock).getResultCode());
        assertFalse(shadowOf(unlock).getResultIntent().getBooleanExtra("app.purchases", true));
        returnResult(picker, unlock);
        // Only lighter 5 is unlocked (6 stays locked), and the picker then starts the lighter
        // screen with EXTRA_LIGHTER_INDEX 5.
        assertTrue(PrefsStore.getInstance(app).isLighterUnlocked(5));
        assertFalse(locked(picker, 5));
        assertTrue(locked(picker, 6));
        assertEquals(5, shadowOf(picker).getNextStartedActivity().getIntExtra("EXTRA_LIGHTER_INDEX", -1));
    }

    @Test
    public void withoutAVideoOrConsentTheUnlockScreenExplains() {
        UnlockLighterActivity unlock = unlockScreen(picker());
        // Emptying MoPubRewardedVideos' static loaded set leaves no video, so updateVideoButton
        // dims the button to 0.2 and watching shows the no-ad message without finishing.
        ReflectionHelpers.<Set<String>>getStaticField(MoPubRewardedVideos.class, "loaded").clear();
        unlock.updateVideoButton();
        assertEquals(0.2f, unlock.videoButton.getAlpha(), 0.001f);
        unlock.onClickWatchVideo(null);
        assertEquals(app.getString(R.string.unlocklighter_videoad_noad_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(unlock.isFinishing());

        // With consent status 1 stored, watching asks to change consent. The positive button sets
        // the status to 0 and starts GDPRCheckActivity.
        PrefsStore.getInstance(app).putInt("app.gdpr.consentStatus", 1);
        unlock.onClickWatchVideo(null);
        AlertDialog change = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.unlocklighter_videoad_changeconsent),
                shadowOf(change).getMessage().toString());
        TestSupport.click(change, AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, GDPRCheckActivity.getConsentStatus(app));
        TestSupport.follow(unlock, GDPRCheckActivity.class);
    }

    @Test
    public void buyingOnTheUnlockScreenUnlocksEveryLighterAndUnpaidNone() {
        // The menu is started first, so that billing setup has run before the buy calls.
        menu();
        SelectLighterActivity picker = picker();
        UnlockLighterActivity unlock = unlockScreen(picker);
        // With the store not selling, the flow ends cancelled: the screen stays open and no
        // purchase is recorded.
        unlock.onClickBuy(null);
        TestSupport.runFor(0);
        assertFalse("the store answers unpaid", unlock.isFinishing());
        assertFalse(BillingManager.hasAdsPurchased(app));

        // Once the store sells, a purchase time above 0 is stored and the result carries
        // app.purchases true, which unlocks all 16 lighters in the picker.
        BillingClient.setStoreSells(true);
        unlock.onClickBuy(null);
        TestSupport.runFor(0);
        assertTrue(shadowOf(unlock).getResultIntent().getBooleanExtra("app.purchases", false));
        assertTrue(BillingManager.readPurchaseTime(app) > 0);
        returnResult(picker, unlock);
        for (int i = 0; i < 16; i++) {
            assertFalse(locked(picker, i));
        }
    }

    @Test
    public void buyingFromTheMenuOfferInSettingsHidesTheButtons() {
        // firstTimeRun is set to false before the menu starts with the remove-ads extra, and the
        // offer dialog is then expected.
        PrefsStore.getInstance(app).putBoolean("app.Lighter.firstTimeRun", false);
        TestSupport.start(MenuActivity.class, new Intent(app, MenuActivity.class)
                .putExtra("just4funmobile.removeadsdialog", true));
        TestSupport.runFor(0);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // With no price fetched, the offer uses the text without a price.
        assertEquals(app.getString(R.string.removeads_msg_without_prize), shadowOf(offer).getMessage().toString());
        BillingClient.setStoreSells(true);
        // Accepting starts SettingsActivity with the same extra, read from the application's
        // started intents. Started from that intent, it buys because the store sells and hides
        // both the remove-ads and consent buttons.
        TestSupport.click(offer, AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertTrue(intent.getBooleanExtra("just4funmobile.removeadsdialog", false));
        SettingsActivity settings = TestSupport.start(SettingsActivity.class, intent);
        TestSupport.runFor(0);
        assertTrue(BillingManager.hasAdsPurchased(app));
        assertEquals(View.GONE, settings.findViewById(R.id.button_removeAds).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.button_consent).getVisibility());
    }

    @Test
    public void ownedItemIsRestoredWhenTheMenuConnectsAndNothingOwnedResetsIt() {
        // The item is owned before the menu connects, so it is restored without any purchase flow,
        // and the picker hides its sponsored row.
        BillingClient.setOwned(REMOVE_ADS);
        menu();
        assertTrue(BillingManager.hasAdsPurchased(app));
        assertEquals(View.GONE, picker().findViewById(R.id.sponsored_row).getVisibility());

        // After the store and statics are reset, the next menu connect finds nothing owned and
        // clears the stored purchase, so the sponsored row shows again.
        BillingClient.resetStore();
        TestSupport.freshInstall();
        menu();
        assertFalse(BillingManager.hasAdsPurchased(app));
        assertEquals(View.VISIBLE, picker().findViewById(R.id.sponsored_row).getVisibility());
    }

    @Test
    public void priceFromTheStoreShowsOnSettingsAndUnlockAndIsKeptForADay() {
        // 1990000 micros is 1.99 in the store's currency units.
        BillingClient.setPrice(REMOVE_ADS, "$1.99", 1990000);
        menu();
        SettingsActivity settings = TestSupport.start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        TestSupport.runFor(0);
        // Settings puts the price inside removeads_title_withprize, while the unlock screen shows
        // the bare string.
        assertEquals(app.getString(R.string.removeads_title_withprize, "$1.99"),
                ((Button) settings.findViewById(R.id.button_removeAds)).getText().toString());
        UnlockLighterActivity unlock = unlockScreen(picker());
        assertEquals("$1.99", ((TextView) unlock.findViewById(R.id.unlock_grave_button_prize)).getText().toString());

        // Within the day the store is not asked again.
        TestSupport.freshInstall();
        // Inside the day the new price is never fetched, so the stored price stays "$1.99".
        BillingClient.setPrice(REMOVE_ADS, "1,99 € EUR", 1990000);
        menu();
        assertEquals("$1.99", BillingManager.readStoredPrize(app));

        // A day later it is, and a long price shows as the micros.
        app.getSharedPreferences("com.just4funmobile.shared.lighter.billingname", 0).edit()
                .putLong("com.just4funmobile.shared.value.lastTimePrizeCheck", 0).commit();
        // With lastTimePrizeCheck set to 0 in the billing preferences, the next menu start fetches
        // the price again.
        TestSupport.freshInstall();
        BillingClient.setPrice(REMOVE_ADS, "1,99 € EUR", 1990000);
        menu();
        unlock = unlockScreen(picker());
        // Here the unlock screen shows the micros converted: 1990000 / 1000000 = 1.99, formatted
        // with %.2f in the default locale.
        assertEquals(String.format("%.2f", 1.99f),
                ((TextView) unlock.findViewById(R.id.unlock_grave_button_prize)).getText().toString());
    }
}
