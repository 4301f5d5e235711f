/*
 * Gates the app's start on ad consent. onCreate decides whether to ask; a non-cancelable dialog
 * stores agree or decline through PrefsStore; and in every path the splash activity is started and
 * this one finished. Static helpers read the stored status (unknown, declined or agreed):
 * hasAdConsent treats unknown as consent, and resetConsent returns to unknown so the next launch
 * asks again. Whether to ask at all depends on a country code taken from the SIM or the default
 * locale.
 */
package com.zenrarix.lighter.gdpr;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.zenrarix.lighter.LoadingActivity;
import com.zenrarix.lighter.PrefsStore;
import com.zenrarix.lighter.R;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * The launcher. Where ad consent applies and the user has not answered yet it asks, stores the
 * answer and opens the splash screen; otherwise it opens the splash screen at once.
 */
public class GDPRCheckActivity extends Activity {

    public static final int CONSENT_UNKNOWN = 0;
    public static final int CONSENT_DECLINED = 1;
    public static final int CONSENT_AGREED = 2;

    private static final String KEY_CONSENT = "app.gdpr.consentStatus";

    /** The EEA countries and the UK. */
    private static final Set<String> CONSENT_COUNTRIES = new HashSet<>(Arrays.asList(
            "AT", "BE", "BG", "HR", "CY", "CZ", "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE",
            "IT", "LV", "LT", "LU", "MT", "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "IS",
            "LI", "NO", "GB"));

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The dialog is skipped outside the listed countries and whenever any answer is already
        // stored. A status of unknown inside those countries is the only case that asks.
        if (!isConsentApplicable(this) || getConsentStatus(this) != CONSENT_UNKNOWN) {
            openSplash();
            return;
        }
        // Non-cancelable, so back or an outside tap cannot dismiss it unanswered; only the two
        // buttons lead on to openSplash.
        new AlertDialog.Builder(this)
                .setTitle(R.string.consent_title)
                .setMessage(R.string.consent_msg)
                .setCancelable(false)
                .setPositiveButton(R.string.consent_agree, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(CONSENT_AGREED);
                    }
                })
                .setNegativeButton(R.string.consent_decline, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        answer(CONSENT_DECLINED);
                    }
                })
                .show();
    }

    private void answer(int status) {
        PrefsStore.getInstance(this).putInt(KEY_CONSENT, status);
        openSplash();
    }

    private void openSplash() {
        startActivity(new Intent(this, LoadingActivity.class));
        // Finishing takes the launcher off the back stack, so pressing back on the splash does not
        // return here.
        finish();
    }

    public static int getConsentStatus(Context context) {
        return PrefsStore.getInstance(context).getInt(KEY_CONSENT, CONSENT_UNKNOWN);
    }

    public static void resetConsent(Context context) {
        PrefsStore.getInstance(context).putInt(KEY_CONSENT, CONSENT_UNKNOWN);
    }

    /**
     * Ads may be loaded unless the user declined.
     */
    public static boolean hasAdConsent(Context context) {
        return getConsentStatus(context) != CONSENT_DECLINED;
    }

    /**
     * Consent applies in the EEA and the UK: the SIM's country where there is one, else the
     * default locale's.
     */
    public static boolean isConsentApplicable(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = tm == null ? null : tm.getSimCountryIso();
        // An empty SIM ISO, as on a device without a SIM, falls back to the locale. For example, a
        // SIM value of "de" is uppercased to DE and matches.
        if (country == null || country.length() == 0) {
            country = Locale.getDefault().getCountry();
        }
        return CONSENT_COUNTRIES.contains(country.toUpperCase(Locale.US));
    }
}
