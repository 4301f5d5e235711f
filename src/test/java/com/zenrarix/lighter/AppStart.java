package com.zenrarix.lighter;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.View;

import com.zenrarix.lighter.gdpr.GDPRCheckActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app with Robolectric as its host: the manifest's launcher as Android would, then
 * each activity the app itself starts, until the menu shows. Each screen it passes is written
 * to target/screens as a PNG. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.zenrarix.lighter");
        Activity launcher = TestSupport.start(GDPRCheckActivity.class, launch);
        Dialog consent = ShadowDialog.getLatestDialog();
        if (consent != null && consent.isShowing()) {
            screenshot(consent.getWindow().getDecorView(), "1-consent");
            return; // the user answers; the host does not
        }
        LoadingActivity splash = TestSupport.follow(launcher, LoadingActivity.class);
        TestSupport.runFor(300);
        screenshot(splash.getWindow().getDecorView(), "2-splash");
        Intent menu = null;
        for (int i = 0; i < 100 && menu == null; i++) {
            TestSupport.runFor(100);
            menu = shadowOf(splash).getNextStartedActivity();
            if (menu == null && splash.findViewById(R.id.view_backUp).getVisibility() == View.VISIBLE) {
                screenshot(splash.getWindow().getDecorView(), "3-backup-ad");
            }
        }
        MenuActivity menuActivity = TestSupport.start(MenuActivity.class, menu);
        TestSupport.runFor(1500);
        screenshot(menuActivity.getWindow().getDecorView(), "4-menu");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            screenshot(dialog.getWindow().getDecorView(), "5-menu-dialog");
        }
    }

    private static void screenshot(View view, String name) throws IOException {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()),
                Bitmap.Config.ARGB_8888);
        // A frame's drawing time, as the view root sets it, so animations draw where they are now.
        Object attachInfo = ReflectionHelpers.getField(view, "mAttachInfo");
        ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
        view.draw(new Canvas(bitmap));
        File dir = new File("target/screens");
        dir.mkdirs();
        File file = new File(dir, name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file.getAbsolutePath());
    }
}
