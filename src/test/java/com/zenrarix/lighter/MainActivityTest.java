/*
 * Robolectric tests for the lighter screen. Each test swaps in Renderer, hands MainActivity a 320
 * x 470 surface and waits for its bitmaps, then reads fields and frames directly off the activity.
 * Input comes as synthetic touches on the lid and wheel, accelerometer readings, a microphone with
 * a settable peak, and watch messages. Results are checked through public fields, private flags
 * read by reflection, the media players, the camera and the messages sent to the watch.
 */
package com.zenrarix.lighter;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;

import com.google.android.gms.wearable.MessageClient;
import com.google.android.gms.wearable.MessageEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    /** Plays the renderer Robolectric lacks: lockCanvas draws on a bitmap, each post keeps a copy. */
    static class Renderer extends TextureView {
        /**
         * The same 320 x 470 that is passed to onSurfaceTextureAvailable, so frame coordinates
         * match the layout the activity computes.
         */
        final Bitmap surface = Bitmap.createBitmap(320, 470, Bitmap.Config.ARGB_8888);
        /**
         * volatile because the activity's drawing thread writes these fields while the test thread
         * polls them.
         */
        volatile Bitmap lastFrame;
        volatile int frames;

        Renderer(Context context) {
            super(context);
        }

        @Override
        public Canvas lockCanvas(Rect dirty) {
            // Every frame draws on the same bitmap, so anything not redrawn is left over from the
            // previous frame.
            return new Canvas(surface);
        }

        @Override
        public void unlockCanvasAndPost(Canvas canvas) {
            // Copied so that a frame the test is reading is not changed by the next draw.
            lastFrame = surface.copy(Bitmap.Config.ARGB_8888, false);
            frames++;
        }
    }

    /**
     * Uses the same application context as the activity, so values written here are the ones
     * MainActivity reads.
     */
    private final PrefsStore prefs = PrefsStore.getInstance(RuntimeEnvironment.getApplication());
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private Renderer renderer;

    @Before
    public void setUp() {
        // ShadowMediaPlayer needs a registered duration for each data source before it can play
        // it; each sound is given 300 ms.
        for (int sound : new int[]{R.raw.open, R.raw.close, R.raw.lightup}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.zenrarix.lighter/" + sound),
                    new ShadowMediaPlayer.MediaInfo(300, 0));
        }
    }

    /** Starts MainActivity as SelectLighterActivity does, and lets the renderer show it. */
    private void startLighter(Integer index) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        // A null index starts without the extra, to check that the last chosen lighter is used.
        if (index != null) {
            intent.putExtra("EXTRA_LIGHTER_INDEX", index);
        }
        controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        activity = controller.get();
        renderer = new Renderer(activity);
        // Replaced after setup but before the surface callback, so drawing goes to the Renderer
        // from the first frame.
        activity.textureView = renderer;
        activity.onSurfaceTextureAvailable(null, 320, 470);
        TestSupport.runFor(100);
        // bitmapsReady is private and read by reflection; it is set asynchronously, so the test
        // polls for it.
        waitUntil(() -> flag("bitmapsReady"));
    }

    private boolean flag(String name) {
        return ReflectionHelpers.<Boolean>getField(activity, name);
    }

    private static void waitUntil(Callable<Boolean> condition) {
        // Gives a 5 s wall-clock bound, and each step calls TestSupport.runFor(20) between checks.
        long end = System.currentTimeMillis() + 5000;
        try {
            while (!condition.call()) {
                assertTrue("timed out", System.currentTimeMillis() < end);
                TestSupport.runFor(20);
            }
        } catch (Exception e) {
            // Wraps checked exceptions thrown by the condition; the timeout's AssertionError is an
            // Error, not an Exception, so it passes through unchanged.
            throw new AssertionError(e);
        }
    }

    private void touch(int action, int x, int y) {
        long now = SystemClock.uptimeMillis();
        // Sent straight to onTouchEvent, bypassing view dispatch, with the down time equal to the
        // event time.
        activity.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Drags the lid round its hinge from the closed position to -120. */
    private void dragLidOpen() {
        // Starts 1 px above touchLimitY and 50 px right of the hinge, moves up, then moves across
        // to the left, so the finger sweeps round the pivot.
        touch(MotionEvent.ACTION_DOWN, activity.pivotX + 50, activity.touchLimitY - 1);
        touch(MotionEvent.ACTION_MOVE, activity.pivotX + 50, activity.touchLimitY - 50);
        touch(MotionEvent.ACTION_MOVE, activity.pivotX - 50, activity.touchLimitY - 50);
        touch(MotionEvent.ACTION_UP, activity.pivotX - 50, activity.touchLimitY - 50);
    }

    /** One downward stroke over the wheel, from its top, then the finger lifts. */
    private void strike() {
        Rect wheel = activity.hitRect;
        // Presses 1 px inside the wheel's top, then moves 19 px down in the same gesture; the
        // finger stays down for the caller.
        touch(MotionEvent.ACTION_DOWN, wheel.centerX(), wheel.top + 1);
        touch(MotionEvent.ACTION_MOVE, wheel.centerX(), wheel.top + 20);
    }

    /** A stroke on a wheel whose every strike lights. */
    private void strikeLit() {
        // Replaces the activity's random source for the rest of the test, not just for this
        // stroke.
        activity.random = new Random() {
            @Override
            public int nextInt(int bound) {
                return 99;
            }
        };
        strike();
        touch(MotionEvent.ACTION_UP, 0, 0);
    }

    /** Three strong movements of the phone, 120 ms apart, after a first reading. */
    private void shake() throws InterruptedException {
        // Four readings: the first sets a baseline, then z alternates between 0 and 30 to give
        // three large changes.
        for (int i = 0; i < 4; i++) {
            accelerate(9f, 1f, i % 2 == 0 ? 0f : 30f);
            Thread.sleep(120);
        }
    }

    private int pixelAtBody() {
        // Waits for two new frames, so the frame read was drawn entirely after this call began.
        int from = renderer.frames;
        waitUntil(() -> renderer.frames > from + 1);
        Bitmap frame = renderer.lastFrame;
        // Samples the body's horizontal centre, half the body's height above the surface bottom at
        // 470.
        return frame.getPixel(activity.centerX + activity.lighterWidth / 2, 470 - activity.bodyHeight / 2);
    }

    /** A spark's pale yellow, brighter than the light and the flame behind it. */
    private static boolean showsSpark(Bitmap frame) {
        int[] pixels = new int[frame.getWidth() * frame.getHeight()];
        frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
        for (int pixel : pixels) {
            // Red above 200 and green above 180 pick out the spark colour, rgb(255, 230, 140) in
            // LineParticle.
            if (Color.red(pixel) > 200 && Color.green(pixel) > 180) return true;
        }
        return false;
    }

    private List<MessageEvent> sentSince(int from) {
        // A view of the recorded list from index from onward, so messages sent earlier in the test
        // are left out.
        List<MessageEvent> sent = MessageClient.sentToWatch();
        return sent.subList(from, sent.size());
    }

    @Test
    public void chosenLighterStandsClosedAtTheBottomCentreAndIsRemembered() {
        startLighter(3);
        // The intent's index is stored as the last lighter, and the second start below restores it
        // when the intent carries none.
        assertEquals(3, prefs.getInt("app.Lighter.lastLighterID", -1));
        Bitmap body = BitmapFactory.decodeResource(activity.getResources(), R.drawable.body_3);
        // Compares pixel (40, 40) of body_3 with the drawn body's centre.
        assertEquals(body.getPixel(40, 40), pixelAtBody());
        // With a lighterWidth of 100, for example, centerX is 160 - 50 = 110.
        assertEquals(320 / 2 - activity.lighterWidth / 2, activity.centerX);
        // The lighter stands on the bottom edge: groundY is 470 minus the whole lighter's height.
        assertEquals(470 - activity.totalHeight, activity.groundY);
        assertEquals(0f, activity.armAngle, 0f);
        assertFalse(flag("flashOn"));
        // Destroyed before the second start, so the lighter it shows can only come from
        // preferences.
        controller.pause().stop().destroy();

        startLighter(null);
        assertEquals(3, activity.lighterId);
    }

    @Test
    public void lidDragsOpenAndClosedAndFallsToASideWhenReleasedBetween() {
        startLighter(0);
        MediaPlayer open = activity.openSound;
        dragLidOpen();
        assertEquals(-120f, activity.armAngle, 0f);
        // isPlaying reports true after start(), which shows the lid sound was played.
        assertTrue(open.isPlaying());

        // From the open lid back to closed.
        touch(MotionEvent.ACTION_DOWN, activity.centerX - 5, activity.touchLimitY - 60);
        // Pressed near the open lid, left of centre, then dragged below and right of the hinge,
        // which closes the lid to 0.
        touch(MotionEvent.ACTION_MOVE, activity.pivotX + 60, activity.touchLimitY + 40);
        touch(MotionEvent.ACTION_UP, activity.pivotX + 60, activity.touchLimitY + 40);
        assertEquals(0f, activity.armAngle, 0f);
        assertTrue(activity.closeSound.isPlaying());

        // Released at -60 it falls back to 0; released at -100 it falls open to -120.
        touch(MotionEvent.ACTION_DOWN, activity.pivotX + 50, activity.touchLimitY - 1);
        touch(MotionEvent.ACTION_MOVE, activity.pivotX + 50, activity.touchLimitY - 87);
        touch(MotionEvent.ACTION_UP, activity.pivotX + 50, activity.touchLimitY - 87);
        // 87 px up and 50 px right of the hinge is an angle near -60; the message shows the actual
        // value if the check fails.
        assertTrue("" + activity.armAngle, activity.armAngle < -45 && activity.armAngle > -90);
        // Released between 0 and -90, the lid then moves back to 0 on its own.
        waitUntil(() -> activity.armAngle == 0f);
        touch(MotionEvent.ACTION_DOWN, activity.pivotX + 50, activity.touchLimitY - 1);
        // 10 px left of the hinge and 60 px up is near -100, past -90, so the lid falls open to
        // -120.
        touch(MotionEvent.ACTION_MOVE, activity.pivotX - 10, activity.touchLimitY - 60);
        touch(MotionEvent.ACTION_UP, activity.pivotX - 10, activity.touchLimitY - 60);
        assertTrue(activity.armAngle < -90 && activity.armAngle > -120);
        waitUntil(() -> activity.armAngle == -120f);
    }

    @Test
    public void mutedLidMakesNoSound() {
        // Set before the start, so the activity reads it during setup.
        prefs.putBoolean("app.soundMute", true);
        startLighter(0);
        dragLidOpen();
        assertEquals(-120f, activity.armAngle, 0f);
        assertFalse(activity.openSound.isPlaying());
    }

    @Test
    public void strokesThrowSparksAndLightAboutHalfTheTimeWithTheTorch() throws Exception {
        // Declares a camera flash before the activity starts, for the torch checks below.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        startLighter(0);
        SurfaceView preview = activity.findViewById(R.id.camPreview);
        Camera camera = openCamera(preview);
        assertNotNull(camera);

        dragLidOpen();
        // A seeded random makes the 200 strikes repeatable; the range of 70 to 130 allows for
        // about half of them lighting.
        activity.random = new Random(7);
        int lit = 0;
        for (int i = 0; i < 200; i++) {
            strike();
            if (flag("flashOn")) {
                lit++;
                // Cleared by hand so that each stroke that lights is counted separately.
                ReflectionHelpers.setField(activity, "flashOn", false);
            }
            // Lifts the finger, so each stroke starts a fresh gesture.
            touch(MotionEvent.ACTION_UP, 0, 0);
        }
        assertTrue("lit " + lit + " of 200", lit > 70 && lit < 130);

        strike();
        // Waits first for a spark to exist, then for one to appear in a posted frame.
        waitUntil(() -> !activity.sparks.isEmpty());
        // The chimney, drawn over them, leaves the sparks and the wheel to be seen.
        waitUntil(() -> showsSpark(renderer.lastFrame));
        Bitmap wheel = BitmapFactory.decodeResource(activity.getResources(), R.drawable.circle);
        // Fractions of lighterWidth and totalHeight, measured from the lighter's corner, give a
        // point whose pixel must equal circle's pixel at (12, 12).
        assertEquals(wheel.getPixel(12, 12), renderer.lastFrame.getPixel(activity.centerX + (int) (activity.lighterWidth * 0.7486413),
                activity.groundY + (int) (activity.totalHeight * 0.143002)));
        touch(MotionEvent.ACTION_UP, 0, 0);
        // Once the finger lifts, the sparks finish and leave the list.
        waitUntil(() -> activity.sparks.isEmpty());

        strikeLit();
        assertTrue(flag("flashOn"));
        // The torch follows the flame asynchronously, so the test waits for it.
        waitUntil(() -> flag("torchOn"));
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

        // A pause releases the camera; back with the flame on, the torch relights on a new one.
        controller.pause().stop();
        assertTrue(shadowOf(camera).isReleased());
        // Calls surfaceDestroyed on each callback, as Android does when the surface goes away on
        // stop.
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            callback.surfaceDestroyed(preview.getHolder());
        }
        controller.restart().resume();
        Camera relit = openCamera(preview);
        // The reopened camera must be previewing and the torch back on without a new strike.
        waitUntil(() -> shadowOf(relit).isPreviewing() && flag("torchOn"));

        // Closing the lid past -90 puts the flame and the torch out.
        touch(MotionEvent.ACTION_DOWN, activity.centerX - 5, activity.touchLimitY - 60);
        touch(MotionEvent.ACTION_MOVE, activity.pivotX + 60, activity.touchLimitY + 40);
        // The flame goes out during the move, before the finger lifts.
        assertFalse(flag("flashOn"));
        waitUntil(() -> !flag("torchOn"));
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, relit.getParameters().getFlashMode());
    }

    /** Creates the preview surface, as Android does, and waits for the camera it opens. */
    private Camera openCamera(SurfaceView preview) throws InterruptedException {
        for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks()) {
            // Calls each registered callback as Android does once the surface exists; the join
            // below then waits up to 2 s for cameraThread.
            callback.surfaceCreated(preview.getHolder());
        }
        activity.cameraThread.join(2000);
        // The opened camera is held in a static field of MainActivity.
        return ReflectionHelpers.getStaticField(MainActivity.class, "camera");
    }

    private void accelerate(float x, float y, float z) {
        // Fed straight into onSensorChanged, with no sensor manager involved.
        activity.onSensorChanged(SensorEventBuilder.newBuilder().setSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[]{x, y, z}).build());
    }

    @Test
    public void tiltBendsTheFlameAndThreeShakesOpenAndCloseTheLid() throws Exception {
        startLighter(0);
        // Thirty equal readings of x 9, y 1 give a steady state, in which tilt must reach 13 and
        // scaleY 0.7.
        for (int i = 0; i < 30; i++) {
            accelerate(9f, 1f, 0f);
        }
        waitUntil(() -> activity.tilt == 13 && ReflectionHelpers.<Double>getField(activity, "scaleY") == 0.7);

        int from = MessageClient.sentToWatch().size();
        shake();
        assertTrue(activity.openRequested);
        waitUntil(() -> activity.armAngle == -120f);
        // The last message sent since the shake carries state 0, lid open.
        assertEquals(0, sentSince(from).get(sentSince(from).size() - 1).getData()[0]);

        // The 1.1 s pause keeps the second shake separate from the first.
        Thread.sleep(1100);
        shake();
        assertTrue(activity.closeRequested);
        waitUntil(() -> activity.armAngle == 0f);
    }

    /** A microphone whose peak the test sets. */
    static class Microphone extends MediaRecorder {
        volatile int peak;

        @Override
        public int getMaxAmplitude() {
            // Returns the peak the test last set; the activity reads it in place of a real
            // recording.
            return peak;
        }
    }

    @Test
    public void blowingOverTheSensitivityPutsTheFlameOutAfterASecond() throws Exception {
        prefs.putBoolean("app.blowEnable", true);
        // With a sensitivity of 1000, the checks below show that 1400 does not put the flame out
        // and 1600 does.
        prefs.putInt("app.voiceSensitive", 1000);
        startLighter(0);
        Microphone microphone = new Microphone();
        // Swapped in by reflection before the flame is lit.
        ReflectionHelpers.setField(activity, "recorder", microphone);
        dragLidOpen();
        strikeLit();
        microphone.peak = 5000;
        // A peak above the limit for only 300 ms must not put the flame out.
        Thread.sleep(300);
        assertTrue("not before a second", flag("flashOn"));
        microphone.peak = 1400;
        Thread.sleep(1000);
        assertTrue("under the sensitivity", flag("flashOn"));
        microphone.peak = 1600;
        waitUntil(() -> !flag("flashOn"));
    }

    @Test
    public void concertModeStartsLitAndOpenAndIgnoresShakesAndBlowing() throws Exception {
        prefs.putBoolean("app.Lighter.conertMode", true);
        // Blowing is enabled too, to show that concert mode turns it off anyway.
        prefs.putBoolean("app.blowEnable", true);
        startLighter(0);
        assertTrue(flag("flashOn"));
        assertEquals(-120f, activity.armAngle, 0f);
        assertFalse(activity.blowEnabled);
        // Shaking must neither request a close nor move the lid from -120.
        shake();
        assertFalse(activity.closeRequested);
        assertEquals(-120f, activity.armAngle, 0f);
    }

    @Test
    public void customColourLighterIsTintedWithTheStoredColour() {
        // Hue 120 at full saturation and value, which is pure green.
        prefs.putInt("app.Lighter.customColor", Color.HSVToColor(new float[]{120, 1, 1}));
        startLighter(14);
        int pixel = pixelAtBody();
        Bitmap body = BitmapFactory.decodeResource(activity.getResources(), R.drawable.body_14);
        assertNotEquals(body.getPixel(40, 40), pixel);
        assertTrue(Color.green(pixel) > Color.red(pixel) && Color.green(pixel) > Color.blue(pixel));
        // Lighter 14's own art is red, hue 0, so the tint gives the chosen hue.
        float[] hsv = new float[3];
        Color.colorToHSV(pixel, hsv);
        // Allows 5 degrees of hue for scaling and blending.
        assertEquals(120f, hsv[0], 5f);
    }

    @Test
    public void photoLighterDrawsTheStoredPhotoOverLighter0AndForgetsAnUnreadableOne() throws Exception {
        java.io.File photo = new java.io.File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.jpg");
        // A solid blue 356 x 500 image, saved as JPEG, so decoded pixels are near blue rather than
        // exact.
        Bitmap blue = Bitmap.createBitmap(356, 500, Bitmap.Config.ARGB_8888);
        blue.eraseColor(Color.BLUE);
        try (java.io.FileOutputStream out = new java.io.FileOutputStream(photo)) {
            blue.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        prefs.putString("app.Lighter.customphotosrc", photo.getPath());
        startLighter(15);
        // Lighter 15 runs as lighter 0, with the photo drawn over it.
        assertEquals(0, activity.lighterId);
        int pixel = pixelAtBody();
        assertTrue(Integer.toHexString(pixel), Color.blue(pixel) > 150 && Color.red(pixel) < 100);
        controller.pause().stop().destroy();

        // A path with no file behind it; the activity must clear both the preference and its own
        // field.
        prefs.putString("app.Lighter.customphotosrc", "/no/such/photo.jpg");
        startLighter(15);
        assertNull(prefs.getString("app.Lighter.customphotosrc", null));
        assertNull(activity.customPhotoPath);
    }

    @Test
    public void backStopsTheDrawingThreadAndSlidesOut() {
        startLighter(0);
        // Captured before back, because the field is set to null.
        Thread loop = activity.loopThread;
        activity.onBackPressed();
        assertNull(activity.loopThread);
        // The old thread must have ended by the time onBackPressed returns.
        assertFalse(loop.isAlive());
        assertTrue(activity.isFinishing());
        // slide_in_right is the enter animation recorded for the pending transition.
        assertEquals(R.anim.slide_in_right, shadowOf(activity).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void watchOpensAndClosesTheLidAndHearsTheLockStateUntilStop() {
        startLighter(0);
        int from = MessageClient.sentToWatch().size();
        // Delivered as if from the watch; the activity opens the lid and reports state 0.
        MessageClient.deliverFromWatch(WearSync.PATH_OPEN, new byte[0]);
        waitUntil(() -> activity.armAngle == -120f);
        assertEquals(0, sentSince(from).get(0).getData()[0]);

        from = MessageClient.sentToWatch().size();
        MessageClient.deliverFromWatch(WearSync.PATH_CLOSE, new byte[0]);
        waitUntil(() -> activity.armAngle == 0f);
        // The first message after the close has the lock-state path and value 1, closed.
        assertEquals(WearSync.PATH_LOCK_STATE, sentSince(from).get(0).getPath());
        assertEquals(1, sentSince(from).get(0).getData()[0]);

        controller.pause().stop();
        // After stop no listener is registered, so openRequested stays false.
        MessageClient.deliverFromWatch(WearSync.PATH_OPEN, new byte[0]);
        assertFalse(activity.openRequested);

        // The next start listens again.
        controller.restart();
        // Restart alone, without resume, is enough to register the listener again.
        MessageClient.deliverFromWatch(WearSync.PATH_OPEN, new byte[0]);
        assertTrue(activity.openRequested);
    }
}
