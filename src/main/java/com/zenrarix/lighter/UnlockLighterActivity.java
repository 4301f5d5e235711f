/*
 * Offers two ways to unlock: buying the remove-ads product through BillingManager or watching a
 * MoPub rewarded video. On success the caller receives RESULT_OK with the boolean extra
 * "app.purchases": true after a purchase or an owned-ads report, false after a completed video.
 * Any other exit leaves the RESULT_CANCELED set in onCreate. The video button's opacity tracks
 * whether an ad is loaded, and the activity's lifecycle calls are forwarded to MoPub.
 */
package com.zenrarix.lighter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenrarix.lighter.billing.BillingListener;
import com.zenrarix.lighter.billing.BillingManager;
import com.zenrarix.lighter.gdpr.GDPRCheckActivity;
import com.mopub.common.MoPub;
import com.mopub.common.MoPubReward;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubRewardedVideoListener;
import com.mopub.mobileads.MoPubRewardedVideos;

import java.util.Set;

public class UnlockLighterActivity extends Activity implements MoPubRewardedVideoListener, BillingListener {

	LinearLayout videoButton;
	TextView prizeText;
	BillingManager billing;
	String rewardedVideoId;
	
	private void finishWithResult(boolean billingResult) {
		// The extra is written into the launching Intent, which then travels back as the result
		// data.
		getIntent().putExtra("app.purchases", billingResult);
		setResult(Activity.RESULT_OK, getIntent());
		finish();
	}
	
	private void showPrize(String prize, long micros) {
		// Short price strings are shown as they are. A null string, or one longer than six
		// characters, is replaced by micros / 1,000,000 to two decimals when micros is not
		// Long.MIN_VALUE. For example, 1990000 shows as 1.99, with the decimal separator of the
		// default locale.
		if(prize==null || prize.length()>6) {
			if(micros!=Long.MIN_VALUE) {
				prizeText.setText(String.format("%.2f", (float)micros/1000000F));
			}else{
				prizeText.setText(prize);
			}
		}else{
			prizeText.setText(prize);
		}
	}
	
    public void updateVideoButton() {
        // Dims the button only when consent exists but no video is loaded. Without consent it
        // stays opaque, because a tap then offers to change consent.
        if (!MoPubRewardedVideos.hasRewardedVideo(rewardedVideoId) && GDPRCheckActivity.hasAdConsent(this)) {
            videoButton.setAlpha(0.2f);
        } else {
            videoButton.setAlpha(1f);
        }
    }
    
	public void onClickBack(View v) {
		finish();
	}
	
	public void onClickBuy(View v) {
		if(billing!=null && billing.isConnected()) {
			billing.startPurchase("com.zenrarix.lighter.purchase.removeads");
		}
	}
	
	public void onClickWatchVideo(View v) {
        if(!GDPRCheckActivity.hasAdConsent(this)) {
			// Dialog ids are built in onCreateDialog: 0 offers to change ad consent, and 1 reports
			// that no video is available.
			showDialog(0);
		}else if(MoPubRewardedVideos.hasRewardedVideo(rewardedVideoId)) {
			MoPubRewardedVideos.showRewardedVideo(rewardedVideoId);
		}else{
			showDialog(1);
		}
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        MoPub.onCreate(this);
		setContentView(R.layout.unlocklighter_layout);
		// Portrait is requested on every API level except 26 (Build.VERSION_CODES.O).
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.O) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		videoButton = findViewById(R.id.unlock_grave_button_video);
		prizeText = findViewById(R.id.unlock_grave_button_prize);

		billing = BillingManager.getInstance(this);
		billing.setListener(this);
		
		// Shows the price stored from an earlier billing session at once, before any
		// onPrizeUpdated call arrives.
		String prize = BillingManager.readStoredPrize(this);
		if(prize!=null) {
			showPrize(prize, BillingManager.readPrizeMicros(this));
		}

		rewardedVideoId = getResources().getString(R.string.mopub_rewardedvideo_phone_id);
        MoPubRewardedVideos.setRewardedVideoListener(this);
        // A video is loaded only with ad consent, and only when none is already available for this
        // ad unit.
        if(GDPRCheckActivity.hasAdConsent(this)) {
	        if(!MoPubRewardedVideos.hasRewardedVideo(rewardedVideoId)) {
	        	MoPubRewardedVideos.loadRewardedVideo(rewardedVideoId);
	        }
        }
        updateVideoButton();

		// Default result, replaced only by finishWithResult.
		setResult(Activity.RESULT_CANCELED,getIntent());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		AlertDialog.Builder b = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog);
		switch(id) {
		
		case 0:
			b.setPositiveButton(R.string.unlocklighter_videoad_changeconsent_yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					GDPRCheckActivity.resetConsent(UnlockLighterActivity.this);
					Intent restartIntent = getBaseContext().getPackageManager()
							.getLaunchIntentForPackage(getBaseContext().getPackageName());
					restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					// Consent is cleared, then the launch activity is restarted with CLEAR_TOP and
					// the extra run.graveditor set to true.
					restartIntent.putExtra("run.graveditor", true);

					finish();
					startActivity(restartIntent);
				}
			});
			b.setNegativeButton(R.string.unlocklighter_videoad_changeconsent_no, null);
			b.setMessage(getString(R.string.unlocklighter_videoad_changeconsent));
			return b.create();

		case 1:
			b.setPositiveButton(R.string.ok, null);
			b.setMessage(R.string.unlocklighter_videoad_noad_msg);
			return b.create();

		}
		// Any other id yields no dialog.
		return null;
	}
	
	@Override
	public void onPause() {
		super.onPause();
        MoPub.onPause(this);
	}
	
	@Override
	public void onResume() {
		super.onResume();
        MoPub.onResume(this);
	}
	
    @Override
    public void onRewardedVideoClicked(String adUnitId) {
    	DebugLog.log("onRewardedVideoClicked");
    }
    
    @Override
    public void onRewardedVideoClosed(String adUnitId) {
        // Starts loading the next video as soon as one closes, so a later tap can show it.
        MoPubRewardedVideos.loadRewardedVideo(rewardedVideoId);
        updateVideoButton();
    }

    @Override
    public void onRewardedVideoCompleted(Set<String> adUnitIds, MoPubReward reward) {
    	// A completed video unlocks without a purchase, hence false.
    	finishWithResult(false);
    }

    @Override
    public void onRewardedVideoLoadFailure(String adUnitId, MoPubErrorCode errorCode) {
    	DebugLog.log("onRewardedVideoLoadFailure:" + errorCode.toString());
        updateVideoButton();
    }

    @Override
    public void onRewardedVideoLoadSuccess(String adUnitId) {
    	DebugLog.log("onRewardedVideoLoadSuccess");
        updateVideoButton();
    }

    @Override
    public void onRewardedVideoPlaybackError(String adUnitId, MoPubErrorCode errorCode) {
    	DebugLog.log("onRewardedVideoPlaybackError");
        updateVideoButton();
    }

    @Override
    public void onRewardedVideoStarted(String adUnitId) {
    	DebugLog.log("onRewardedVideoStarted");
    }
    
	@Override
	protected void onStop() {
		super.onStop();
        MoPub.onStop(this);
	}

	@Override
	public void onConnected() {
		
	}

	@Override
	public void onAdsOwned() {
		// Already owning the product unlocks the same way a new purchase does.
		finishWithResult(true);
	}

	@Override
	public void onPurchaseSucceeded() {
		finishWithResult(true);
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
	public void onPrizeUpdated(String prize, long micros) {
		showPrize(prize, micros);
	}
	
}
