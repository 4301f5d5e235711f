/*
 * Drives the main menu screen under Robolectric. Each test stores the first-run flag and any other
 * values, starts the menu through a helper, then taps views or lets scheduled time pass. It checks
 * the started intents, dialogs, toasts and stored flags that result. ShadowAlertDialog is reset
 * between two starts in one test, so the second check sees only dialogs from the second start.
 */
package com.zenrarix.lighter;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;

import com.zenrarix.lighter.icons.IconRotator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /**
     * The six menu buttons: each is expected to be invisible right after start and visible once
     * 800 ms have run.
     */
    private static final int[] BUTTONS = {R.id.button_start, R.id.button_settings, R.id.button_info,
            R.id.button_facebook, R.id.button_twitter, R.id.button_moreapps};
    /**
     * The four other-app slots in slot order, so ICONS[slot] lines up with the expected icon index
     * for that slot.
     */
    private static final int[] ICONS = {R.id.otherapps_1, R.id.otherapps_2, R.id.otherapps_3, R.id.otherapps_4};

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefsStore prefs = PrefsStore.getInstance(app);

    @Before
    public void setUp() {
        TestSupport.freshInstall();
    }

    /**
     * Writes the first-run flag before the activity exists, since the menu reads it while
     * starting. With offer true, the intent carries the remove-ads extra set to true. runFor(0)
     * advances no time, so the 800 ms slide-in has not yet finished when the menu is returned.
     */
    private MenuActivity menu(boolean firstRun, boolean offer) {
        prefs.putBoolean("app.Lighter.firstTimeRun", firstRun);
        Intent intent = new Intent(app, MenuActivity.class);
        if (offer) {
            intent.putExtra("just4funmobile.removeadsdialog", true);
        }
        MenuActivity menu = TestSupport.start(MenuActivity.class, intent);
        TestSupport.runFor(0);
        return menu;
    }

    /**
     * Clicks the view and returns the next intent the activity recorded, or null when the click
     * started none. Each call consumes one recorded intent, so every tap is checked on its own.
     */
    private static Intent tap(MenuActivity menu, int id) {
        menu.findViewById(id).performClick();
        return shadowOf(menu).getNextStartedActivity();
    }

    @Test
    public void buttonsSlideInAndEachOpensItsScreen() {
        MenuActivity menu = menu(false, false);
        for (int id : BUTTONS) {
            assertEquals(View.INVISIBLE, menu.findViewById(id).getVisibility());
        }
        TestSupport.runFor(800);
        for (int id : BUTTONS) {
            assertEquals(View.VISIBLE, menu.findViewById(id).getVisibility());
        }
        assertEquals(SelectLighterActivity.class.getName(), tap(menu, R.id.button_start).getComponent().getClassName());
        assertEquals(SettingsActivity.class.getName(), tap(menu, R.id.button_settings).getComponent().getClassName());
        assertEquals(Uri.parse(app.getString(R.string.facebook_www)), tap(menu, R.id.button_facebook).getData());
        assertEquals(Uri.parse(app.getString(R.string.twitter_www)), tap(menu, R.id.button_twitter).getData());
        assertEquals(Uri.parse("market://search?q=pub:Sample%20Studio"), tap(menu, R.id.button_moreapps).getData());
        // Info starts no activity: it shows the instructions as a dialog, read back from the
        // latest alert.
        tap(menu, R.id.button_info);
        assertEquals(app.getString(R.string.instructions_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void firstRunShowsTheInstructionsOnceAndMovesLighter13To14Once() {
        // Lighter 13 is unlocked first so the one-time move can be seen: after the first run, 14
        // is unlocked, 13 is locked and the first-run flag is cleared.
        prefs.setLighterUnlocked(13, true);
        MenuActivity menu = menu(true, false);
        assertFalse(prefs.getBoolean("app.Lighter.firstTimeRun", true));
        assertTrue(prefs.isLighterUnlocked(14));
        assertFalse(prefs.isLighterUnlocked(13));
        AlertDialog instructions = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.instructions_msg), shadowOf(instructions).getMessage().toString());

        // With checkActivities(true), Robolectric refuses intents that no activity resolves, so
        // the negative button leads to a toast naming the video site. With it off, the same click
        // records the intent and its host can be read.
        shadowOf(app).checkActivities(true);
        TestSupport.click(instructions, AlertDialog.BUTTON_NEGATIVE);
        assertTrue(ShadowToast.getTextOfLatestToast().contains("youtube.com"));
        shadowOf(app).checkActivities(false);
        TestSupport.click(instructions, AlertDialog.BUTTON_NEGATIVE);
        assertEquals("www.youtube.com", shadowOf(menu).getNextStartedActivity().getData().getHost());

        // A second start with the flag false and 13 unlocked again must keep 13 unlocked and show
        // no dialog.
        ShadowAlertDialog.reset();
        prefs.setLighterUnlocked(13, true);
        menu(false, false);
        assertTrue(prefs.isLighterUnlocked(13));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void removeAdsOfferShowsAtMostHourlyWithThePriceAndOpensSettings() {
        // The price lives in a separate preferences file, so it is written there. The offer text
        // is expected to be removeads_msg_with_prize formatted with it.
        app.getSharedPreferences("com.just4funmobile.shared.lighter.billingname", 0).edit()
                .putString("com.just4funmobile.shared.value.purchasePrize", "$0.99").commit();
        MenuActivity menu = menu(false, true);
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.removeads_msg_with_prize, "$0.99"), shadowOf(offer).getMessage().toString());
        TestSupport.click(offer, AlertDialog.BUTTON_POSITIVE);
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        assertTrue(settings.getBooleanExtra("just4funmobile.removeadsdialog", false));

        ShadowAlertDialog.reset();
        // Starting again at once with the offer extra shows nothing, because the last offer was
        // shown within the hour.
        menu(false, true);
        assertNull("not twice within an hour", ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void otherAppIconsShowAppsNotInstalledRotateAndOpenTheStore() throws Exception {
        // With this one other app installed, the test expects the four slots to show icon indices
        // 0, 2, 3 and 4.
        PackageInfo installed = new PackageInfo();
        installed.packageName = IconRotator.getPackageName(312);
        shadowOf(app.getPackageManager()).installPackage(installed);
        final MenuActivity menu = menu(false, false);
        int[] expected = {0, 2, 3, 4};
        for (int slot = 0; slot < 4; slot++) {
            ImageView icon = menu.findViewById(ICONS[slot]);
            assertEquals(View.VISIBLE, icon.getVisibility());
            assertEquals(IconRotator.icons[expected[slot]].getIconResource(app),
                    shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        menu.findViewById(ICONS[1]).performClick();
        assertEquals(Uri.parse("market://details?id=" + IconRotator.getPackageName(302)),
                shadowOf(menu).getNextStartedActivity().getData());

        // The shake thread posts through the activity's handler: look at the icons once it has run.
        final boolean[] shaken = {false};
        // Swaps in a handler that lets each message run normally and then records whether any icon
        // has an animation set. The shake posts through menu.handler, which is where this handler
        // sees it.
        menu.handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void dispatchMessage(Message message) {
                super.dispatchMessage(message);
                for (int id : ICONS) {
                    shaken[0] |= menu.findViewById(id).getAnimation() != null;
                }
            }
        };
        // 5.5 s covers one 5 s shake interval.
        TestSupport.runFor(5500);
        assertTrue("an icon shakes every 5 s", shaken[0]);

        // Two minutes later the slots start three apps further on.
        app.getSharedPreferences("beerinphone.shared.name", 0).edit()
                .putLong("cockroachesinphone.othergamesrotationtime", System.currentTimeMillis() - 121000).commit();
        // The stored rotation time was moved 121 s back, just past two minutes. showIcons is
        // therefore expected to advance the index from 0 to 3, and the first slot then shows
        // icons[3].
        IconRotator.showIcons(menu);
        assertEquals(3, IconRotator.readRotationIndex(app));
        assertEquals(IconRotator.icons[3].getIconResource(app),
                shadowOf(((ImageView) menu.findViewById(ICONS[0])).getDrawable()).getCreatedFromResId());
    }
}
