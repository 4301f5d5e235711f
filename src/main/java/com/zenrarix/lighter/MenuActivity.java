/*
 * Runs the main menu: six buttons slide in on the first resume, icons of other apps are shown and
 * shaken at intervals, and the buttons lead to the lighter picker, settings, instructions and
 * social pages. onResume shows instructions on the first run, or else a remove-ads offer requested
 * by an extra on the launching intent. It records the offer time in two stores: LoadingActivity
 * reads one and this class reads the other. A background thread only sleeps and posts shake work
 * to a main-thread handler, and the resumed flag gates that work and the animation listeners.
 */
package com.zenrarix.lighter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.zenrarix.lighter.billing.BillingListener;
import com.zenrarix.lighter.billing.BillingManager;
import com.zenrarix.lighter.icons.ActivityHelper;
import com.zenrarix.lighter.icons.IconRotator;

import java.util.Random;

public class MenuActivity extends Activity implements BillingListener {

	private LinearLayout startButton;

	private LinearLayout settingsButton;

	private LinearLayout infoButton;

	private LinearLayout facebookButton;

	private LinearLayout twitterButton;

	private LinearLayout moreAppsButton;

	private Animation slideInAnimation;
	private Animation slideOutAnimation;

	private PrefsStore prefs;

	ActivityHelper adHelper;
	Resources resources;

	private boolean resumed;

	/**
	 * volatile because the main thread writes it and IconShakeThread reads it.
	 */
	private volatile boolean threadRunning = true;
	IconShakeThread iconThread;
	/**
	 * Created while the activity is constructed on the main thread, so posted runnables run on the
	 * UI thread and may touch views.
	 */
	Handler handler = new Handler();

	/**
	 * Posts one shake every 5 s. onDestroy clears threadRunning and interrupts the thread; the
	 * interrupted sleep's exception is swallowed and the loop check then ends the thread.
	 */
	public class IconShakeThread extends Thread {

		@Override
		public void run() {
			while (threadRunning) {
				try {
					Thread.sleep(5000);
					handler.post(new Runnable() {

						@Override
						public void run() {

							// Skipped while paused. The random pick may land on a hidden or
							// missing icon, in which case that tick shakes nothing.
							if (resumed) {
								int index = new Random()
										.nextInt(otherAppIds.length);

								View icon = findViewById(otherAppIds[index]);
								if (icon != null
										&& icon.getVisibility() == View.VISIBLE) {
									icon.startAnimation(AnimationUtils
											.loadAnimation(MenuActivity.this,
													R.anim.icon_shake));
								}
							}
						}
					});

				} catch (Exception ex) {

				}
			}
		}
	}

	private final int[] otherAppIds = new int[] { R.id.otherapps_1,
		R.id.otherapps_2, R.id.otherapps_3, R.id.otherapps_4 };

	boolean animating = false;

	public void lightItUP(View view) {
		Intent intent = new Intent(this, SelectLighterActivity.class);

		startActivity(intent);
		overridePendingTransition(android.R.anim.slide_in_left,
				android.R.anim.slide_out_right);
	}

	public void onButtonFacebook(View v) {

		String link = resources.getString(R.string.facebook_www);
		try {
			// Tries the helper's Facebook intent first, then the web page; if neither can be
			// handled, the tap does nothing.
			Intent intent = ActivityHelper.createFacebookIntent(
					getPackageManager(), link,
					resources.getString(R.string.facebook_pageID));
			startActivity(intent);
		} catch (ActivityNotFoundException ex) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException ignored) {
			}
		}

	}

	public void onButtonInstructions(View v) {
		showInstructions();
	}

	public void onButtonMoreApps(View v) {
		adHelper.openDeveloperPage(this, "Sample Studio");
	}

	public void onButtonSettings(View v) {
		startActivity(new Intent(this, SettingsActivity.class));
	}

	public void onButtonTwitter(View v) {
		ActivityHelper.openTwitter(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		resources = getResources();

		this.setContentView(R.layout.mainview_main_menu);

		BillingManager bm = BillingManager.getInstance(this);
		// Purchase state is read directly through BillingManager.hasAdsPurchased in onResume, and
		// every listener callback below is empty.
		bm.setListener(this);
		bm.connect();

		adHelper = ActivityHelper.getInstance(this);

		prefs = PrefsStore.getInstance(this);
		startButton = findViewById(R.id.button_start);
		settingsButton = findViewById(R.id.button_settings);
		infoButton = findViewById(R.id.button_info);
		facebookButton = findViewById(R.id.button_facebook);
		twitterButton = findViewById(R.id.button_twitter);
		moreAppsButton = findViewById(R.id.button_moreapps);

		// Both animations wait 500 ms and run for 700 ms. Their start listeners make the animated
		// buttons visible, but only while resumed.
		slideInAnimation = AnimationUtils.loadAnimation(this, R.anim.slidein);
		slideInAnimation.setStartOffset(500);
		slideInAnimation.setDuration(700);
		slideInAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				if (resumed) {
					DebugLog.log("animation started. visable");
					startButton.setVisibility(View.VISIBLE);
					infoButton.setVisibility(View.VISIBLE);
					twitterButton.setVisibility(View.VISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation animation) {

			}

			@Override
			public void onAnimationEnd(Animation animation) {
				DebugLog.log("animation ended");
			}
		});

		slideOutAnimation = AnimationUtils
				.loadAnimation(this, R.anim.slideout);
		slideOutAnimation.setStartOffset(500);
		slideOutAnimation.setDuration(700);
		slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationEnd(Animation animation) {
				DebugLog.log("animation ended");
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationStart(Animation animation) {
				if (resumed) {
					DebugLog.log("animation started. visable");
					settingsButton.setVisibility(View.VISIBLE);
					facebookButton.setVisibility(View.VISIBLE);
					moreAppsButton.setVisibility(View.VISIBLE);
				}
			}
		});

		// Runs on every onCreate, but the stored flag makes it act once.
		migrateUpdatePrefs();

		// The buttons start hidden; playEntranceAnimation reveals them through the animation
		// listeners.
		startButton.setVisibility(View.INVISIBLE);
		settingsButton.setVisibility(View.INVISIBLE);
		infoButton.setVisibility(View.INVISIBLE);
		facebookButton.setVisibility(View.INVISIBLE);
		twitterButton.setVisibility(View.INVISIBLE);
		moreAppsButton.setVisibility(View.INVISIBLE);

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		switch (id) {

		// Only id 1 builds a dialog; any other id returns null.
		case 1: // remove ads offer

			String prize = BillingManager.readStoredPrize(this);

			builder.setTitle(R.string.removeads_title);
			builder.setIcon(R.mipmap.ic_launcher);
			builder.setMessage(buildRemoveAdsMessage(prize));

			builder.setPositiveButton(R.string.removeads_possitive,
					new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					Intent intent = new Intent(MenuActivity.this,
							SettingsActivity.class);
					// Passes the same extra on to SettingsActivity.
					intent.putExtra("just4funmobile.removeadsdialog", true);
					MenuActivity.this.startActivity(intent);

				}
			});
			builder.setNegativeButton(R.string.removeads_negative, null);

			dialog = builder.create();
			break;
		}
		return dialog;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Uses the same API condition as the thread start in onResume, so the thread is stopped
		// wherever it could have been started.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			threadRunning = false;
			if (iconThread != null) {
				iconThread.interrupt();
				iconThread = null;
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}

	@Override
	public void onResume() {
		super.onResume();
		resumed = true;

		IconRotator.initialize(this, otherAppIds);
		IconRotator.showIcons(this);

		Bundle extras = getIntent().getExtras();

		// On the first run the instructions replace the offer, and clearing the flag makes this
		// happen only once.
		if (prefs.getBoolean("app.Lighter.firstTimeRun", true)) {
			prefs.putBoolean("app.Lighter.firstTimeRun", false);
			showInstructions();
		} else if (System.currentTimeMillis()
				- lastRemoveAdsTime(this) > DateUtils.HOUR_IN_MILLIS
				&&
				extras != null
				&& !BillingManager.hasAdsPurchased(this)
				&& extras.containsKey("just4funmobile.removeadsdialog")
				&& !BillingManager.hasAdsPurchased(this)) {
			// Removes the extra from this activity's intent so later resumes of the same instance
			// do not repeat the offer; the one-hour check adds a further limit.
			getIntent().removeExtra("just4funmobile.removeadsdialog");
			// Two timestamps are kept. The PrefsStore value feeds LoadingActivity's one-day check,
			// and saveRemoveAdsTime feeds the one-hour check above.
			prefs.putLong("app.Lighter.lastTimeRemoveAdsDialog",
					System.currentTimeMillis());
			saveRemoveAdsTime(this);
			showDialog(1);
		}
		// Plays only once per instance because animating is never reset.
		playEntranceAnimation();

		// Starts a thread only when none exists; onDestroy sets iconThread to null after stopping
		// it.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH && iconThread == null) {
			threadRunning = true;
			iconThread = new IconShakeThread();
			iconThread.start();
		}
	}

	/**
	 * Paired with lastRemoveAdsTime: same preferences file and key.
	 */
	public static final void saveRemoveAdsTime(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(
				"just4funmobile.lighter.shared", Context.MODE_PRIVATE).edit();
		editor.putLong("just4funmobile.lighter.lastTimeAdsRemove",
				System.currentTimeMillis());
		editor.commit();
	}

	private void migrateUpdatePrefs() {
		// A one-time migration: an unlock of lighter 13 is moved to lighter 14, and update_check
		// keeps it from running again.
		if (!prefs.getBoolean("update_check", false)) {
			if (prefs.isLighterUnlocked(13)) {
				prefs.setLighterUnlocked(14, true);
				prefs.setLighterUnlocked(13, false);
			}
			prefs.putBoolean("update_check", true);
		}
	}

	private void showInstructions() {
		// The video button opens a web page; if no app can handle it, a toast shows the address
		// instead.
		new AlertDialog.Builder(this)
		.setMessage(R.string.instructions_msg)
		.setTitle(R.string.instructions)
		.setIcon(R.mipmap.ic_launcher_round)
		.setNegativeButton(R.string.video,
				new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("https://www.youtube.com/watch?v=14cq7NQnM54")));
				} catch (ActivityNotFoundException ex) {
					Toast.makeText(
							MenuActivity.this,
							"Please open https://www.youtube.com/watch?v=14cq7NQnM54 to watch video",
							Toast.LENGTH_LONG).show();
				}
			}
		})
		.setPositiveButton(R.string.ok, null).create()
		.show();
	}

	private void playEntranceAnimation() {
		// Hides every button and restarts both slide animations on their three buttons each.
		if (!animating) {
			startButton.setVisibility(View.INVISIBLE);
			settingsButton.setVisibility(View.INVISIBLE);
			infoButton.setVisibility(View.INVISIBLE);
			facebookButton.setVisibility(View.INVISIBLE);
			twitterButton.setVisibility(View.INVISIBLE);
			moreAppsButton.setVisibility(View.INVISIBLE);

			startButton.startAnimation(slideInAnimation);
			infoButton.startAnimation(slideInAnimation);
			twitterButton.startAnimation(slideInAnimation);

			settingsButton.startAnimation(slideOutAnimation);
			facebookButton.startAnimation(slideOutAnimation);
			moreAppsButton.startAnimation(slideOutAnimation);

			animating = true;
		}
	}

	private String buildRemoveAdsMessage(String prize) {
		// A null prize gives the message without a price; otherwise the prize is substituted into
		// the format string.
		return prize == null ? resources
				.getString(R.string.removeads_msg_without_prize) : String
				.format(resources.getString(R.string.removeads_msg_with_prize),
						prize);
	}

	public static final long lastRemoveAdsTime(Context context) {
		// Returns 0 when nothing has been saved, so the elapsed time always exceeds an hour in
		// that case.
		return context.getSharedPreferences("just4funmobile.lighter.shared",
				Context.MODE_PRIVATE).getLong(
				"just4funmobile.lighter.lastTimeAdsRemove", 0L);
	}

	@Override
	public void onPrizeUpdated(String prize, long micros) {
	}

	@Override
	public void onPurchaseSucceeded() {
	}

	@Override
	public void onPurchaseFailed() {
	}

	@Override
	public void onSetupFailed() {
	}

	@Override
	public void onNoPurchases() {
	}

	@Override
	public void onConnected() {
	}

	@Override
	public void onAdsOwned() {
	}

}
