/*
 * Lets the user choose one of sixteen lighter tiles and opens MainActivity with the chosen index,
 * sending locked tiles to an unlock screen first and routing the custom-color and custom-photo
 * tiles through their setup dialogs. A tap goes to selectLighter, which calls
 * requestPermissionMode; that method stores a mode in PrefsStore under
 * "app.Lighter.actualPermission", asks for runtime permissions, and then continueWork reads the
 * stored mode back to open the gallery, the camera or finishOrRate. Photo results chain through
 * onActivityResult: gallery or camera, then CropImage (request 21), then saveCroppedPhoto, then
 * mode 3. selectedIndex and allowRatePrompt are set by selectLighter and read later, when
 * MainActivity is opened.
 */
package com.zenrarix.lighter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.zenrarix.lighter.billing.BillingListener;
import com.zenrarix.lighter.billing.BillingManager;
import com.zenrarix.lighter.gdpr.GDPRCheckActivity;
import com.zenrarix.lighter.icons.ActivityHelper;
import com.zenrarix.lighter.icons.IconRotator;
import com.mopub.common.MoPub;
import com.mopub.mobileads.MoPubRewardedVideos;

import eu.janmuller.android.simplecropimage.CropImage;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements BillingListener with empty callbacks and DialogInterface.OnClickListener for the
 * buttons of the color dialog built in onCreate.
 */
public class SelectLighterActivity extends Activity implements BillingListener, DialogInterface.OnClickListener {

    /**
     * A tile's position in this array is the lighter index passed to selectLighter and
     * MainActivity; lockedLighterViewIds holds the lock overlay for the same index, so both arrays
     * keep 16 entries in the same order, with 14 and 15 as the special tiles.
     */
    public static final int[] lighterViewIds = {
            R.id.lighterselect_0, R.id.lighterselect_1, R.id.lighterselect_2, R.id.lighterselect_3, R.id.lighterselect_4,
            R.id.lighterselect_5, R.id.lighterselect_6, R.id.lighterselect_7, R.id.lighterselect_8, R.id.lighterselect_9,
            R.id.lighterselect_10, R.id.lighterselect_11, R.id.lighterselect_12, R.id.lighterselect_13, R.id.lighterselect_14,
            R.id.lighterselect_15
    };

    /**
     * Overlays are shown over locked tiles and set to GONE by updateLockedViews or by an unlock
     * result once isUnlocked holds for that index.
     */
    public static final int[] lockedLighterViewIds = {
            R.id.lighterselect_locked0, R.id.lighterselect_locked1, R.id.lighterselect_locked2, R.id.lighterselect_locked3, R.id.lighterselect_locked4,
            R.id.lighterselect_locked5, R.id.lighterselect_locked6, R.id.lighterselect_locked7, R.id.lighterselect_locked8, R.id.lighterselect_locked9,
            R.id.lighterselect_locked10, R.id.lighterselect_locked11, R.id.lighterselect_locked12, R.id.lighterselect_locked13, R.id.lighterselect_locked14,
            R.id.lighterselect_locked15
    };

    /**
     * Paired by position with sponsorImages; each id is passed to IconRotator to get the two
     * package names that showSponsorAds checks and opens in the market.
     */
    private static final int[] sponsorIds = new int[]{
            210,
            312,
            209,
            1
    };

    /**
     * Must keep the same length and order as sponsorIds, since showSponsorAds indexes both arrays
     * with the same i.
     */
    private static final int[] sponsorImages = new int[]{
            R.drawable.sponsored_donthugme,
            R.drawable.sponsored_cola,
            R.drawable.sponsored_deathdate,
            R.drawable.sponsored_snake
    };

    /**
     * Set by selectLighter and sent to MainActivity as EXTRA_LIGHTER_INDEX.
     */
    private int selectedIndex = 0;
    PrefsStore settings;
    ActivityHelper sponsorManager;
    String rewardedVideoId;

    private ColorPickerView colorPicker;
    private Dialog colorDialog;
    /**
     * True only when the selection came from a tile tap; unlock results and a freshly saved
     * cropped photo clear it so finishOrRate goes straight to MainActivity.
     */
    private boolean allowRatePrompt;
    /**
     * Replaced by a new dialog each time showPickPhotoDialog runs.
     */
    AlertDialog photoDialog;

    /**
     * None of the billing callbacks change this screen; lock state is read from
     * BillingManager.hasAdsPurchased each time it is needed instead.
     */
    @Override
    public void onPurchaseSucceeded() {
        // no action
    }

    @Override
    public void onPrizeUpdated(String prize, long prizeMicros) {
        // no action
    }

    @Override
    public void onPurchaseFailed() {
        // no action
    }

    @Override
    public void onAdsOwned() {
        // no action
    }

    @Override
    public void onSetupFailed() {
        // no action
    }

    @Override
    public void onNoPurchases() {
        // no action
    }

    @Override
    public void onConnected() {

    }

    /**
     * Dispatches on the mode last stored by requestPermissionMode, defaulting to 3 when nothing is
     * stored; any other value does nothing. It runs after permissions are granted, directly below
     * Android M, or from the cancel button of the permission dialog in mode 3.
     */
    private void continueWork() {
        int permissionMode = settings.getInt("app.Lighter.actualPermission", 3);
        DebugLog.log("continueWork. getting permissionMode=" + permissionMode);
        switch(permissionMode) {
            case 2:
                pickFromGallery();
                break;
            case 1:
                launchCamera();
                break;
            case 3:
                finishOrRate();
                break;
        }
    }

    /**
     * Uses the public DCIM directory, creating it if needed, and throws IOException when it cannot
     * be created; the name only has one-second precision, so both callers create the file
     * themselves and treat a false createNewFile as a storage error.
     */
    private File createImageFile() throws IOException {
        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        if (!storageDir.exists()) {
            if (!storageDir.mkdirs()) {
                throw new IOException();
            }
        }
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg";
        return new File(storageDir, imageFileName);
    }

    /**
     * True as soon as any of the 16 indices is locked; with ads purchased isUnlocked is true for
     * all of them, so this returns false. onCreate uses it to decide whether to preload the
     * rewarded video.
     */
    private boolean hasLockedLighters() {
        final boolean ads = BillingManager.hasAdsPurchased(this);
        for (int i = 0; i < lockedLighterViewIds.length; i++) {
            if (!isUnlocked(ads, i)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The camera writes to the EXTRA_OUTPUT file and returns no path, so the path launchCamera
     * saved before capture is read back here. No "image-path-save" extra is sent, unlike
     * cropPickedImage. Aspect and output are both 356 by 500.
     */
    private void cropCapturedImage() {
        final String imageFileName = settings.getString("app.Lighter.cameraCapturedPath", null);
        boolean error = true;
        if (imageFileName!=null) {
            Intent intent = new Intent(this, CropImage.class);
            intent.putExtra("image-path", imageFileName);
            intent.putExtra("scale", true);
            intent.putExtra("aspectX", 356);
            intent.putExtra("aspectY", 500);

            intent.putExtra("outputX", 356);
            intent.putExtra("outputY", 500);

            try {
                startActivityForResult(intent, 21);
                error = false;
            } catch(Exception e) {
                DebugLog.log("Error cropping image=" + e.getClass().getName() + ":" + e.getMessage());
            }
        }
        // Covers both a missing stored path and a failure to start the crop activity.
        if (error) {
            Toast.makeText(this, R.string.toast_fileerror_image, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Does nothing when no app can handle the capture intent. The file is created and its path
     * stored before the camera starts so cropCapturedImage can find it when result 346 arrives.
     */
    private void launchCamera() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            Uri photoURI = null;
            try {
                File photoFile = createImageFile();
                if (photoFile!=null && photoFile.createNewFile()) {
                    String path = photoFile.getAbsolutePath();
                    settings.putString("app.Lighter.cameraCapturedPath", path);
                    // From Android N a file URI cannot be handed to another app, so a FileProvider
                    // content URI with this authority is used; older versions get a plain file
                    // URI.
                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N) {
                        photoURI = FileProvider.getUriForFile(this, "com.zenrarix.lighter.fileprovider", photoFile);
                    } else {
                        photoURI = Uri.fromFile(photoFile);
                    }
                } else {
                    // A file that already exists or cannot be created is routed to the catch
                    // below, which shows the storage toast.
                    throw new Exception();
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, 346);
            } catch (Exception ex) {
                Toast.makeText(this, R.string.toast_camera_noexternalstorage, Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Result 345 goes to cropPickedImage, which needs a non-null returned intent carrying the
     * picked URI.
     */
    private void pickFromGallery() {
        Intent pickPhoto = new Intent(Intent.ACTION_GET_CONTENT);
        pickPhoto.setType("image/*");
        startActivityForResult(Intent.createChooser(pickPhoto, null), 345);
    }

    /**
     * This activity stays on the back stack; the slide animation is the reverse of the one used in
     * onBackPressed.
     */
    private void openMainActivity() {
        Intent nextActivity = new Intent(this, MainActivity.class);
        nextActivity.putExtra("EXTRA_LIGHTER_INDEX", selectedIndex);
        startActivity(nextActivity);
        overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.slide_out_right);
    }

    /**
     * Overlays missing from the layout are skipped; every other overlay is shown or hidden to
     * match isUnlocked, so it also re-shows overlays for indices that are locked again.
     */
    private void updateLockedViews() {
        final boolean ads = BillingManager.hasAdsPurchased(this);
        for (int i = 0; i < lockedLighterViewIds.length;i++) {
            final View view = findViewById(lockedLighterViewIds[i]);
            if (view != null) {
                if (isUnlocked(ads, i)) {
                    view.setVisibility(View.GONE);
                } else {
                    view.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Fills the two sponsor slots with the first sponsors, in sponsorIds order, whose main and
     * alternate packages are both missing. For example, if only the first sponsor's app is
     * installed, the slots get the second and third entries and the fourth is ignored. The whole
     * row is hidden when nothing qualifies or ads are purchased.
     */
    private void showSponsorAds() {
        final ImageView[] spotViews = new ImageView[] {
                findViewById(R.id.sponsored_1),
                findViewById(R.id.sponsored_2)
        };
        if (!BillingManager.hasAdsPurchased(this)) {
            for (int i = 0; i < spotViews.length; i++) {
                // Both slots are reset to GONE on every resume, so an app installed since the last
                // visit drops out and the slots are reassigned from the start.
                spotViews[i].setVisibility(View.GONE);
            }
            boolean atLeastOneAd = false;
            for (int i = 0; i < sponsorIds.length; i++) {
                if (!ActivityHelper.isPackageInstalled(IconRotator.getPackageName(sponsorIds[i]), this) &&
                        !ActivityHelper.isPackageInstalled(IconRotator.getAlternatePackageName(sponsorIds[i]), this)) {
                    for (int j = 0; j < spotViews.length; j++) {
                        // GONE marks a free slot here.
                        if (spotViews[j].getVisibility() == View.GONE) {
                            // Copied into a final local because the click listener runs later,
                            // after the loop variable has moved on.
                            final int iconIndex = sponsorIds[i];
                            spotViews[j].setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    sponsorManager.openMarket(SelectLighterActivity.this, IconRotator.getPackageName(iconIndex), IconRotator.getAlternatePackageName(iconIndex));
                                }
                            });
                            spotViews[j].setImageResource(sponsorImages[i]);
                            spotViews[j].setVisibility(View.VISIBLE);
                            atLeastOneAd = true;
                            // Stops after one slot so a single sponsor never fills both.
                            break;
                        }
                    }
                }
            }
            if (!atLeastOneAd) {
                findViewById(R.id.sponsored_row).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.sponsored_row).setVisibility(View.GONE);
        }
    }

    /**
     * ratedTime -1 means no stamp yet. Trace: on the first tap-driven call it is -1, so 0 is
     * stored and MainActivity opens. On the next call, now minus 0 is more than a day, so the
     * stamp becomes now and rate dialog 0 is shown. Calls within a day of that open MainActivity.
     * Once "app.rated" is true the dialog never returns.
     */
    private void finishOrRate() {
        if (!allowRatePrompt) {
            openMainActivity();
        } else {
            final long ratedTime = settings.getLong("app.Lighter..appRatedTime", -1);
            final boolean ratedNever = !settings.getBoolean("app.rated", false);
            if (ratedNever && ratedTime != -1 && (System.currentTimeMillis() - ratedTime > DateUtils.DAY_IN_MILLIS)) {
                settings.putLong("app.Lighter..appRatedTime", System.currentTimeMillis());
                showDialog(0);
            } else {
                if (ratedTime == -1) {
                    settings.putLong("app.Lighter..appRatedTime", 0);
                }
                openMainActivity();
            }
        }
    }

    /**
     * The message depends on the stored mode. Retry re-requests the same mode; cancel only goes on
     * for mode 3, opening the lighter without the permission, while the photo modes stop here.
     */
    public void showPermissionDialog() {
        final int permissionMode = settings.getInt("app.Lighter.actualPermission", 3);
        DebugLog.log("showPermissionDialog. getting permissionMode=" + permissionMode);
        final String message;
        switch(permissionMode) {
            case 1:
                message = getResources().getString(R.string.permission_msg_takephoto);
                break;
            case 2:
                message = getResources().getString(R.string.permission_msg_readgallery);
                break;
            default:
                message = getResources().getString(R.string.permission_msg);
                break;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.permission_title);
        builder.setIcon(android.R.drawable.ic_dialog_alert);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                requestPermissionMode(permissionMode);
            }
        });
        builder.setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (permissionMode == 3) {
                    continueWork();
                }
            }
        });
        builder.create().show();
    }

    /**
     * After a photo has been saved, the dialog offers gallery (mode 2), camera (mode 1) or the
     * last photo (mode 3, which opens MainActivity with the stored path). On first use only
     * gallery and camera are offered, with the camera on the negative button.
     */
    public void showPickPhotoDialog() {
        final String imagePath = settings.getString("app.Lighter.customphotosrc", null);
        final boolean hasCustomPhoto = imagePath != null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.custom_lighter_dialog_title));
        builder.setIcon(R.mipmap.ic_launcher_round);
        builder.setMessage(getString(hasCustomPhoto ? R.string.pickupphoto_notfirsttime : R.string.pickupphoto_firsttime));
        if (hasCustomPhoto) {
            builder.setPositiveButton(getString(R.string.pickupphoto_fromgallery), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissionMode(2);
                }
            });
            builder.setNeutralButton(getString(R.string.pickupphoto_takephoto), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissionMode(1);
                }
            });
            builder.setNegativeButton(getString(R.string.pickupphoto_lastone), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissionMode(3);
                }
            });
        } else {
            builder.setPositiveButton(getString(R.string.pickupphoto_fromgallery), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissionMode(2);
                }
            });
            builder.setNegativeButton(getString(R.string.pickupphoto_takephoto), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    requestPermissionMode(1);
                }
            });
        }

        photoDialog = builder.create();
        if (!photoDialog.isShowing()) {
            photoDialog.show();
        }
    }

    /**
     * Request codes: 21 is CropImage, 345 the gallery, 346 the camera and 564
     * UnlockLighterActivity. Cancelled results are ignored, so the user stays on this screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) {
        super.onActivityResult(requestCode, resultCode, imageReturnedIntent);
        switch (requestCode) {
            case 21:
                if (resultCode == RESULT_OK) {
                    saveCroppedPhoto(imageReturnedIntent);
                }
                break;
            case 345:
                if (resultCode == RESULT_OK && imageReturnedIntent != null) {
                    cropPickedImage(imageReturnedIntent);
                }
                break;
            case 346:
                if (resultCode == RESULT_OK) {
                    cropCapturedImage();
                }
                break;
            // The unlock screen returns the index as "graveID". A purchase flag means every
            // overlay may change, so all are rechecked; otherwise only that index is stored as
            // unlocked and its overlay hidden. The lighter is then selected with no rate prompt.
            case 564:
                if (resultCode == RESULT_OK) {
                    int index = imageReturnedIntent.getIntExtra("graveID", 0);
                    if (imageReturnedIntent.getBooleanExtra("app.purchases", false)) {
                        updateLockedViews();
                    } else {
                        settings.setLighterUnlocked(index, true);
                        View lockedView = findViewById(lockedLighterViewIds[index]);
                        lockedView.setVisibility(View.GONE);
                    }
                    selectLighter(index, false);
                }
                break;
        }
    }

    /**
     * Reverses the slide used in openMainActivity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
    }

    /**
     * Serves both color dialog buttons; only the positive one saves the picked color and goes on
     * to mode 3, and the negative one just lets the dialog close.
     */
    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which==DialogInterface.BUTTON_POSITIVE) {
            settings.putInt("app.Lighter.customColor", colorPicker.getColor());
            requestPermissionMode(3);
        }
    }

    /**
     * Called from a layout click attribute; it goes through onBackPressed so the same animation
     * applies.
     */
    public void onClickBackToMenu(View view) {
        onBackPressed();
    }

    /**
     * Tile listeners are attached before settings is assigned, which works because they only fire
     * after onCreate returns; updateLockedViews and the color picker need settings and so come
     * after it. The picker starts from the saved color, with default 0x00FF0000.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MoPub.onCreate(this);

        setContentView(R.layout.activity_selectlighter);

        sponsorManager = ActivityHelper.getInstance(this);

        for (int i = 0; i < lighterViewIds.length;i++) {
            final int lighterIndex = i;
            ImageView view = findViewById(lighterViewIds[i]);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isUnlocked(BillingManager.hasAdsPurchased(SelectLighterActivity.this), lighterIndex)) {
                        selectLighter(lighterIndex, true);
                    } else {
                        openUnlockScreen(lighterIndex);
                    }
                }
            });
        }

        settings = PrefsStore.getInstance(this);

        updateLockedViews();
        colorPicker = new ColorPickerView(this);
        colorPicker.setColor(settings.getInt("app.Lighter.customColor", 0x00FF0000));
        colorDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.settings_colorchooserdialog_title)
                .setView(colorPicker)
                .setPositiveButton(R.string.settings_colorchooserdialog_button_positive, this)
                .setNegativeButton(R.string.settings_colorchooserdialog_button_negative, this)
                .create();

        rewardedVideoId = getResources().getString(R.string.mopub_rewardedvideo_phone_id);

        // The rewarded video is preloaded only when something is still locked and ad consent has
        // been given.
        if (hasLockedLighters() && GDPRCheckActivity.hasAdConsent(this)) {
            MoPubRewardedVideos.loadRewardedVideo(rewardedVideoId);
        }
    }

    /**
     * Managed dialogs are created once per id and then reused by showDialog, so the rate message
     * text is built only once.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch (id) {
            case 0:
                LayoutInflater inflater = LayoutInflater.from(this);
                View viewRate  = inflater.inflate(R.layout.rate_layout, null);
                String msg = String.format(getString(R.string.rate_msg), ImageUtils.getStoreName());
                ((TextView) viewRate.findViewById(R.id.msg_text)).setText(msg);
                builder.setTitle(R.string.rate_title);
                builder.setIcon(R.mipmap.ic_launcher_round);
                builder.setView(viewRate);
                builder.setPositiveButton(R.string.rate_ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // Marking the app as rated stops finishOrRate from ever showing the dialog
                        // again; this button opens the market instead of MainActivity.
                        settings.putBoolean("app.rated", true);
                        sponsorManager.openMarket(SelectLighterActivity.this, IconRotator.getPackageName(305), IconRotator.getAlternatePackageName(305));
                    }
                });
                builder.setNegativeButton(R.string.rate_later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        // finishOrRate has just stamped the current time, so this call goes
                        // straight to openMainActivity.
                        finishOrRate();
                    }
                });
                break;
            default:
                return null;
        }
        return builder.create();
    }

    @Override
    protected void onPause() {
        super.onPause();
        MoPub.onPause(this);
    }

    /**
     * Request 301 needs its single grant and 302 needs both; the length checks cover empty results
     * from an interrupted request. Any denial shows the explanation dialog instead of continuing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 301:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    continueWork();
                } else {
                    showPermissionDialog();
                }
                break;
            case 302:
                if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                    continueWork();
                } else {
                    showPermissionDialog();
                }
                break;
        }
    }

    @Override
    public void onResume() {
        // Runs on every resume so the sponsor slots reflect apps installed or removed while away.
        showSponsorAds();
        super.onResume();
        MoPub.onResume(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        MoPub.onStop(this);
    }

    /**
     * The index goes out as "graveID" and comes back under the same key with result 564.
     */
    private void openUnlockScreen(int index) {
        Intent intent = new Intent(this, UnlockLighterActivity.class);
        intent.putExtra("graveID", index);
        startActivityForResult(intent, 564);
    }

    public void selectLighter(int index, boolean withRate) {
        selectedIndex = index;
        allowRatePrompt = withRate;
        switch(selectedIndex) {
            case 14:
                // Reloads the saved color each time so changes from a cancelled earlier opening
                // are dropped.
                colorPicker.setColor(settings.getInt("app.Lighter.customColor", 0x00FF0000));
                colorDialog.show();
                break;
            case 15:
                showPickPhotoDialog();
                break;
            default:
                requestPermissionMode(3);
        }
    }

    /**
     * Resolves the picked content URI to a file path and creates a new DCIM file as the crop
     * target, so the source and save paths passed to CropImage differ.
     */
    private void cropPickedImage(Intent imageReturnedIntent) {
        final String imageFileName = UriPathHelper.getPathFromUri(this, imageReturnedIntent.getData());
        boolean error = true;
        if (imageFileName!=null && imageFileName.length()!=0) {
            File saveFile;
            try {
                saveFile = createImageFile();
                if (!saveFile.createNewFile()) {
                    throw new Exception();
                }
            } catch (Exception ex) {
                Toast.makeText(this, R.string.toast_camera_noexternalstorage, Toast.LENGTH_SHORT).show();
                return;
            }
            if (saveFile!=null) {
                String savePath = saveFile.getAbsolutePath();
                Intent intent = new Intent(this, CropImage.class);
                intent.putExtra("image-path", imageFileName);
                intent.putExtra("image-path-save", savePath);
                intent.putExtra("scale", true);
                intent.putExtra("aspectX", 356);
                intent.putExtra("aspectY", 500);
                intent.putExtra("outputX", 356);
                intent.putExtra("outputY", 500);
                try {
                    startActivityForResult(intent, 21);
                    error = false;
                } catch (Exception e) {
                    DebugLog.log("Error cropping image=" + e.getClass().getName() + ":" + e.getMessage());
                }
            }
        }
        if (error) {
            Toast.makeText(this, R.string.toast_fileerror_image, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Indices 0 and 1 are always unlocked and an ads purchase unlocks every index; otherwise the
     * stored unlock flag for that index decides.
     */
    private boolean isUnlocked(boolean hasAds, int index) {
        return hasAds || settings.isLighterUnlocked(index) || index == 0 || index == 1;
    }

    /**
     * CropImage returns the path as a string, which is parsed as a URI and resolved to a file
     * path; once stored as "app.Lighter.customphotosrc", showPickPhotoDialog offers the last-photo
     * option.
     */
    private void saveCroppedPhoto(Intent imageReturnedIntent) {
        final String path = imageReturnedIntent.getStringExtra("image-path");
        final Uri uri = Uri.parse(path);
        final String pathReal = UriPathHelper.getPathFromUri(this, uri);
        if (pathReal!=null) {
            settings.putString("app.Lighter.customphotosrc", pathReal);
            allowRatePrompt = false;
            requestPermissionMode(3);
        } else {
            Toast.makeText(this, "Unable to crop photo. Please select different one..", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The mode is stored before any request because the permission callback is asynchronous, and
     * continueWork reads it back from settings. Mode 1 asks for storage and camera under request
     * 302; modes 2 and 3 ask for one permission under 301. Below Android M, work continues at
     * once.
     */
    private void requestPermissionMode(int mode) {
        settings.putInt("app.Lighter.actualPermission", mode);
        DebugLog.log("Setting permission mode=" + mode);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            int result1 = 0;
            int result2 = 0;
            String permission1 = null;
            String permission2 = null;
            final int requestNo;
            switch (mode) {
                case 2:
                    permission1 = "android.permission.WRITE_EXTERNAL_STORAGE";
                    requestNo = 301;
                    break;
                case 1:
                    permission1 = "android.permission.WRITE_EXTERNAL_STORAGE";
                    permission2 = "android.permission.CAMERA";
                    requestNo = 302;
                    break;
                case 3:
                    // plain lighter selection still needs the camera permission
                    permission1 = "android.permission.CAMERA";
                    requestNo = 301;
                    break;
                default:
                    permission1 = "";
                    requestNo = 301;
                    break;
            }
            // A null second permission means a single-permission mode; otherwise both are checked
            // and requested together so the result arrives in one callback.
            if (permission2==null) {
                result1 =ContextCompat.checkSelfPermission(this, permission1);
                if (result1 != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{permission1},
                            requestNo);
                } else {
                    continueWork();
                }
            } else {
                result1 = ContextCompat.checkSelfPermission(this, permission1);
                result2 = ContextCompat.checkSelfPermission(this, permission2);
                if (result1 != PackageManager.PERMISSION_GRANTED || result2 != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(this,
                            new String[]{permission1, permission2},
                            requestNo);
                } else {
                    continueWork();
                }
            }
        } else {
            continueWork();
        }
    }
}
