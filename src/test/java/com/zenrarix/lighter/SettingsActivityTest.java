/*
 * Robolectric tests of the settings screen. Each test resets shared state with
 * TestSupport.freshInstall and seeds PrefsStore. It then starts SettingsActivity through
 * TestSupport.start and drives its check boxes, seek bar and microphone-permission flow, checking
 * both the views and what ends up stored. The tests expect check boxes to be written back only
 * when the screen is left by back or by the done button, while the seek bar writes on every
 * change.
 */
package com.zenrarix.lighter;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    /**
     * The same PrefsStore object seeds values before a screen opens and reads what each screen
     * saved.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefsStore prefs = PrefsStore.getInstance(app);
    private SettingsActivity settings;

    @Before
    public void setUp() {
        TestSupport.freshInstall();
    }

    /**
     * Builds and fully sets up a new screen and keeps it in settings, which box() reads from; a
     * second call replaces the earlier screen.
     */
    private SettingsActivity open() {
        settings = TestSupport.start(SettingsActivity.class, new Intent(app, SettingsActivity.class));
        return settings;
    }

    /**
     * Must follow open(), since it looks up views on the last opened screen and settings is null
     * before that.
     */
    private CheckBox box(int id) {
        return settings.findViewById(id);
    }

    @Test
    public void settingsLoadAndAreSavedOnBackOrDoneAndTheBarOnChange() {
        // A stored mute of true is expected to show as an unchecked sound box, so the box is the
        // inverse of this flag, as the check after back confirms.
        prefs.putBoolean("app.soundMute", true);
        prefs.putBoolean("app.backLight", false);
        prefs.putInt("app.voiceSensitive", 3000);
        open();
        assertFalse(box(R.id.soundenabled_checkBox).isChecked());
        assertFalse(box(R.id.backlight_checkBox).isChecked());
        SeekBar bar = settings.findViewById(R.id.seekBar1);
        assertEquals(3000, bar.getProgress());
        // The bar starts disabled here; the second test shows that checking blow detection is what
        // enables it.
        assertFalse(bar.isEnabled());

        // Unlike the check boxes, the bar's new value reaches the store at once, while the screen
        // is still open.
        bar.setProgress(4200);
        assertEquals(4200, prefs.getInt("app.voiceSensitive", 0));
        box(R.id.soundenabled_checkBox).setChecked(true);
        box(R.id.backlight_checkBox).setChecked(true);
        assertTrue("saved only on leaving", prefs.getBoolean("app.soundMute", false));
        // Leaving by back writes the boxes, so the checked sound box becomes soundMute false.
        settings.onBackPressed();
        assertFalse(prefs.getBoolean("app.soundMute", true));
        assertTrue(prefs.getBoolean("app.backLight", false));

        // A second screen starts from the values just saved. Clicking concert mode hides blow
        // detection and the bar and shows the concert-mode text instead.
        open();
        box(R.id.conertMode_checkBox).performClick();
        assertEquals(View.GONE, box(R.id.blowEnable_checkbox).getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.seekBar1).getVisibility());
        assertEquals(View.VISIBLE, settings.findViewById(R.id.concertMode_txt).getVisibility());
        // Done, called with a null view, also saves the boxes and finishes the screen.
        settings.onButtonDone(null);
        assertTrue(prefs.getBoolean("app.Lighter.conertMode", false));
        assertTrue(settings.isFinishing());
    }

    @Test
    public void blowAsksForTheMicrophoneAndADenialOffersAgainOrUnchecks() {
        open();
        // Checking blow enables the bar and requests RECORD_AUDIO. The denials below are fed back
        // with request code 325, the code this test expects the screen to handle.
        box(R.id.blowEnable_checkbox).performClick();
        assertTrue(settings.findViewById(R.id.seekBar1).isEnabled());
        String[] asked = shadowOf(settings).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.RECORD_AUDIO, asked[0]);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        // A denial is expected to show the dialog with permission_msg2.
        settings.onRequestPermissionsResult(325, asked, denied);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.permission_msg2), shadowOf(dialog).getMessage().toString());
        shadowOf(settings).getNextStartedActivity();
        // The positive button asks for the microphone a second time.
        TestSupport.click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(settings).getLastRequestedPermission().requestedPermissions[0]);
        settings.onRequestPermissionsResult(325, asked, denied);
        // Declining unchecks blow and disables the bar, and back then stores blowEnable as false.
        TestSupport.click(dialog, AlertDialog.BUTTON_NEGATIVE);
        assertFalse(box(R.id.blowEnable_checkbox).isChecked());
        assertFalse(settings.findViewById(R.id.seekBar1).isEnabled());
        settings.onBackPressed();
        assertFalse(prefs.getBoolean("app.blowEnable", true));
    }
}
