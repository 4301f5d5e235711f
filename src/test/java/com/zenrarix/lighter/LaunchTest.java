/*
 * Robolectric tests that drive the launch path end to end. Each test sets the SIM country to
 * decide whether the consent dialog applies, starts GDPRCheckActivity through the real launch
 * intent, and follows the activities it starts with TestSupport helpers. Together they cover both
 * consent answers, a country without consent, bought ad removal that skips the splash, and the
 * settings button that resets consent.
 */
package com.zenrarix.lighter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrarix.lighter.billing.BillingManager;
import com.zenrarix.lighter.gdpr.GDPRCheckActivity;
import com.zenrarix.lighter.houseads.HouseAds_InterstitialActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher's consent check and the splash screen that follows it. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The consent dialog checks need the first-launch state here, with a consent status of 0.
        TestSupport.freshInstall();
    }

    private void simCountry(String iso) {
        // isConsentApplicable reads the SIM ISO first; lowercase codes also exercise its
        // uppercasing.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(iso);
    }

    private GDPRCheckActivity launch() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return TestSupport.start(GDPRCheckActivity.class, launch);
    }

    @Test
    public void declinedConsentLeadsToTheSplashWithOnlyTheHouseBackupAd() {
        simCountry("de");
        GDPRCheckActivity launcher = launch();
        AlertDialog question = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(question.isShowing());
        // The negative button stores CONSENT_DECLINED, which is 1, and finishes the launcher.
        TestSupport.click(question, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, GDPRCheckActivity.getConsentStatus(app));
        assertTrue(launcher.isFinishing());

        // Installed before the splash starts, so the choice of backup ad can see this package.
        shadowOf(app.getPackageManager()).installPackage(packageInfo("com.zenrarix.virtualbeer"));
        LoadingActivity splash = TestSupport.follow(launcher, LoadingActivity.class);
        // With consent declined, the interstitial field must stay null.
        assertNull(ReflectionHelpers.getField(splash, "interstitial"));
        View backup = splash.findViewById(R.id.view_backUp);
        // Together with the next check, this bounds the delay before the backup ad appears to
        // between 1 and 2.5 seconds of run time.
        TestSupport.runFor(1000);
        assertTrue(backup.getVisibility() != View.VISIBLE);
        TestSupport.runFor(1500);
        assertEquals(View.VISIBLE, backup.getVisibility());

        // Ad 0's package is installed, so ad 1 shows and the next start begins at ad 2.
        ImageView ad = splash.findViewById(R.id.iv_backup_ad);
        assertEquals(R.drawable.backupad_1, shadowOf(ad.getDrawable()).getCreatedFromResId());
        // The index lives in the splash's own activity preferences, not in PrefsStore; a default
        // of -1 makes a missing write fail.
        assertEquals(2, splash.getPreferences(Context.MODE_PRIVATE).getInt("loading.backupadindex", -1));

        // The close button sits over the ad's close mark, in the fit-centred image.
        ImageView close = splash.findViewById(R.id.image_closebutton);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) close.getLayoutParams();
        // 180 x 320 is taken as backupad_1's intrinsic size, and the lines below repeat the
        // fit-centre maths. For example, an ad view of 360 x 640 gives scale 2 and offsets 0, so
        // the mark at (0.1, 0.1) lands at (36, 64).
        Rect image = new Rect(0, 0, 180, 320);
        float scale = Math.min((float) ad.getWidth() / image.width(), (float) ad.getHeight() / image.height());
        float left = (ad.getWidth() - scale * image.width()) / 2;
        float top = (ad.getHeight() - scale * image.height()) / 2;
        float[] mark = HouseAds_InterstitialActivity.closeButtonPositions[1];
        // Compared with the button's centre (left margin plus half its width), within 2 px to
        // allow for rounding.
        assertEquals(left + mark[0] * scale * image.width(), params.leftMargin + params.width / 2f, 2);
        assertEquals(top + mark[1] * scale * image.height(), params.topMargin + params.height / 2f, 2);

        ad.performClick();
        Intent store = shadowOf(splash).getNextStartedActivity();
        assertEquals(Uri.parse("market://details?id=com.zenrarix.lasersword"), store.getData());
        close.performClick();
        TestSupport.follow(splash, MenuActivity.class);
        splash.onBackPressed();
        TestSupport.follow(splash, MenuActivity.class);
    }

    private static PackageInfo packageInfo(String name) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        return info;
    }

    @Test
    public void agreedConsentLeadsToTheSplashShowingTheInterstitialThenTheMenu() {
        simCountry("fr");
        GDPRCheckActivity launcher = launch();
        TestSupport.click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(2, GDPRCheckActivity.getConsentStatus(app));
        long start = System.currentTimeMillis();
        LoadingActivity splash = TestSupport.follow(launcher, LoadingActivity.class);
        assertNotNull(ReflectionHelpers.getField(splash, "interstitial"));

        String[] tips = app.getResources().getStringArray(R.array.loading_tips);
        // The first launch shows the first tip; the restart at the end checks that it advances to
        // the second.
        assertEquals(tips[0], ((TextView) splash.findViewById(R.id.txt_tip)).getText().toString());
        TextView loading = splash.findViewById(R.id.txt_loading);
        String[] texts = app.getResources().getStringArray(R.array.loading_txt);
        TestSupport.runFor(1200);
        // The loading text comes from loading_txt and changes between 1.2 s and 1.9 s, so it
        // cycles.
        assertTrue(Arrays.asList(texts).contains(loading.getText().toString()));
        String first = loading.getText().toString();
        TestSupport.runFor(700);
        assertTrue(!first.equals(loading.getText().toString()));

        Intent menu = null;
        // Polls in 50 ms steps, for up to 5 s of wall time, until the splash starts its next
        // activity.
        while (menu == null && System.currentTimeMillis() - start < 5000) {
            TestSupport.runFor(50);
            menu = shadowOf(splash).getNextStartedActivity();
        }
        // The menu must not open before the configured minimum display time, measured from before
        // the splash started.
        assertTrue(System.currentTimeMillis() - start >= app.getResources().getInteger(R.integer.loadingScreen_MinTimeToDiplayLoading));
        assertEquals(MenuActivity.class.getName(), menu.getComponent().getClassName());
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.view_backUp).getVisibility());

        // The next start shows the next tip.
        LoadingActivity again = TestSupport.start(LoadingActivity.class, new Intent(app, LoadingActivity.class));
        assertEquals(tips[1], ((TextView) again.findViewById(R.id.txt_tip)).getText().toString());
    }

    @Test
    public void withoutConsentApplyingTheLauncherGoesStraightToTheSplash() {
        simCountry("us");
        GDPRCheckActivity launcher = launch();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        TestSupport.follow(launcher, LoadingActivity.class);
    }

    @Test
    public void boughtAdsSkipTheSplash() {
        // A purchase time one second in the past must make LoadingActivity skip straight to the
        // menu.
        BillingManager.saveSuccessTime(app, System.currentTimeMillis() - 1000);
        // Android calls no other lifecycle method after a finish in onCreate.
        LoadingActivity splash = Robolectric.buildActivity(LoadingActivity.class).create().get();
        assertTrue(splash.isFinishing());
        TestSupport.follow(splash, MenuActivity.class);
    }

    @Test
    public void settingsConsentButtonResetsTheAnswerAndRestartsTheApp() {
        simCountry("de");
        // Status 1 is declined, so the button has to reset a stored answer rather than one that is
        // already unknown.
        PrefsStore.getInstance(app).putInt("app.gdpr.consentStatus", 1);
        SettingsActivity settings = TestSupport.start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        View consent = settings.findViewById(R.id.button_consent);
        assertEquals(View.VISIBLE, consent.getVisibility());
        consent.performClick();
        // Reset to 0, which is unknown; the launcher is then started and asks again.
        assertEquals(0, GDPRCheckActivity.getConsentStatus(app));
        GDPRCheckActivity launcher = TestSupport.follow(settings, GDPRCheckActivity.class);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        // Outside the consent countries the button is GONE, not merely invisible.
        simCountry("us");
        settings = TestSupport.start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        assertEquals(View.GONE, settings.findViewById(R.id.button_consent).getVisibility());
    }
}
