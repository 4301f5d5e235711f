/*
 * Shows a loading screen with cycling text and a tip while an interstitial ad loads, then shows
 * that interstitial or a bundled backup ad, and finally launches the menu. onCreate chooses
 * between the interstitial path and the backup-only path. The interstitial listener callbacks and
 * three timers (maximum time, readiness recheck, backup) all lead to showBackupAd or
 * showInterstitial, gated by the minimum display time and by the resumed flag. Timer tasks run off
 * the UI thread and post their work back to it. The flags backupShown, firstPause and pausedOnce
 * keep a late interstitial from replacing a visible backup ad, and send a user who leaves mid-load
 * straight to the menu on return.
 */
package com.zenrarix.lighter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenrarix.lighter.billing.BillingManager;
import com.zenrarix.lighter.gdpr.GDPRCheckActivity;
import com.zenrarix.lighter.houseads.HouseAds_InterstitialActivity;
import com.zenrarix.lighter.icons.ActivityHelper;
import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends Activity implements MoPubInterstitial.InterstitialAdListener {

	/**
	 * Parallel arrays indexed by backupAdIndex: both entries of the chosen slot are passed
	 * together to openBackupAd.
	 */
	String[] backupAdPackages;
	String[] backupAdPackagesSamsung;

	String[] loadingTexts;

	String[] tips;

	/**
	 * Read from integer resources in onCreate. minDisplayTimeMs is the shortest time the screen
	 * stays before any ad appears, and maxDisplayTimeMs is when MaxTimeTask forces the backup ad.
	 */
	int dotsChangeTimeMs;
	int maxDisplayTimeMs;
	int minDisplayTimeMs;

	private TextView loadingTextView;
	private TextView tipView;

	private View backupView;

	private Resources resources;

	/**
	 * Set when the interstitial is skipped (old API, no network, consent status 1, excluded) or
	 * when its API 17 load throws; only the backup timer then runs.
	 */
	private boolean showBackupFlag;

	private int backupAdIndex;
	/**
	 * Follows onResume/onPause; the timer tasks and the ad callbacks show nothing while it is
	 * false.
	 */
	private boolean resumed;

	/**
	 * Set by a pause that happens before any ad was shown; the next onResume then opens the menu
	 * instead of waiting for ads.
	 */
	private boolean pausedOnce;

	/**
	 * Set only on the interstitial path; the load and failure callbacks measure the minimum
	 * display time from it.
	 */
	private long startTimeMs;

	Timer textTimer;
	Timer maxTimeTimer;
	Timer readyTimer;
	Timer backupTimer;

	/**
	 * Once true, showBackupAd returns at once, onInterstitialLoaded ignores a late interstitial,
	 * and Back leads to the menu.
	 */
	boolean backupShown;
	boolean firstPause = true;

	private ActivityHelper adHelper;
	boolean isTablet = false;

	private MoPubInterstitial interstitial;
	PrefsStore prefs;

	/**
	 * True when the interstitial was created before the SDK finished initializing; mopubReady then
	 * performs the deferred load.
	 */
	boolean pendingLoad = false;

	/**
	 * Cached left, top, width and height of the backup image view; the MIN_VALUE entries mean
	 * nothing has been measured, so the first real size always triggers positioning.
	 */
	private int[] backupBounds = new int[] { Integer.MIN_VALUE,
			Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE };

	@Override
	public void onBackPressed() {
		// super is not called, so Back does nothing while loading and only opens the menu once the
		// backup ad is visible.
		if (backupShown) {
			openMenu();
		}
	}

	public void onClickBackUpAd(View v) {
		// Relies on showBackupAd having chosen backupAdIndex first.
		adHelper.openBackupAd(this, backupAdPackages[backupAdIndex],
				backupAdPackagesSamsung[backupAdIndex]);
	}

	public void onClickExitBackUpAd(View v) {
		openMenu();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		prefs = PrefsStore.getInstance(this);
		// Users who bought ad removal go straight to the menu; returning here keeps the SDK and ad
		// setup from running.
		if (BillingManager.hasAdsPurchased(this)) {
			openMenu();
			finish();
			return;
		}
		MoPub.onCreate(this);
		this.setContentView(R.layout.activity_loading);
		// Must run before the code below that may set pendingLoad, because initMoPub resets it to
		// false.
		initMoPub();

		resources = getResources();

		adHelper = ActivityHelper.getInstance(this);

		// A smallest width of 600 dp or more selects the tablet ad unit id.
		isTablet = ActivityHelper.getSmallestWidthDp(this) >= 600;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN
				|| !ActivityHelper.isNetworkAvailable(this)
				|| GDPRCheckActivity.getConsentStatus(this) == 1
				|| AdExclusionChecker.isExcluded()) {
			showBackupFlag = true;
		}
		if (!showBackupFlag) {
			interstitial = new MoPubInterstitial(LoadingActivity.this,
					resources.getString(isTablet ? R.string.mopub_interstitial_tablet_id
							: R.string.mopub_interstitial_phone_id));
			interstitial.setInterstitialAdListener(this);

			// On API 17 a failing load falls back to the backup ad.
			if (Build.VERSION.SDK_INT == Build.VERSION_CODES.JELLY_BEAN_MR1) {
				if (MoPub.isSdkInitialized()) {
					try {
						interstitial.load();
					} catch (Throwable t) {
						showBackupFlag = true;
					}
				} else {
					// The SDK is still initializing, so mopubReady loads the ad once
					// initialization finishes.
					pendingLoad = true;
				}
			} else {
				if (MoPub.isSdkInitialized()) {
					interstitial.load();
				} else {
					pendingLoad = true;
				}
			}
		}

		backupView = findViewById(R.id.view_backUp);

		loadingTexts = resources.getStringArray(R.array.loading_txt);
		tips = resources.getStringArray(R.array.loading_tips);
		backupAdPackages = resources
				.getStringArray(R.array.loading_backupad_packages);
		backupAdPackagesSamsung = resources
				.getStringArray(R.array.loading_backupad_packages_samsung);

		dotsChangeTimeMs = resources
				.getInteger(R.integer.loadingScreen_DotsChangeTimeInMs);
		maxDisplayTimeMs = resources
				.getInteger(R.integer.loadingScreen_MaxTimeToDiplayLoading);
		minDisplayTimeMs = resources
				.getInteger(R.integer.loadingScreen_MinTimeToDiplayLoading);

		loadingTextView = findViewById(R.id.txt_loading);

		tipView = findViewById(R.id.txt_tip);
		// nextTipIndex advances a persisted counter, so each launch shows the next tip.
		tipView.setText(tips[nextTipIndex(this, tips.length)]);

		// The backup path waits the full minimum time. The interstitial path instead arms the
		// maximum-time fallback and starts the clock that the load callbacks compare against.
		if (showBackupFlag) {
			scheduleBackupAd(minDisplayTimeMs);
		} else {
			maxTimeTimer = new Timer();
			maxTimeTimer.schedule(new MaxTimeTask(), maxDisplayTimeMs);

			startTimeMs = System.currentTimeMillis();
		}

		firstPause = true;
	}

	@Override
	protected void onDestroy() {
		// Cancels every pending timer so no task posts UI work after the activity is destroyed.
		if (maxTimeTimer != null) {
			maxTimeTimer.cancel();
		}

		if (backupTimer != null) {
			backupTimer.cancel();
		}

		if (readyTimer != null) {
			readyTimer.cancel();
		}

		if (interstitial != null) {
			interstitial.destroy();
		}

		super.onDestroy();
	}

	@Override
	public void onInterstitialClicked(MoPubInterstitial interstitial) {
	}

	@Override
	public void onInterstitialDismissed(MoPubInterstitial interstitial) {
		// Closing the interstitial is the normal way out of this screen.
		openMenu();
	}

	@Override
	public void onInterstitialFailed(MoPubInterstitial interstitial,
			MoPubErrorCode errorCode) {
		// stop tracking max time timer, because the
		// loading was stopped by the failure of load
		if (maxTimeTimer != null) {
			maxTimeTimer.cancel();
		}

		// Example: with a minimum of 3000 ms, a failure 1200 ms after start schedules the backup
		// in 1800 ms. A failure at 4000 ms shows it now if resumed; otherwise nothing happens
		// here.
		long now = System.currentTimeMillis();
		if (now - startTimeMs < minDisplayTimeMs) {
			scheduleBackupAd(minDisplayTimeMs - (now - startTimeMs));
		} else if (resumed) {
			showBackupAd();
		}
	}

	@Override
	public void onInterstitialLoaded(MoPubInterstitial interstitial) {
		// Once the backup ad is visible, a late load is ignored.
		if (!backupShown) {
			if (this.interstitial.isReady()) {

				if (maxTimeTimer != null) {
					maxTimeTimer.cancel();
				}

				long now = System.currentTimeMillis();
				// Uses the same minimum-time gate as failures. ReadyCheckTask checks readiness
				// again when it fires and falls back to the backup ad if the interstitial is not
				// ready.
				if (now - startTimeMs < minDisplayTimeMs) {
					readyTimer = new Timer();
					readyTimer.schedule(new ReadyCheckTask(),
							minDisplayTimeMs - (now - startTimeMs));
				} else if (resumed) {
					showInterstitial();
				}
			} else {
				// Not ready after loading: fall back to the backup ad.
				onInterstitialFailed(interstitial, MoPubErrorCode.UNSPECIFIED);
			}
		}
	}

	@Override
	public void onInterstitialShown(MoPubInterstitial interstitial) {
	}

	@Override
	protected void onPause() {
		resumed = false;

		// showBackupAd and showInterstitial clear firstPause before the screen is covered, so only
		// a pause with no ad yet shown counts as leaving.
		if (firstPause) {
			pausedOnce = true;
			firstPause = false;
		}

		super.onPause();
		MoPub.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MoPub.onResume(this);
		resumed = true;

		// Returning after leaving the screen mid-load goes straight to the menu.
		if (pausedOnce) {
			openMenu();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

		// A cancelled Timer cannot be reused, so each onStart creates a new one. The text first
		// changes after one interval and then every dotsChangeTimeMs.
		textTimer = new Timer();
		textTimer.schedule(new TipRotatorTask(), dotsChangeTimeMs,
				dotsChangeTimeMs);
	}

	@Override
	protected void onStop() {
		if (textTimer != null) {
			textTimer.cancel();
		}

		super.onStop();
		MoPub.onStop(this);
	}

	/**
	 * Keeps a single backup timer by cancelling any earlier one before scheduling.
	 */
	private void scheduleBackupAd(long timeToRunMs) {
		if (backupTimer != null) {
			backupTimer.cancel();
		}
		backupTimer = new Timer();
		backupTimer.schedule(new BackupAdTask(), timeToRunMs);
	}

	/**
	 * Runs on the Timer thread. If the activity is not resumed when it fires, the backup is not
	 * shown for this firing and nothing reschedules it.
	 */
	class BackupAdTask extends TimerTask {

		@Override
		public void run() {

			if (resumed) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showBackupAd();
					}
				});
			}
		}
	}

	/**
	 * Starts SDK initialization only when it has not already happened, using the phone ad unit id,
	 * with mopubReady as the completion callback.
	 */
	private void initMoPub() {
		pendingLoad = false;
		if (!MoPub.isSdkInitialized()) {
			MoPub.initializeSdk(this, new SdkConfiguration.Builder(
					getString(R.string.mopub_interstitial_phone_id)).build(),
					mopubReady);
		}
	}

	SdkInitializationListener mopubReady = new SdkInitializationListener() {

		@Override
		public void onInitializationFinished() {
			if (pendingLoad) {
				pendingLoad = false;
				interstitial.load();
			}
		}
	};

	class ReadyCheckTask extends TimerTask {

		@Override
		public void run() {

			if (resumed) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						// check once again
						if (interstitial != null && interstitial.isReady()) {
							showInterstitial();
						} else {
							showBackupAd();
						}
					}
				});
			}
		}
	}

	/**
	 * Fires maxDisplayTimeMs after onCreate unless a load or failure callback cancelled it;
	 * showBackupAd still prefers an interstitial that is ready by then.
	 */
	class MaxTimeTask extends TimerTask {

		@Override
		public void run() {
			if (resumed) {
				runOnUiThread(new Runnable() {

					@Override
					public void run() {
						showBackupAd();
					}
				});
			}
		}
	}

	/***
	 * Show backup ad, or if interstitial is ready, show that instead.
	 */
	private void showBackupAd() {
		// If backup already shown, we don't need to do anything.
		if (backupShown) {
			return;
		}

		// interstitial is null on the backup-only path.
		if ((interstitial == null || !interstitial.isReady())) {
			backupShown = true;

			SharedPreferences prefs = this.getPreferences(MODE_PRIVATE);
			backupAdIndex = prefs.getInt("loading.backupadindex", 0);

			// Skips slots whose package is already installed, wrapping past the end, for at most
			// length−1 steps. Example with 3 slots, stored 1, slots 1 and 2 installed: 1→2, 2→0,
			// then i reaches 0 and slot 0 is shown. If every package is installed, it stops on an
			// installed one.
			for (int i = backupAdPackages.length - 1; ActivityHelper.isPackageInstalled(
							backupAdPackages[backupAdIndex], this) && i > 0; i--) {
				backupAdIndex++;
				if (backupAdIndex > backupAdPackages.length - 1) {
					backupAdIndex = 0;
				}
			}

			ImageView iv = backupView
					.findViewById(R.id.iv_backup_ad);
			// The drawable is found by name (the prefix resource plus the index), so the drawables
			// must be numbered to match the package arrays.
			int adid = resources.getIdentifier(
					resources.getString(R.string.loadingScreen_backupad_res_prefix)
					+ backupAdIndex, "drawable", getPackageName());
			iv.setImageResource(adid);
			positionCloseButton(iv,
					findViewById(R.id.image_closebutton),
					ActivityHelper.getDrawableBounds(this, adid));

			SharedPreferences.Editor editor = prefs.edit();
			// Stores the slot after the one shown, wrapping to 0, so the next launch starts there.
			// Example: with 3 slots, showing slot 2 stores 0.
			editor.putInt("loading.backupadindex",
					backupAdIndex + 1 > backupAdPackages.length - 1 ? 0 : backupAdIndex + 1);
			editor.commit();

			backupView.setVisibility(View.VISIBLE);
		} else {
			showInterstitial();
		}
		firstPause = false;
	}

	private void showInterstitial() {
		interstitial.show();
		firstPause = false;
	}

	private void openMenu() {
		Intent intent = new Intent(this, MenuActivity.class);
		// NEW_TASK together with CLEAR_TASK replaces the whole task with the menu, which also
		// removes this screen.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK
				| Intent.FLAG_ACTIVITY_NO_ANIMATION);

		// Asks the menu to offer ad removal, but only after the first run and when more than a day
		// has passed since the dialog time in PrefsStore (0 if unset).
		if (!prefs.getBoolean("app.Lighter.firstTimeRun", true)
				& System.currentTimeMillis() -
				prefs.getLong("app.Lighter.lastTimeRemoveAdsDialog", 0L) >
				DateUtils.DAY_IN_MILLIS) {
			intent.putExtra("just4funmobile.removeadsdialog", true);
		}

		this.startActivity(intent);
	}

	/**
	 * Places the close button at the slot's fractional position
	 * (closeButtonPositions[backupAdIndex]) inside the area the image occupies, computed as if the
	 * image were scaled uniformly to fit its view and centered.
	 */
	private void positionCloseButton(final ImageView ivBackUpAd,
			final ImageView closeButton, final Rect drawableBounds) {

		int left = ivBackUpAd.getLeft();
		int top = ivBackUpAd.getTop();
		int w = backupBounds[2];
		int h = backupBounds[3];

		// The size is taken from the view only when a bitmap is set; otherwise the cached size is
		// kept and the check below skips positioning.
		if (ivBackUpAd.getDrawable() != null
				&& ((BitmapDrawable) ivBackUpAd.getDrawable()).getBitmap() != null) {
			w = ivBackUpAd.getWidth();
			h = ivBackUpAd.getHeight();
		}
		if (backupBounds[2] != w || backupBounds[3] != h) {

			backupBounds[0] = left;
			backupBounds[1] = top;
			backupBounds[2] = w;
			backupBounds[3] = h;

			float k = (float) backupBounds[2]
					/ drawableBounds.width();

			float scaledWidth = w;
			float scaledHeight = h;
			float leftMargin = 0;
			float topMargin = 0;
			float k2 = (float) backupBounds[3] / drawableBounds.height();

			// Example: a 1000×2000 view with a 500×500 drawable gives k=2 and k2=4, so the image
			// spans the width, scaledHeight=1000 and topMargin=500. Equal ratios leave both
			// margins at 0.
			if (k < k2) {
				scaledHeight = k * drawableBounds.height();
				topMargin = (backupBounds[3] - scaledHeight) / 2;
			} else if (k > k2) {
				scaledWidth = k2 * drawableBounds.width();
				leftMargin = (backupBounds[2] - scaledWidth) / 2;
			}
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) closeButton
					.getLayoutParams();

			// Turns the fraction into pixels within the scaled image, adds the view position and
			// letterbox margin, then subtracts half the button size so the button is centered on
			// that point.
			params.leftMargin = (int) leftMargin
					+ backupBounds[0]
					+ (int) (HouseAds_InterstitialActivity.closeButtonPositions[backupAdIndex][0] * scaledWidth)
					- (params.width / 2);
			params.topMargin = (int) topMargin
					+ backupBounds[1]
					+ (int) (HouseAds_InterstitialActivity.closeButtonPositions[backupAdIndex][1] * scaledHeight)
					- (params.height / 2);
			// Clamps the button to lie fully inside its parent.
			if (params.leftMargin + params.width > ((View) closeButton.getParent()).getWidth()) {
				params.leftMargin = ((View) closeButton.getParent()).getWidth() - params.width;
			}
			if (params.leftMargin < 0) {
				params.leftMargin = 0;
			}
			if (params.topMargin
					+ params.height > ((View) closeButton.getParent()).getHeight()) {
				params.topMargin = ((View) closeButton.getParent()).getHeight()
						- params.height;
			}
			if (params.topMargin < 0) {
				params.topMargin = 0;
			}
			closeButton.setLayoutParams(params);
		}

	}

	/**
	 * Cycles loadingTexts, not tips. index starts at −1, so the first tick shows entry 0, and
	 * after the last entry it wraps to 0. index is changed only on the UI thread.
	 */
	class TipRotatorTask extends TimerTask {

		private int index = -1;

		@Override
		public void run() {
			runOnUiThread(new Runnable() {

				@Override
				public void run() {
					++index;
					if (index > loadingTexts.length - 1) {
						index = 0;
					}
					loadingTextView
							.setText(loadingTexts[index]);
				}
			});

		}
	}

	/**
	 * Returns the stored counter and saves the next value, wrapping to 0. Example: with 4 tips and
	 * a stored 3, it returns 3 and stores 0. The first call ever returns 0.
	 */
	public static final int nextTipIndex(Context ctx, int tipsArrayLength) {
		SharedPreferences prefs = ctx.getSharedPreferences(
				"virtualbeer.shared.name", Context.MODE_PRIVATE);

		int lastIndex = prefs.getInt("virtualbeer.tip.counter", 0);
		int newIndex = lastIndex + 1;
		if (newIndex > tipsArrayLength - 1) {
			newIndex = 0;
		}

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("virtualbeer.tip.counter", newIndex);
		editor.commit();
		return lastIndex;

	}
}
