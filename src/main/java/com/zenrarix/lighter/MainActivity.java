/*
 * Runs a full-screen virtual lighter: a background LoopThread draws each frame onto a TextureView,
 * while touch, accelerometer, microphone and wearable input drive a small state machine for the
 * hinged head. armAngle holds the head's rotation, from 0 down to -120, and `state` says who moves
 * it: the finger (CLOSE), a gravity-style fall in drawFrame (FLOOR or a pending open/close
 * request), or nobody (OPEN at 0, ANGLE at -120). In ANGLE a stroke on the wheel can light the
 * flame and, with backLightEnabled, the camera torch. Blowing into the microphone puts the flame
 * out. Sounds and the recorder are created in onResume and released in onPause, and the camera is
 * opened on its own thread once the preview surface exists. The UI thread, the loop thread, a
 * one-shot layout thread and short-lived camera threads all share these fields.
 */
package com.zenrarix.lighter;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.TextureView;
import android.view.Window;
import android.view.WindowManager;

import com.zenrarix.lighter.icons.ActivityHelper;

import java.util.Random;
import java.util.Vector;

/**
 * Touch and sensor callbacks run on the UI thread and only set fields; drawFrame on the loop
 * thread reads those fields to animate, so a new input path only has to update state, armAngle or
 * the request flags.
 */
public class MainActivity extends Activity implements SensorEventListener, TextureView.SurfaceTextureListener {
    public MediaPlayer openSound;
    public MediaPlayer closeSound;
    public MediaPlayer lightUpSound;
    /**
     * Static, so the camera and its preview holder are shared by every instance of this activity
     * and outlive one instance's surfaces.
     */
    private static SurfaceHolder cameraHolder;
    private static Camera camera;
    private MediaRecorder recorder;
    public WearSync wearableLink;
    private Paint paint;

    private SensorManager sensorManager;
    private Sensor accelerometer;
    /**
     * Checked in onResume and onPause, so devices without a flash never register the preview
     * callback or close a camera.
     */
    private boolean hasFlash;
    int lighterId = 0;
    /**
     * OPEN is the resting state at armAngle 0, ANGLE the resting state at -120, CLOSE the finger
     * dragging the head, FLOOR the head falling after release, and FIRE the finger on the wheel.
     */
    private final static int STATE_ANIMATION_OPEN = 0;
    private final static int STATE_ANIMATION_CLOSE = 1;
    private final static int STATE_ANIMATION_FLOOR = 2;
    private final static int STATE_ANIMATION_ANGLE = 3;
    private final static int STATE_ANIMATION_FIRE = 4;
    /**
     * Pixel layout values written once per surface size by the layout thread; none of them is
     * valid until bitmapsReady is true.
     */
    int lighterWidth, centerX, touchLimitY, headHeight, bodyHeight, totalHeight, pivotX, groundY, sparkX, sparkY, sparkRange;
    /**
     * Current vertical flame factor. drawFrame moves it 0.01 per frame toward targetScale and
     * keeps it between 0.7 and 1.
     */
    double scaleY = 1.0;
    double targetScale;
    private Bitmap lightBitmap, headBitmap, bodyBitmap, bodyHeadBitmap, wheelBitmap, flameBitmap;
    float targetTilt;
    private PrefsStore prefs;
    private int headOffsetX;
    private int headOffsetY;
    boolean concertMode;
    private boolean layoutReady;
    private boolean bitmapsReady;
    /**
     * True only after a torch thread has actually switched the flash to torch mode; torchOn and
     * torchOff use it to skip repeated calls.
     */
    private boolean torchOn;
    boolean backLightEnabled;
    boolean closeRequested;
    boolean openRequested;
    /**
     * Whether the flame is lit. It is separate from torchOn, because the flame can burn while the
     * torch is disabled or no camera is open.
     */
    private boolean flashOn = false;
    private long lightOnTime = 0;
    int voiceSensitivity;
    boolean blowEnabled;
    String customPhotoPath = null;
    private boolean skipDraw;
    Random random = new Random();
    private int state = STATE_ANIMATION_OPEN;
    boolean soundMuted;
    private boolean dragging = false;

    Resources resources;
    private boolean surfaceReady = false;

    Rect hitRect;
    TextureView textureView;
    Display display;
    /**
     * Opens the camera when the hidden preview surface exists, because setPreviewDisplay needs a
     * ready holder before the torch can light.
     */
    private SurfaceHolder.Callback cameraSurfaceCallback = new SurfaceHolder.Callback() {
        @Override
        public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            DebugLog.log("surfaceHolderChanged");
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            DebugLog.log("surfaceHolderCreated:" + "Light");
            // The guard keeps repeated surfaceCreated calls from opening a second camera while one
            // is open or still opening.
            if (cameraThread == null && camera == null) {
                cameraHolder = holder;
                cameraThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Camera.open can throw when the camera is busy or unavailable; the
                            // thread then ends with camera null, so torchOn and torchOff do
                            // nothing.
                            camera = Camera.open();
                        } catch (RuntimeException e) {
                            return;
                        }
                        try {
                            if (camera != null) camera.setPreviewDisplay(cameraHolder);
                        } catch (Exception ignored) {
                        }
                        // The flame may have been lit before the camera finished opening, so the
                        // torch is switched on here to catch up.
                        if (flashOn && backLightEnabled) {
                            torchOn();
                        }
                    }

                });
                cameraThread.start();

            }
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
            // Clears the shared fields so the next surfaceCreated passes its guard and opens a
            // camera again.
            DebugLog.log("surfaceHolderDestroyed:" + "Light");
            if (camera != null) {
                camera.stopPreview();
            }
            camera = null;
            cameraThread = null;
            cameraHolder = null;
        }
    };
    /**
     * Non-null while a camera is being opened or is in use through the current surface;
     * surfaceDestroyed clears it.
     */
    Thread cameraThread;
    Thread loopThread;
    boolean running = true;
    private long lastGestureTime;
    private long lastTriggerTime;
    private long lastSampleTime;
    /**
     * Long.MIN_VALUE marks "no frame yet", so the first loop pass records a time instead of
     * sleeping.
     */
    long lastFrameTime = Long.MIN_VALUE;
    /**
     * Float.MIN_VALUE marks "no drag yet" for beginDrag.
     */
    float startAngle = Float.MIN_VALUE;
    /**
     * armed and pullSoundPlayed make the open and close sounds play once per swing, not on every
     * move event.
     */
    boolean armed = true;
    boolean pullSoundPlayed = false;
    private int lastSurfaceWidth = Integer.MIN_VALUE;
    private int lastSurfaceHeight = Integer.MIN_VALUE;
    /**
     * Head rotation in Canvas degrees about the hinge: 0 is at rest on the body, -120 fully swung
     * back, and negative values turn it counter-clockwise on screen.
     */
    float armAngle = 0;
    Matrix headMatrix = new Matrix();
    Matrix wheelMatrix = new Matrix();
    Matrix flameMatrix = new Matrix();
    /**
     * Total vertical finger travel on the wheel in pixels; drawFrame uses it directly as the
     * wheel's rotation in degrees, so it grows without limit.
     */
    int pullOffset = 0;
    int tilt = 0;
    /**
     * 0 means no fall is being timed. drawFrame stamps it on the first falling frame, and a
     * finished fall or a new drag clears it.
     */
    private long fallStartTime = 0;

    /**
     * Puts the head in its fully swung resting position, where the wheel can be struck, and tells
     * the wearable. closeRequested is left alone; only the closing path clears it.
     */
    private void reset() {
        armAngle = -120;
        fallStartTime = 0;
        state = STATE_ANIMATION_ANGLE;
        wearableLink.sendLockState(0);
        openRequested = false;
    }

    int lastTouchY;
    /**
     * A Vector, so the loop thread can add and remove particles safely with its synchronized
     * methods.
     */
    Vector<LineParticle> sparks = new Vector<>();
    long lastSparkTime = 0;

    /**
     * Frame-to-frame flame flicker factor, set after each posted frame.
     */
    double jitterScale = 1.0;
    /**
     * Low-pass filtered screen-relative x and y acceleration; null until the first sensor event
     * seeds it.
     */
    float[] smoothedAccel;

    /**
     * Render loop. While the surface is ready it locks the canvas, starts the layout thread once
     * per size, draws a frame and posts it, then paces itself to roughly one frame per 30 ms. It
     * exits when `running` is cleared.
     */
    public class LoopThread extends Thread {
        @Override
        public void run() {

            DebugLog.log("LoopThread.run");
            while (running) {
                if (surfaceReady) {
                    Canvas c = null;
                    try {
                        // lockCanvas can return null, for example while the surface is going away;
                        // that pass then draws nothing but still sleeps through the pacing below.
                        c = textureView.lockCanvas(null);
                        if (c != null) {
                            // The flag is set before the layout thread starts, so later frames
                            // don't start a second one; drawFrame returns early until that thread
                            // sets bitmapsReady.
                            if (!layoutReady) {
                                layoutReady = true;
                                final int w = c.getWidth();
                                final int h = c.getHeight();

                                // scale and load bitmaps off the drawing thread
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // The lighter takes about 76% of the canvas width, and the
                                        // body and head heights keep fixed ratios to that width.
                                        lighterWidth = (int) (w * 0.7592592);
                                        bodyHeight = (int) (lighterWidth * 0.8592750533049041);
                                        headHeight = (int) (lighterWidth * 0.4797441364605544);
                                        // Shrinks the width 10 px at a time until body plus head
                                        // fit in 60% of the canvas height. For a 1080x1920 canvas:
                                        // width 819, body 703, head 392, sum 1095 against a limit
                                        // of 1152, so no shrink happens.
                                        while (bodyHeight + headHeight > h * 0.6) {
                                            lighterWidth -= 10;
                                            bodyHeight = (int) (lighterWidth * 0.8592750533049041);
                                            headHeight = (int) (lighterWidth * 0.4797441364605544);
                                        }
                                        totalHeight = bodyHeight + headHeight;
                                        // Body and head art are looked up by name from lighterId,
                                        // so every selectable id needs both a body_N and a head_N
                                        // drawable.
                                        int bodyResId = resources.getIdentifier("body_" + lighterId, "drawable", getPackageName());
                                        int headResId = resources.getIdentifier("head_" + lighterId, "drawable", getPackageName());
                                        bodyBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, bodyResId), lighterWidth, bodyHeight, false);
                                        bodyHeadBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.body_head), lighterWidth, headHeight, false);
                                        // The head is sized from both width and totalHeight, so it
                                        // is not a plain scaled copy of the body proportions.
                                        headBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, headResId), (int) (lighterWidth * 0.963315), (int) (totalHeight * 0.394523), false);
                                        headOffsetX = (int) (bodyBitmap.getWidth() * 0.017663);
                                        headOffsetY = (int) (totalHeight * -0.0354969);
                                        // A custom photo is painted into the body and head bitmaps
                                        // themselves, so the later drawing code needs no special
                                        // case for it.
                                        if (customPhotoPath != null) {
                                            DebugLog.log("Loading custom photo file=" + customPhotoPath);
                                            // The photo area runs over the head bitmap and the
                                            // body minus a small strip, and the photo is centred
                                            // in it with a margin on each side.
                                            int photoAreaHeight = bodyHeight + headBitmap.getHeight() - (int) (bodyHeight * 0.05204461142420769);
                                            int customWidth = (int) (lighterWidth * 0.904153354632588);
                                            int customHeight = (int) (photoAreaHeight * 0.9452380952380952);
                                            int customX = (lighterWidth - customWidth) / 2;
                                            int customY = (photoAreaHeight - customHeight) / 2;
                                            DebugLog.log("customPhotoX" + customX + "," + customY + " dim=" + customWidth + "," + customHeight);
                                            Bitmap bmp = BitmapFactory.decodeFile(customPhotoPath, null);
                                            if (bmp != null) {

                                                Bitmap scaledBitmap = Bitmap.createScaledBitmap(bmp, customWidth, customHeight, false);
                                                BitmapShader shader = new BitmapShader(scaledBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);

                                                Paint paint = new Paint();
                                                paint.setAntiAlias(true);
                                                paint.setShader(shader);
                                                int alpha = resources.getInteger(R.integer.custom_photo_alpha);
                                                paint.setAlpha(alpha);
                                                RectF rect = new RectF(0, 0, customWidth, customHeight);
                                                // On the head the photo starts at customY.
                                                // headOffsetX is subtracted because the head is
                                                // drawn shifted by that amount, which keeps the two
                                                // halves lined up.
                                                Canvas canvas = new Canvas(headBitmap);
                                                canvas.translate(customX - headOffsetX, customY);
                                                canvas.drawRoundRect(rect, 15, 15, paint);
                                                // Shifting up by the head bitmap height continues
                                                // the same photo on the body, so the join falls
                                                // where the head meets the body.
                                                canvas = new Canvas(bodyBitmap);
                                                canvas.translate(customX, -headBitmap.getHeight() + customY);
                                                canvas.drawRoundRect(rect, 15, 15, paint);
                                            } else {
                                                // An unreadable photo file clears the saved path, so
                                                // the next launch does not try it again.
                                                prefs.putString("app.Lighter.customphotosrc", null);
                                                customPhotoPath = null;
                                            }
                                        }
                                        // centerX and groundY are the lighter's top-left corner on
                                        // screen, which puts it horizontally centred and resting
                                        // on the bottom edge.
                                        centerX = w / 2 - lighterWidth / 2;
                                        groundY = h - totalHeight;
                                        // pivotX and touchLimitY are, in screen coordinates, the
                                        // head's bottom-left corner, which is the point headMatrix
                                        // rotates about; angleAt measures touch angles around it.
                                        pivotX = (int) (centerX + (lighterWidth * 0.017663));
                                        touchLimitY = (int) (groundY + ((totalHeight) * -0.0354969) + headBitmap.getHeight());
                                        flameBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.flame2), (int) (lighterWidth * 0.483695), (int) (totalHeight * 1.052738), false);
                                        wheelBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.circle), (int) (lighterWidth * 0.2635869), (int) (lighterWidth * 0.2635869), false);
                                        lightBitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(resources, R.drawable.light), (int) (lighterWidth * 1.7758152), (int) (totalHeight * 1.3387423), false);

                                        // Wheel hit area around the wheel centre. It reaches a
                                        // full wheel size to the right and upward but only half a
                                        // size to the left and downward.
                                        hitRect = new Rect((int) (centerX + (lighterWidth * 0.7486413) - wheelBitmap.getWidth() / 2),
                                                (int) (groundY + ((totalHeight) * 0.143002) - wheelBitmap.getHeight()),

                                                (int) (centerX + (lighterWidth * 0.7486413) + wheelBitmap.getWidth()),
                                                (int) (groundY + ((totalHeight) * 0.143002) + wheelBitmap.getHeight() / 2));
                                        sparkX = (int) (lighterWidth * 0.752717);
                                        sparkY = (int) (totalHeight * 0.2373225);
                                        sparkRange = (int) (lighterWidth * 0.53125);
                                        // Set last, so drawFrame and onTouchEvent never see
                                        // half-computed layout fields.
                                        bitmapsReady = true;
                                    }
                                }).start();
                            }

                            drawFrame(c);
                            // Sleeps while the layout thread is still working, or while drawing is
                            // skipped, so those passes don't spin.
                            if (layoutReady && !bitmapsReady || skipDraw) {
                                try {
                                    Thread.sleep(30);
                                } catch (InterruptedException ignored) {
                                }
                            }
                        }
                    } finally {
                        if (c != null) {
                            try {
                                // A surface that has already been released can reject the post;
                                // the error is ignored so the loop keeps running. After the post,
                                // the next jitterScale is 0.90, 0.91 or 0.92.
                                textureView.unlockCanvasAndPost(c);
                            } catch (IllegalArgumentException ignored) {
                            }
                            // random flicker of the flame size
                            jitterScale = (0.9d + (random.nextInt(3) / 100d));

                        }
                    }
                }
                // Frame pacing: if 12 ms have passed since the previous timestamp, it sleeps 18
                // ms. Slower frames get no wait, apart from a 5 ms yield on Android M and later.
                long now = System.currentTimeMillis();
                if (lastFrameTime == Long.MIN_VALUE) {
                    lastFrameTime = now;
                } else {
                    if (now - lastFrameTime < 30) {
                        try {
                            Thread.sleep(30 - (now - lastFrameTime));
                        } catch (InterruptedException ignored) {

                        }
                    } else {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            try {
                                Thread.sleep(5);
                            } catch (InterruptedException ignored) {
                            }
                        }
                    }
                }

                lastFrameTime = now;
            }
            // Clearing both flags makes the next LoopThread redo the layout from the new canvas
            // size.
            layoutReady = bitmapsReady = false;
            DebugLog.log("LoopThread.stop");

        }
    }

    /**
     * The loop is stopped before the activity finishes, so it no longer draws onto a surface that
     * is being torn down.
     */
    @Override
    public void onBackPressed() {
        stopLoopThread();
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Sets up the window, chooses the lighter design and loads the settings. Sensors, sounds,
     * recorder and camera are left to onResume.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mainview);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setNavigationBarColor(Color.BLACK);
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        prefs = PrefsStore.getInstance(this);

        // An explicit index from the launching intent is saved as the last used id; without one,
        // the saved id is restored, defaulting to 0.
        if (getIntent() != null) {
            if (getIntent().hasExtra("EXTRA_LIGHTER_INDEX")) {
                lighterId = getIntent().getIntExtra("EXTRA_LIGHTER_INDEX", 0);
                prefs.putInt("app.Lighter.lastLighterID", lighterId);
            } else {
                lighterId = prefs.getInt("app.Lighter.lastLighterID", 0);
            }
            // Id 15 draws the saved custom photo over lighter 0's art; a null saved path just
            // gives the plain lighter 0.
            if (lighterId == 15) {
                customPhotoPath = prefs.getString("app.Lighter.customphotosrc", null);
                lighterId = 0;
            }
            DebugLog.log("Lighter ID=" + lighterId + " photo src=" + customPhotoPath);
        }

        ActivityHelper.init(this);

        textureView = findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(this);
        resources = getResources();
        display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        hasFlash = getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);
        sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        soundMuted = prefs.getBoolean("app.soundMute", false);
        backLightEnabled = prefs.getBoolean("app.backLight", true);
        blowEnabled = prefs.getBoolean("app.blowEnable", false);
        voiceSensitivity = prefs.getInt("app.voiceSensitive", 1000);
        wearableLink = new WearSync();
        wearableLink.connect(this);
        concertMode = prefs.getBoolean("app.Lighter.conertMode", false);
        // concertMode starts with the flame lit, the lid at -120 and blowing ignored.
        if (concertMode) {
            blowEnabled = false;
            flashOn = true;
            reset();
            startAngle = Float.MAX_VALUE;
        }
        paint = new Paint();
        // Id 14 tints the body and head through a color filter on `paint`, built from the hue,
        // saturation and value of the saved custom color.
        if (lighterId == 14) {
            int customColor = prefs.getInt("app.Lighter.customColor", 16711680);
            float[] hsv = new float[3];
            Color.colorToHSV(customColor, hsv);
            ColorMatrix cm = new ColorMatrix();
            ColorMatrixUtils.rotateHue(cm, hsv[0]);
            ColorMatrixUtils.setSaturation(cm, hsv[1]);
            ColorMatrixUtils.setBrightness(cm, hsv[2]);
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Releases everything onResume created: sensor listener, the three players, the recorder and,
     * on flash devices, the camera.
     */
    @Override
    protected void onPause() {

        if (accelerometer != null) sensorManager.unregisterListener(this);
        try {
            if (closeSound != null) {
                closeSound.stop();
                closeSound.release();
            }
            closeSound = null;
            if (lightUpSound != null) {
                lightUpSound.stop();
                lightUpSound.release();
            }
            lightUpSound = null;
            if (openSound != null) {
                openSound.stop();
                openSound.release();
            }
            openSound = null;
        } catch (IllegalStateException ignored) {

        } finally {
            // The fields are cleared even if stop or release threw part-way, so onResume always
            // starts from fresh players.
            closeSound = null;
            lightUpSound = null;
            openSound = null;
        }
        // stop throws if the recorder never really started; the release and null in the finally
        // run either way.
        if (recorder != null) {
            try {
                recorder.stop();
                recorder.release();
            } catch (Exception ignored) {

            } finally {
                recorder = null;
            }
        }
        // closeCamera also turns the torch off, so leaving the app never leaves the flash burning.
        if (hasFlash) {
            closeCamera();
        }
        super.onPause();
    }

    /**
     * Recreates the players and recorder and restarts the sensor. MediaPlayer.create may return
     * null, which the play helpers check before use.
     */
    @Override
    protected void onResume() {
        super.onResume();
        openSound = MediaPlayer.create(this, R.raw.open);
        closeSound = MediaPlayer.create(this, R.raw.close);
        lightUpSound = MediaPlayer.create(this, R.raw.lightup);
        if (recorder == null) {
            try {
                // The recorder writes to /dev/null. It exists only so drawFrame can read
                // getMaxAmplitude for blow detection.
                recorder = new MediaRecorder();
                recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                recorder.setOutputFile("/dev/null");
                recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                recorder.prepare();
                recorder.start();
            } catch (Exception e) {
                DebugLog.log(e.getClass().getName() + ":" + e.getMessage());
                // Any failure here, such as no microphone permission, leaves recorder null, and
                // that turns blow detection off.
                if (recorder != null) {
                    recorder.release();
                    recorder = null;
                }
            }
        }
        if (accelerometer != null)
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_GAME);
        // Registers the preview callback; the camera itself opens later in surfaceCreated.
        if (hasFlash) {
            setPreview(findViewById(R.id.camPreview));
        }
    }

    /**
     * Previous raw sample for shake detection. The -1 start values only affect the first sample,
     * which divides by the full time since 0 and so gives a tiny magnitude.
     */
    private float prevX = -1;
    private float prevY = -1;
    private float prevZ = -1;
    private int shakeCount = 0;

    /**
     * Does two jobs: it steers the flame's tilt and height from smoothed gravity, and it detects
     * three quick shakes to open or close the head.
     */
    @Override
    public void onSensorChanged(SensorEvent event) {
        float[] values = new float[event.values.length];
        for (int i = 0; i < values.length; i++) {
            values[i] = event.values[i];
        }

        // For 90 and 270 degree rotations x and y are swapped, with one sign flipped, so index 0
        // stays the screen's horizontal axis. 0 and 180 are used as they come.
        switch (display.getRotation()) {
            case Surface.ROTATION_0:
                break;
            case Surface.ROTATION_90:
                values[0] = event.values[1];
                values[1] = event.values[0];
                break;
            case Surface.ROTATION_180:
                break;
            case Surface.ROTATION_270:
                values[0] = event.values[1];
                values[1] = -event.values[0];
                break;
        }

        // Seeding with the first sample keeps the filter from starting at zero and easing slowly
        // in.
        if (smoothedAccel == null) {
            smoothedAccel = new float[2];
            for (int i = 0; i < smoothedAccel.length; i++) {
                smoothedAccel[i] = values[i];
            }
        }
        // Each update keeps 80% of the old value and takes 20% of the new one; from 0, a steady
        // reading of 5 gives 1.0 after the first event.
        final float filterFactor = 0.8f;

        for (int i = 0; i < smoothedAccel.length; i++) {
            smoothedAccel[i] = filterFactor * smoothedAccel[i] + (1 - filterFactor) * values[i];
        }
        // Ten times the horizontal reading, cut to an integer; drawFrame steps tilt toward it and
        // clamps it to ±13 degrees.
        targetTilt = (int) (smoothedAccel[0] * 10);
        // Upright, y is about 9.81, so 0.98 becomes 1.0; at y = 3 the result is 0.3 + 0.5 = 0.8;
        // lying flat gives about 0.5. drawFrame clamps the result to at least 0.7.
        targetScale = smoothedAccel[1] / 10f;
        if (targetScale > 0.5d) {
            targetScale = 1.0;
        } else {
            targetScale += 0.5d;
        }
        // Concert mode still follows tilt and scale but never reacts to shakes.
        if (concertMode) {
            return;
        }
        // Shakes count only while the head is at rest and no request is pending, so they cannot
        // fight a drag or a fall.
        if ((state != STATE_ANIMATION_OPEN && state != STATE_ANIMATION_ANGLE) || closeRequested || openRequested) {
            return;
        }

        // shake detection: three strong movements open or close the lighter
        long cTime = System.currentTimeMillis();
        // More than 500 ms since the last strong movement starts the count again.
        if (cTime - lastGestureTime > 500) {
            shakeCount = 0;
        }
        // Samples at most every 100 ms; events in between only feed the filter above.
        if (cTime - lastSampleTime > 100) {
            float sum = values[0] + values[1] + values[2];
            float prevSum = prevX + prevY + prevZ;
            float m = Math.abs(sum - prevSum);
            // The change in the axis sum per millisecond, times 10000. A change of 5 over 100 ms
            // gives 500, which passes the 450 threshold.
            m = m / (cTime - lastSampleTime);
            m = m * 10000;


            if (m > 450) {
                shakeCount++;

                if (shakeCount >= 3) {
                    // After a trigger, further shakes are ignored for one second, so one burst
                    // cannot open and then close the head.
                    if (cTime - lastTriggerTime > 1000) {
                        lastTriggerTime = cTime;
                        shakeCount = 0;
                        if (state == STATE_ANIMATION_OPEN) {
                            if (!soundMuted) {
                                try {
                                    openSound.start();
                                } catch (Exception ignored) {
                                }
                            }
                            openRequested = true;

                        } else {
                            closeRequested = true;

                        }
                    }
                }

                lastGestureTime = cTime;
            }
            lastSampleTime = cTime;
            prevX = values[0];
            prevY = values[1];
            prevZ = values[2];
        }

    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    /**
     * WearSync is connected on every start and stopped on every stop; onCreate also connects it
     * before the first start.
     */
    @Override
    public void onStart() {
        super.onStart();
        wearableLink.connect(this);
    }

    @Override
    protected void onStop() {
        wearableLink.stopListening();
        super.onStop();
    }

    /**
     * Starts the render loop if none is running. surfaceReady is set at once, so the loop draws as
     * soon as it starts.
     */
    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        if (loopThread == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // On Android M and later the loop starts 50 ms later through a Handler on the UI
                // thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        running = true;
                        loopThread = new LoopThread();
                        loopThread.start();
                    }
                }, 50);
            } else {
                running = true;
                loopThread = new LoopThread();
                loopThread.start();
            }
        }
        surfaceReady = true;


    }

    /**
     * The loop is joined before surfaceReady is cleared, so it does not lock a canvas on a dead
     * surface.
     */
    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        DebugLog.log("surfaceDestroyed");
        stopLoopThread();
        surfaceReady = false;
        // Returning true lets the TextureView release the SurfaceTexture itself.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        if (width > 0 && height > 0) {
            // Only a change in both width and height forces a new layout; the loop then rescales
            // everything on its next frame. A change in one dimension keeps the current layout.
            if (width != lastSurfaceWidth && height != lastSurfaceHeight) {
                lastSurfaceWidth = width;
                lastSurfaceHeight = height;
                layoutReady = false;
                bitmapsReady = false;
            }
        }

    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    /**
     * Routes touches through the state machine. Each state reacts only to its own action, and
     * every accepted event records lastTouchY.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        int action = event.getAction();
        // Returning false before the layout is ready leaves touches unhandled, because hitRect and
        // the other layout fields are not set yet.
        if (!surfaceReady || !running || !bitmapsReady) return false;
        switch (state) {
            case STATE_ANIMATION_OPEN:
            case STATE_ANIMATION_FLOOR: {
                if (action == MotionEvent.ACTION_DOWN) {
                    // Only touches at or above the hinge line grab the head.
                    if (y <= touchLimitY)
                    {
                        beginDrag(x, y);
                    }
                }
            }
            break;
            case STATE_ANIMATION_CLOSE: {
                if (action == MotionEvent.ACTION_MOVE) {
                    // The head follows the finger's angle around the hinge, kept between -120 and
                    // 0.
                    armAngle = angleAt(x, y) - startAngle;
                    if (armAngle >= 0) {
                        // Coming back to 0 after the open sound plays the close sound once and
                        // re-arms the open sound for the next swing.
                        if (pullSoundPlayed) {
                            playCloseSound();
                            pullSoundPlayed = false;
                            armed = true;
                        }
                        armAngle = 0;
                    } else
                    if (armAngle < -120) {
                        armAngle = -120;
                    } else if (armed) {
                        playOpenSound();
                        armed = false;
                        pullSoundPlayed = true;

                    }

                    // Bringing the head back past -90 toward the body puts the flame out.
                    if (armAngle > -90 && flashOn) {
                        setFlashlightOff();
                    }
                    DebugLog.log("moving " + angleAt(x, y) + "-" + startAngle + "=" + (armAngle));

                } else if (action == MotionEvent.ACTION_UP) {
                    // Release position picks the next state: fully swung goes to ANGLE, at rest
                    // goes to OPEN, and anything between goes to FLOOR, where drawFrame lets the
                    // head fall.
                    if (armAngle <= -120) {
                        state = STATE_ANIMATION_ANGLE;
                        wearableLink.sendLockState(0);
                    } else if (armAngle >= 0)
                    {
                        state = STATE_ANIMATION_OPEN;
                        armed = true;
                        wearableLink.sendLockState(1);
                    } else
                    {
                        state = STATE_ANIMATION_FLOOR;
                    }

                }
            }
            break;
            case STATE_ANIMATION_ANGLE: {
                if (action == MotionEvent.ACTION_DOWN) {
                    // In ANGLE the head can only be grabbed left of centerX, where the swung-back
                    // head sits; other touches are tested against the wheel.
                    if (y <= touchLimitY && x <= centerX) {
                        beginDrag(x, y);
                    } else if (hitRect.contains(x, y)) {
                        state = STATE_ANIMATION_FIRE;
                    }
                }
            }
            break;
            case STATE_ANIMATION_FIRE: {
                if (action == MotionEvent.ACTION_MOVE) {
                    // The wheel turns one degree per pixel of vertical finger travel, up or down.
                    pullOffset += (y - lastTouchY);

                    // Each downward stroke counts as one strike. dragging makes it fire once per
                    // stroke, and it also makes drawFrame show the glow and sparks.
                    if ((y - lastTouchY) > 0) {
                        if (!dragging) {
                            playLightUpSound();
                            dragging = true;
                            if (!flashOn) {
                                // Outside concertMode a strike lights only when nextInt(100)
                                // returns 51 to 99, which is 49 of the 100 values.
                                if (concertMode || random.nextInt(100) > 50) {
                                    lightOnTime = System.currentTimeMillis();
                                    flashOn = true;
                                    if (backLightEnabled) {
                                        torchOn();
                                    }
                                }

                            }
                        }
                    } else {
                        // An upward or still move ends the stroke, so the next downward move
                        // strikes again.
                        dragging = false;
                    }
                } else if (action == MotionEvent.ACTION_UP) {
                    // Releasing the wheel always goes back to ANGLE and reports that state to the
                    // wearable again.
                    dragging = false;
                    state = STATE_ANIMATION_ANGLE;
                    wearableLink.sendLockState(0);
                }
            }
            break;
        }
        // Updated for every accepted event, so a FIRE move measures from the previous event,
        // including the DOWN that entered FIRE.
        lastTouchY = y;
        return true;
    }

    /**
     * Puts the flame out and asks the torch to turn off; torchOff does nothing unless the torch is
     * on.
     */
    private void setFlashlightOff() {
        flashOn = false;
        torchOff();
    }

    /**
     * The sound helpers skip a null player, a muted app or a sound that is already playing. Player
     * errors are swallowed, so a released player never breaks the touch or draw path.
     */
    private void playCloseSound() {
        if (closeSound != null) {
            try {
                if (!soundMuted && !closeSound.isPlaying())
                    closeSound.start();
            } catch (IllegalStateException ignored) {

            } catch (Exception ignored) {
            }
        }
    }

    private void playLightUpSound() {
        if (lightUpSound != null) {
            try {
                if (!soundMuted && !lightUpSound.isPlaying()) lightUpSound.start();
            } catch (IllegalStateException ignored) {

            } catch (Exception ignored) {
            }
        }
    }

    private void playOpenSound() {
        if (openSound != null) {
            try {
                if (!soundMuted && !openSound.isPlaying()) openSound.start();
            } catch (IllegalStateException ignored) {

            } catch (Exception ignored) {
            }
        }
    }

    /**
     * Clears `running` and waits up to 3 seconds for the loop to finish its frame. The field is
     * cleared even if the wait times out.
     */
    private void stopLoopThread() {
        if (loopThread != null) {
            running = false;
            try {
                DebugLog.log("surfaceDestroyed. Trying to kill");
                loopThread.join(3000);

                DebugLog.log("surfaceDestroyed. OK");
            } catch (InterruptedException e) {

            }
            loopThread = null;
        }
    }

    /**
     * Switches the flash to torch mode on a new thread, so the camera call does not block the
     * caller. If it fails, or no camera is open yet, torchOn stays false, and the camera thread
     * retries once it has opened.
     */
    public void torchOn() {
        DebugLog.log("flashlight on. IsOn=" + torchOn);
        if (torchOn) {
            return;
        }
        if (camera != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (camera != null) {
                            Camera.Parameters parameters = camera.getParameters();
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                            camera.setParameters(parameters);
                            camera.startPreview();
                            torchOn = true;
                        }
                    } catch (Exception ignored) {
                    }
                }
            }).start();
        }
    }

    /**
     * Mirror of torchOn: it runs only while torchOn is true, and the work happens on a new thread.
     */
    public void torchOff() {
        DebugLog.log("flashlight off. isOn=" + torchOn);
        if (!torchOn) {
            return;
        }
        if (camera != null) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (camera != null) {
                        try {
                            Camera.Parameters parameters = camera.getParameters();
                            parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                            camera.setParameters(parameters);
                            camera.stopPreview();
                            torchOn = false;
                        } catch (Exception ignored) {
                            // On failure the flag stays as it is, so a later torchOff tries again.
                            // A camera that closeCamera released fails here; it cleared the flag.
                        }

                    }
                }
            }).start();

        }
    }

    /**
     * Hooks the camera-opening callback onto the given SurfaceView's holder; the camera opens once
     * that surface is created.
     */
    public void setPreview(SurfaceView mPreview) {
        DebugLog.log("Preparing Flashlight...");
        try {

            cameraHolder = mPreview.getHolder();
            cameraHolder.addCallback(cameraSurfaceCallback);
            DebugLog.log("mHolder ok...");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Enters CLOSE with an angle reference taken from the touch, and cancels any pending shake or
     * wearable request so the finger takes control.
     */
    private void beginDrag(int x, int y) {
        fallStartTime = 0;
        // The first drag takes the touch angle as its zero. Later drags subtract the current
        // armAngle, so the first move gives back the same armAngle and the lid does not jump to
        // the finger. concertMode sets startAngle to Float.MAX_VALUE, so its first drag also
        // takes the second branch.
        if (startAngle == Float.MIN_VALUE) startAngle = angleAt(x, y);
        else startAngle = angleAt(x, y) - armAngle;
        // A new drag also drops any fall in progress, because fallStartTime was cleared above.
        state = STATE_ANIMATION_CLOSE;
        openRequested = closeRequested = false;
        DebugLog.log("state opening. Angel=" + startAngle);
    }

    /**
     * Turns the torch off and releases the camera. camera becomes null even if release throws, so
     * surfaceCreated can open a new one.
     */
    public void closeCamera() {
        DebugLog.log("closingFlashlight");
        try {
            torchOff();
            if (camera != null) camera.release();
        } catch (Exception e) {
        } finally {
            camera = null;
            // A released camera's torch is off, so the next camera's torchOn lights it again.
            torchOn = false;
        }
    }

    // angle of the touch point around the lid hinge, in degrees
    private float angleAt(int x, int y) {
        // Example: a touch 100 px right of and 100 px above the hinge gives atan(1) = 45, returned
        // as -45; the same point on the left gives -180 + 45 = -135. Straight up is -90, matching
        // the sign of Canvas rotation.
        int h = x - pivotX;
        // abs(h) keeps the atan argument's sign from depending on the side; the side is handled
        // below. With h = 0 the float division gives infinity and the result is -90.
        float a = (float) Math.toDegrees(Math.atan((float) (touchLimitY - y) / Math.abs(h)));
        if (h < 0) return -180 + a;
        return -a;
    }

    /**
     * Advances the animations by one frame and paints the lighter. Drawing order is glow and
     * sparks, wheel, flame, body and then head, so later parts cover earlier ones.
     */
    protected void drawFrame(Canvas canvas) {
        if (!bitmapsReady || skipDraw) return;
        double gravity = 9.81;
        // A fall runs after a release between the end positions, or when a shake or the wearable
        // has asked for one.
        if (state == STATE_ANIMATION_FLOOR || closeRequested || openRequested) {
            if (fallStartTime == 0) {
                fallStartTime = System.currentTimeMillis();
            }
            // elapsed/100 is whole-number division, so the step per frame rises every 100 ms: 0
            // degrees in the first 100 ms, 4.905 up to 199 ms, 19.62 up to 299 ms and 44.145 after
            // that. The head speeds up like a falling object.
            float fallStep = (float) (gravity * Math.pow((System.currentTimeMillis() - fallStartTime) / 100, 2) / 2);
            // A close request, or a free fall from above -90, swings the head back to 0; otherwise
            // it falls toward -120.
            if (closeRequested || !openRequested && armAngle > -90) {
                armAngle += fallStep;
                if (armAngle >= 0) {
                    armAngle = 0;
                    fallStartTime = 0;
                    playCloseSound();
                    state = STATE_ANIMATION_OPEN;
                    wearableLink.sendLockState(1);
                    armed = true;
                    closeRequested = false;

                }
                if (armAngle > -90 && flashOn) {
                    setFlashlightOff();
                }
            } else if (openRequested || !closeRequested && armAngle <= -90) {
                // Reaching -120 calls reset, which ends the fall in ANGLE and clears
                // openRequested.
                armAngle -= fallStep;
                if (armAngle <= -120) reset();
            }
        }
        // The whole canvas is cleared each frame, so every part is redrawn every time.
        canvas.drawColor(Color.BLACK);
        canvas.save();
        // Everything after this point is drawn relative to the lighter's top-left corner.
        canvas.translate(centerX, groundY);
        // During a wheel stroke a glow is drawn and a new spark added at most every 50 ms, each
        // with a random value from -189 to -170.
        if (dragging) {
            canvas.drawBitmap(lightBitmap, (int) (lighterWidth * -0.126358), (int) (totalHeight * -0.488417), null);
            if (System.currentTimeMillis() - lastSparkTime > 50) {
                sparks.add(new LineParticle(sparkX, sparkY, -random.nextInt(20) - 170, sparkRange, 500));
                lastSparkTime = System.currentTimeMillis();
            }
        }
        // Runs backwards, so remove(i) does not skip the element after a finished spark.
        for (int i = sparks.size() - 1; i >= 0; i--) {
            LineParticle spark = sparks.elementAt(i);
            spark.draw(canvas);
            if (spark.finished) sparks.remove(i);
        }
        wheelMatrix.reset();
        // Turns the wheel about its own centre, then moves that centre to the wheel's spot on the
        // body.
        wheelMatrix.postRotate(pullOffset, wheelBitmap.getWidth() / 2f, wheelBitmap.getHeight() / 2f);
        wheelMatrix.postTranslate((int) (lighterWidth * 0.7486413) - wheelBitmap.getWidth() / 2f, (int) (totalHeight * 0.143002) - wheelBitmap.getHeight() / 2f);
        canvas.drawBitmap(wheelBitmap, wheelMatrix, null);

        flameMatrix.reset();

        //tilt animation
        if (tilt > targetTilt) tilt--;
        else if (tilt < targetTilt) tilt++;
        // tilt moves one degree per frame toward targetTilt, so the flame leans slowly; the clamp
        // keeps it within 13 degrees either way.
        if (tilt < -13) tilt = -13;
        if (tilt > 13) tilt = 13;
        //flame scale
        if (scaleY > targetScale) scaleY -= 0.01;
        else if (scaleY < targetScale) {
            scaleY += 0.01;
        }

        // The flame never drops below 70% of its height, even when targetScale is lower.
        if (scaleY > 1) scaleY = 1;
        else if (scaleY < 0.7) scaleY = 0.7;
        // Width uses only the flicker, height the flicker times the tilt-driven scaleY.
        float flickerScale = (float) jitterScale;
        float heightScale = (float) (jitterScale * scaleY);
        flameMatrix.postRotate(tilt, flameBitmap.getWidth() / 2f * flickerScale, flameBitmap.getHeight() * heightScale);
        flameMatrix.postScale(flickerScale, heightScale);

        // With no tilt, this puts the bottom centre of the scaled flame at the same spot on the
        // lighter, so only the top of the flame moves.
        flameMatrix.postTranslate((int) (lighterWidth * 0.442934) - (int) (flameBitmap.getWidth() / 2 * flickerScale), (int) (totalHeight * 0.304259) - (int) (flameBitmap.getHeight() * heightScale));


        // The flame is drawn before the body, so the body covers its base.
        if (flashOn) {
            canvas.drawBitmap(flameBitmap, flameMatrix, null);
        }
        canvas.drawBitmap(bodyHeadBitmap, 0, 0, null);
        // `paint` carries the custom-color filter when lighterId is 14, so only the body and head
        // get tinted.
        canvas.drawBitmap(bodyBitmap, 0, headHeight, paint);
        headMatrix.reset();
        // The head turns by armAngle about its bottom-left corner, then is shifted by the head
        // offsets, which puts that corner on pivotX and touchLimitY.
        headMatrix.postRotate(armAngle, 0, headBitmap.getHeight());
        headMatrix.postTranslate(headOffsetX, headOffsetY);
        canvas.drawBitmap(headBitmap, headMatrix, paint);

        canvas.restore();
        // blowing into the microphone puts the flame out
        if (flashOn && recorder != null && blowEnabled && System.currentTimeMillis() - lightOnTime > 1000) {
            // 250 is used when reading the amplitude fails. With the default sensitivity of 1000
            // the threshold is 1500, so a failed read does not put the flame out.
            float m = 250;
            try {
                m = recorder.getMaxAmplitude();
            } catch (RuntimeException ignored) {

            }
            // getMaxAmplitude reports the loudest sample since its previous call, so a short blow
            // between frames is still caught.
            if (m > voiceSensitivity + 500) {
                setFlashlightOff();
            }
        }


    }

    /**
     * Lets the wearable open or close the head. It only sets a request flag, and drawFrame then
     * animates the fall as it does for a shake.
     */
    public void setOpenState(boolean open) {
        DebugLog.log("[Wearable] Na telefonie ma byc " + (open ? "otwarty" : "zamkniety"));
        if (open) openRequested = true;
        else closeRequested = true;
    }

}
