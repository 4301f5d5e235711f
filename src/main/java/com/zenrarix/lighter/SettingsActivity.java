/*
 * Settings screen that loads checkbox and slider state from PrefsStore and writes the checkboxes
 * back when the user leaves with Back or Done. The voice sensitivity is written as soon as the
 * slider moves. Turning on blow input requests microphone permission. The screen also drives a
 * remove-ads purchase through BillingManager and a consent reset through GDPRCheckActivity.
 * Billing callbacks that arrive while the activity is not resumed are recorded in static pending
 * flags and applied in onResume.
 */
package com.zenrarix.lighter;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.SeekBar;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenrarix.lighter.billing.BillingListener;
import com.zenrarix.lighter.billing.BillingManager;
import com.zenrarix.lighter.gdpr.GDPRCheckActivity;
import com.zenrarix.lighter.icons.IconRotator;

public class SettingsActivity extends Activity implements BillingListener {

	private CheckBox soundCheckBox, blowCheckBox, backlightCheckBox, concertCheckBox;
	private PrefsStore settings;
	
	private SeekBar voiceSeekBar;
	
	Button removeAdsButton;
	private Button consentButton;
	private BillingManager billing;
	
	/**
	 * These flags are static, so a callback recorded by one instance is applied by whichever
	 * instance next reaches onResume.
	 */
	static boolean pendingHideRemoveAds = false;
	static boolean pendingHideConsent = false;
	static boolean pendingPrizeUpdate = false;
	
	/**
	 * Returns false only when RECORD_AUDIO is already granted on API 23+. Otherwise it starts a
	 * request with code 325 and returns true. Below API 23 it returns true without making a
	 * request.
	 */
	private boolean requestAudioPermission() {
	    if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
	        //check api version for dynamic permission
	        if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
	                == PackageManager.PERMISSION_GRANTED) {
	 
	            return false; //return false to indicate the permission is already granted
	        } else {
	        	ActivityCompat.requestPermissions(this,
	                    new String[]{Manifest.permission.RECORD_AUDIO},
	                    325);
	        }
	    }
	 
	    return true;
	}
	
	private void saveSettings() {
		// The preference stores mute, so the sound checkbox is inverted both here and when it is
		// loaded in onCreate.
		settings.putBoolean("app.soundMute", !soundCheckBox.isChecked());
		settings.putBoolean("app.blowEnable", blowCheckBox.isChecked());
		settings.putBoolean("app.backLight", backlightCheckBox.isChecked());
		settings.putBoolean("app.Lighter.conertMode", concertCheckBox.isChecked());
	}
	
	private void updateConcertMode() {
        // Concert mode hides the blow checkbox, its label and the sensitivity slider, and shows
        // the concert-mode note; the checkbox values themselves stay as they are.
        if(concertCheckBox.isChecked()) {
        	blowCheckBox.setVisibility(View.GONE);
			findViewById(R.id.textView1).setVisibility(View.GONE);
        	
        	voiceSeekBar.setVisibility(View.GONE);
        	findViewById(R.id.concertMode_txt).setVisibility(View.VISIBLE);
        }else{
        	blowCheckBox.setVisibility(View.VISIBLE);
			findViewById(R.id.textView1).setVisibility(View.VISIBLE);

        	voiceSeekBar.setVisibility(View.VISIBLE);
        	findViewById(R.id.concertMode_txt).setVisibility(View.GONE);
        }
	}
	
	AlertDialog permissionDialog;
	/**
	 * True between onResume and onPause; billing callbacks check it to choose between updating
	 * views now and deferring to onResume.
	 */
	boolean resumed;
	
	public void showPermissionDialog() {
		// The dialog is built once and reused, and it is not shown again while already on screen.
		if(permissionDialog==null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.permission_title);
			builder.setIcon(android.R.drawable.ic_dialog_alert);
			builder.setMessage(R.string.permission_msg2);
			builder.setPositiveButton(R.string.permission_again, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int which) {
					requestAudioPermission();
				}
			});
			builder.setNegativeButton(R.string.permission_cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface di, int which) {
					// Only the on-screen state changes here; it is persisted when saveSettings
					// runs.
					blowCheckBox.setChecked(false);
					voiceSeekBar.setEnabled(false);
				}
			});
			permissionDialog = builder.create();
		}
		if(!permissionDialog.isShowing()) {
			permissionDialog.show();
		}
	}
	
	@Override
	public void onBackPressed() {
		// Saves before leaving, as onButtonDone does, so both ways out keep the checkbox choices.
		saveSettings();
		super.onBackPressed();
	}

	@Override
	public void onConnected() {
		
	}
	
	public void onButtonDone(View v) {
		saveSettings();
		finish();
	}
	
	public void onClickRemoveAds(View v) {
		if(billing!=null && billing.isConnected()) {
			billing.startPurchase("com.zenrarix.lighter.purchase.removeads");
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.commonview_settings);

		soundCheckBox = findViewById(R.id.soundenabled_checkBox);
		blowCheckBox = findViewById(R.id.blowEnable_checkbox);
		backlightCheckBox = findViewById(R.id.backlight_checkBox);
		concertCheckBox = findViewById(R.id.conertMode_checkBox);
		
		settings = PrefsStore.getInstance(this);
		
		soundCheckBox.setChecked(!settings.getBoolean("app.soundMute", false));
		blowCheckBox.setChecked(settings.getBoolean("app.blowEnable", false));
		backlightCheckBox.setChecked(settings.getBoolean("app.backLight", true));
		concertCheckBox.setChecked(settings.getBoolean("app.Lighter.conertMode", false));
		
		voiceSeekBar = findViewById(R.id.seekBar1);
		// Progress runs 0..20000, with 1000 as the default when nothing is stored.
		voiceSeekBar.setMax(20000);
		voiceSeekBar.setProgress(settings.getInt("app.voiceSensitive", 1000));
		voiceSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Saved on every change, including programmatic ones, not only when the thumb is
				// released.
				settings.putInt("app.voiceSensitive", progress);
			}
		});
		
		blowCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				boolean enabled = ((CheckBox)v).isChecked();
				voiceSeekBar.setEnabled(enabled);
				if (enabled) {
					// The slider is enabled at once; if permission is then denied, the dialog's
					// cancel button disables it again.
					requestAudioPermission();
				}
            }
        });
		concertCheckBox.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				updateConcertMode();
            }
        });
		if(!settings.getBoolean("app.blowEnable", false)) {
			voiceSeekBar.setEnabled(false);
		}
		
		// billing
		consentButton = findViewById(R.id.button_consent);
		removeAdsButton = findViewById(R.id.button_removeAds);
		billing = BillingManager.getInstance(this);
		billing.setListener(this);
		billing.connect();
		if(billing!=null) {
			// A known price is routed through onPrizeUpdated. Because resumed is still false
			// during onCreate, this only sets pendingPrizeUpdate, and the button text changes in
			// onResume.
			String prize = billing.getPrize();
			if(prize!=null) {
				onPrizeUpdated(prize, 0);
			}
		}
		if(BillingManager.hasAdsPurchased(this)) {
			removeAdsButton.setVisibility(View.GONE);
		}
		
		// The consent button is shown only when consent rules apply and ads have not been bought;
		// otherwise it keeps the visibility given by the layout.
		if (GDPRCheckActivity.isConsentApplicable(this)) {
			if (!BillingManager.hasAdsPurchased(this)) {
				consentButton.setVisibility(View.VISIBLE);
				consentButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Clears the stored consent, finishes, and starts the app's launch
						// activity with FLAG_ACTIVITY_CLEAR_TOP.
						GDPRCheckActivity.resetConsent(SettingsActivity.this);
						Intent restartIntent = getBaseContext().getPackageManager()
								.getLaunchIntentForPackage(getBaseContext().getPackageName());
						restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

						finish();
						startActivity(restartIntent);
					}
				});
			}
		}

		Bundle extras = getIntent().getExtras();
		if(extras!=null) {
			// The extra is removed from the Intent before the purchase flow starts.
			// onClickRemoveAds ignores its View argument, so null is passed.
			if(extras.containsKey("just4funmobile.removeadsdialog")) {
				getIntent().removeExtra("just4funmobile.removeadsdialog");
				onClickRemoveAds(null);
			}
		}
		// Applies concert-mode visibility for the value just loaded into the checkbox.
		updateConcertMode();
	}

	@Override
	protected void onPause() {
		super.onPause();
		resumed = false;
	}
	
	@Override  
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
	    boolean permGranted = true;
		switch (requestCode) {
	        case 325: {
	        	// If request is cancelled, the result arrays are empty.
	            for(int i=0; i<grantResults.length; i++) {
	    			if(grantResults[i]==PackageManager.PERMISSION_DENIED) {
	    				permGranted = false;
	    				break;
	    			}
	            }
	        }
	    }
		
		if (!permGranted) {
	        showPermissionDialog();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		resumed = true;
		// The icon rotator is set up again on every resume with the four other-games button ids.
		IconRotator.initialize(this, new int[] {R.id.settings_othergames_button_0, R.id.settings_othergames_button_1, R.id.settings_othergames_button_2, R.id.settings_othergames_button_3});
		IconRotator.showIcons(this);
		
		// Applies hides deferred by callbacks that arrived while paused, clearing each flag as it
		// is used.
		if(pendingHideRemoveAds) {
			pendingHideRemoveAds = false;
			removeAdsButton.setVisibility(View.GONE);
		}
		if(pendingHideConsent) {
			pendingHideConsent = false;
			consentButton.setVisibility(View.GONE);
		}
		
		// The flag is cleared only when billing exists, and the price is read again from billing
		// rather than stored with the flag.
		if(pendingPrizeUpdate) {
			if(billing!=null) {
				pendingPrizeUpdate = false;
				String prize = billing.getPrize();
				showPrizeOnRemoveAds(prize);
			}
		}
	}
	
	@Override
	public void onAdsOwned() {
		removeAdsButton.setVisibility(View.GONE);
		consentButton.setVisibility(View.GONE);
	}

	@Override
	public void onPurchaseSucceeded() {
		// ads was removed
		if(resumed) {
			removeAdsButton.setVisibility(View.GONE);
			consentButton.setVisibility(View.GONE);
		}else{
			// Deferred because the activity is not resumed; the next onResume hides both buttons.
			pendingHideRemoveAds = true;
			pendingHideConsent = true;
		}
	}

	@Override
	public void onPurchaseFailed() {
		removeAdsButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onSetupFailed() {
		if(resumed) {
			// On setup failure the purchase button is hidden, either now or at the next resume.
			removeAdsButton.setVisibility(View.GONE);
		}else{
			pendingHideRemoveAds = true;
		}
	}

	@Override
	public void onNoPurchases() {
		// With no purchase on record the purchase button is shown again, and the consent button
		// too where consent rules apply.
		removeAdsButton.setVisibility(View.VISIBLE);

		if (GDPRCheckActivity.isConsentApplicable(this)) {
			consentButton.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onPrizeUpdated(String prize, long micros) {
		DebugLog.log("[Billing] MainMenu.onPrizeUpdate(" + prize + ")");
		// A null price is ignored, so the button keeps its current text.
		if(prize!=null) {
			if(resumed) {
				showPrizeOnRemoveAds(prize);
			}else{
				pendingPrizeUpdate = true;		// save and handle in onResume()
			}
		}
	}
	
	private void showPrizeOnRemoveAds(String prize) {
		// The price is substituted into the removeads_title_withprize format string.
		removeAdsButton.setText(String.format(getResources().getString(R.string.removeads_title_withprize), prize));
		DebugLog.log("[Billing] Button txt was changed to: " + removeAdsButton.getText());
	}
	
}
