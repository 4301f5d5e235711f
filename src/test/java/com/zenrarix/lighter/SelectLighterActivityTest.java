/*
 * Drives the lighter picker under Robolectric. Tests tap a lighter and answer the permission
 * requests, rate prompt, colour dialog or photo dialog that follows. They then check which
 * MainActivity index is opened, what is stored, and which intents were started. For the photo
 * lighter, the gallery or camera result is fed back, the requested crop activity is run, and its
 * result is passed on to the picker. Native graphics lets real pixels and image files be checked.
 */
package com.zenrarix.lighter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.zenrarix.lighter.icons.IconRotator;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Native graphics gives real bitmaps: the dialog can be drawn to pixels, and PNG writes and
 * decodes keep their true sizes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SelectLighterActivityTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    private final PrefsStore prefs = PrefsStore.getInstance(app);
    /**
     * Started in setUp. Tests that need stored values in place at start write them and then start
     * it again.
     */
    private SelectLighterActivity picker;

    @Before
    public void setUp() {
        TestSupport.freshInstall();
        picker = TestSupport.start(SelectLighterActivity.class, new Intent(app, SelectLighterActivity.class));
    }

    private void tapLighter(int index) {
        picker.findViewById(SelectLighterActivity.lighterViewIds[index]).performClick();
    }

    /**
     * Answers the last permission request with the same result for every permission it named. The
     * result goes straight to onRequestPermissionsResult with the request's own code.
     */
    private void answerPermissions(int result) {
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        int[] results = new int[request.requestedPermissions.length];
        java.util.Arrays.fill(results, result);
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
    }

    /** The next activity the picker started, past the permission requests. */
    private Intent nextStarted() {
        Intent intent = shadowOf(picker).getNextStartedActivity();
        // Skips intents with neither a component nor data, which the permission requests leave
        // behind. A null return means nothing else was started.
        while (intent != null && intent.getComponent() == null && intent.getData() == null) {
            intent = shadowOf(picker).getNextStartedActivity();
        }
        return intent;
    }

    /**
     * Asserts that MainActivity was started and returns its lighter index extra, or -1 when the
     * extra is missing.
     */
    private int openedLighter() {
        Intent intent = nextStarted();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getIntExtra("EXTRA_LIGHTER_INDEX", -1);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    @Test
    public void onlyLighters0And1AndUnlockedOnesShowNoLock() {
        prefs.setLighterUnlocked(3, true);
        picker = TestSupport.start(SelectLighterActivity.class, new Intent(app, SelectLighterActivity.class));
        for (int i = 0; i < 16; i++) {
            // Lighters 0 and 1 are always free; 3 is free here only because it was unlocked before
            // the restart.
            boolean free = i == 0 || i == 1 || i == 3;
            assertEquals("lighter " + i, free ? View.GONE : View.VISIBLE,
                    picker.findViewById(SelectLighterActivity.lockedLighterViewIds[i]).getVisibility());
        }
    }

    @Test
    public void lighterOpensOnceTheCameraPermissionIsSettledAndTheRatePromptComesADayLater() {
        tapLighter(0);
        assertEquals(Manifest.permission.CAMERA, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        // A denied camera still leads on: permission_msg shows, and its negative button opens
        // lighter 0.
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_msg), message(dialog()));
        TestSupport.click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(0, openedLighter());

        // The next direct choice brings the rate prompt; "later" opens the lighter.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        tapLighter(1);
        AlertDialog rate = dialog();
        assertTrue(rate.isShowing());
        TestSupport.click(rate, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, openedLighter());
        tapLighter(0);
        assertEquals("not again within the day", 0, openedLighter());

        // Moving the last rating time 25 h back (25 × 3600 × 1000 = 90,000,000 ms), past one day,
        // brings the prompt again. Its positive button opens the store page.
        prefs.putLong("app.Lighter..appRatedTime", System.currentTimeMillis() - 25 * 3600 * 1000L);
        tapLighter(1);
        TestSupport.click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(Uri.parse("market://details?id=com.zenrarix.lighter"), shadowOf(picker).getNextStartedActivity().getData());
        // With the time set to 0, no prompt is expected and the lighter opens straight away.
        prefs.putLong("app.Lighter..appRatedTime", 0);
        tapLighter(1);
        assertEquals("never once rated", 1, openedLighter());
    }

    private void tapSwatch(ColorPickerView swatches, int index) {
        swatches.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        swatches.layout(0, 0, 300, 300);
        // Assumes six columns with a 12 px gap on each side of every cell: cell = (300 − 84) / 6 +
        // 12 = 48. For swatch 8 (row 1, column 2): x = 12 + 2 × 48 + 16 = 124 and y = 12 + 48 + 16
        // = 76, a third of the way into the cell.
        float cell = (300 - 7 * 12f) / 6 + 12f;
        float x = 12f + (index % 6) * cell + cell / 3;
        float y = 12f + (index / 6) * cell + cell / 3;
        long now = SystemClock.uptimeMillis();
        // Only ACTION_UP is sent, so the pick is expected to happen on release.
        swatches.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void colourLighterSavesThePickedSwatchOnOkOnly() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        prefs.setLighterUnlocked(14, true);
        // The swatch view is read from the picker's private colorPicker field and reused for both
        // rounds.
        ColorPickerView swatches = ReflectionHelpers.getField(picker, "colorPicker");
        tapLighter(14);
        // The selected swatch's white ring shows only on a dark dialog behind the swatches.
        shadowOf(Looper.getMainLooper()).idle();
        View decor = dialog().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(shot));
        int[] at = new int[2];
        swatches.getLocationInWindow(at);
        // Reads the pixel just inside the swatch view's top-left corner. It must be opaque and
        // dark, with luminance below 0.3, for the white ring to show.
        int behind = shot.getPixel(at[0] + 1, at[1] + 1);
        assertTrue(Integer.toHexString(behind), Color.alpha(behind) == 255 && Color.luminance(behind) < 0.3f);
        tapSwatch(swatches, 8);
        TestSupport.click(dialog(), AlertDialog.BUTTON_POSITIVE);
        // OK after swatch 8 is expected to store the full-saturation colour of hue 80.
        assertEquals(Color.HSVToColor(new float[]{80, 1, 1}), prefs.getInt("app.Lighter.customColor", 0));
        assertEquals(14, openedLighter());

        tapLighter(14);
        tapSwatch(swatches, 20);
        // Cancel after picking swatch 20 leaves hue 80 stored and starts nothing.
        TestSupport.click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(Color.HSVToColor(new float[]{80, 1, 1}), prefs.getInt("app.Lighter.customColor", 0));
        assertNull(nextStarted());
    }

    @Test
    public void sponsorSpotsShowUninstalledSponsorsInOrderAndHideWhenNoneIsLeft() {
        ImageView first = picker.findViewById(R.id.sponsored_1);
        ImageView second = picker.findViewById(R.id.sponsored_2);
        // With nothing installed, the two spots show the first two sponsors in order.
        assertEquals(R.drawable.sponsored_donthugme, shadowOf(first.getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.sponsored_cola, shadowOf(second.getDrawable()).getCreatedFromResId());

        // Installing one sponsor's package moves the next sponsor into the first spot. A click
        // there opens the store page for that package.
        install(IconRotator.getPackageName(210));
        picker = TestSupport.start(SelectLighterActivity.class, new Intent(app, SelectLighterActivity.class));
        first = picker.findViewById(R.id.sponsored_1);
        assertEquals(R.drawable.sponsored_cola, shadowOf(first.getDrawable()).getCreatedFromResId());
        first.performClick();
        assertEquals(Uri.parse("market://details?id=" + IconRotator.getPackageName(312)),
                shadowOf(picker).getNextStartedActivity().getData());

        install(IconRotator.getPackageName(312));
        install(IconRotator.getPackageName(209));
        install(IconRotator.getPackageName(1));
        // With these packages installed, no sponsor is left, so the whole row is gone.
        picker = TestSupport.start(SelectLighterActivity.class, new Intent(app, SelectLighterActivity.class));
        assertEquals(View.GONE, picker.findViewById(R.id.sponsored_row).getVisibility());
    }

    private void install(String packageName) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    private static File writeImage(File file) throws IOException {
        // A 712 × 1200 solid blue image. The crop tests expect it back as 356 × 500.
        Bitmap image = Bitmap.createBitmap(712, 1200, Bitmap.Config.ARGB_8888);
        image.eraseColor(Color.BLUE);
        try (FileOutputStream out = new FileOutputStream(file)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Runs the crop screen the picker asked for and hands its result back. */
    private String crop() {
        ShadowActivity.IntentForResult request = shadowOf(picker).getNextStartedActivityForResult();
        // Starts the crop activity with the exact intent the picker asked for. It is expected to
        // finish with RESULT_OK as soon as it starts, and its result intent is then delivered back
        // to the picker.
        Activity crop = TestSupport.start(eu.janmuller.android.simplecropimage.CropImage.class, request.intent);
        assertEquals(Activity.RESULT_OK, shadowOf(crop).getResultCode());
        Intent result = shadowOf(crop).getResultIntent();
        shadowOf(picker).receiveResult(request.intent, Activity.RESULT_OK, result);
        return result.getStringExtra("image-path");
    }

    @Test
    public void galleryPhotoIsCroppedIntoDcimStoredAndOpensThePhotoLighter() throws IOException {
        shadowOf(app).grantPermissions(STORAGE, Manifest.permission.CAMERA);
        prefs.setLighterUnlocked(15, true);
        tapLighter(15);
        assertEquals(app.getString(R.string.pickupphoto_firsttime), message(dialog()));
        // The positive button picks from the gallery: a chooser wrapping an ACTION_GET_CONTENT
        // intent.
        TestSupport.click(dialog(), AlertDialog.BUTTON_POSITIVE);
        ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        Intent gallery = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());

        File picked = writeImage(new File(app.getCacheDir(), "picked.png"));
        shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The cropped file is expected under DCIM, at 356 × 500, and stored as customphotosrc
        // before lighter 15 opens.
        String saved = crop();
        assertTrue(saved.contains("DCIM"));
        Bitmap cropped = BitmapFactory.decodeFile(saved);
        assertEquals(356, cropped.getWidth());
        assertEquals(500, cropped.getHeight());
        assertEquals(saved, prefs.getString("app.Lighter.customphotosrc", null));
        assertEquals(15, openedLighter());

        // A Uri that resolves to no file.
        tapLighter(15);
        TestSupport.click(dialog(), AlertDialog.BUTTON_POSITIVE);
        chooser = shadowOf(picker).getNextStartedActivityForResult();
        shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://nothing/1")));
        assertEquals(app.getString(R.string.toast_fileerror_image), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cameraPhotoGoesThroughTheFileProviderAndIsCroppedInPlace() throws IOException {
        // As on a device, the public DCIM folder lies in the external storage.
        ShadowEnvironment.setExternalStorageDirectory(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).getParentFile().toPath());
        shadowOf(app).grantPermissions(STORAGE, Manifest.permission.CAMERA);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Registers a camera activity for ACTION_IMAGE_CAPTURE so the capture intent resolves.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        prefs.setLighterUnlocked(15, true);
        tapLighter(15);
        TestSupport.click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        ShadowActivity.IntentForResult capture = shadowOf(picker).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.zenrarix.lighter.fileprovider", output.getAuthority());
        String captured = prefs.getString("app.Lighter.cameraCapturedPath", null);
        // The capture Uri goes through the app's file provider. The real path is kept in
        // cameraCapturedPath, and both name the same file.
        assertTrue(captured.contains("DCIM") && output.getPath().endsWith(new File(captured).getName()));

        writeImage(new File(captured));
        // The camera writes to the output Uri, so the result carries no data. The crop then
        // returns the captured path itself, overwritten at 356 px wide.
        shadowOf(picker).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(captured, crop());
        assertEquals(356, BitmapFactory.decodeFile(captured).getWidth());
        assertEquals(15, openedLighter());
    }

    @Test
    public void lastPhotoOpensTheLighterDirectly() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        prefs.setLighterUnlocked(15, true);
        prefs.putString("app.Lighter.customphotosrc", "/sdcard/DCIM/last.jpg");
        tapLighter(15);
        // A stored photo path changes the dialog text to pickupphoto_notfirsttime. Its negative
        // button reuses that photo and opens lighter 15.
        assertEquals(app.getString(R.string.pickupphoto_notfirsttime), message(dialog()));
        TestSupport.click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(15, openedLighter());
    }

    @Test
    public void deniedStorageAsksAgainOrAbandonsTheGallery() {
        prefs.setLighterUnlocked(15, true);
        tapLighter(15);
        TestSupport.click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORAGE, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        // A storage denial shows permission_msg_readgallery; its positive button requests storage
        // again.
        answerPermissions(PackageManager.PERMISSION_DENIED);
        assertEquals(app.getString(R.string.permission_msg_readgallery), message(dialog()));
        shadowOf(picker).getLastRequestedPermission();
        TestSupport.click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(STORAGE, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);
        answerPermissions(PackageManager.PERMISSION_DENIED);
        // After a second denial, the negative button gives up on the gallery, and nothing is
        // started.
        TestSupport.click(dialog(), AlertDialog.BUTTON_NEGATIVE);
        assertNull(nextStarted());
    }
}
