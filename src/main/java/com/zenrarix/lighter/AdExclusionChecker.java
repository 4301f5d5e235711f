package com.zenrarix.lighter;

import android.os.Build;

/**
 * Ads are not requested on an emulator: there only the house backup ad shows.
 */
public class AdExclusionChecker {

    public static boolean isExcluded() {
        String fingerprint = Build.FINGERPRINT == null ? "" : Build.FINGERPRINT;
        String model = Build.MODEL == null ? "" : Build.MODEL;
        return fingerprint.startsWith("generic")
                || model.contains("google_sdk")
                || model.contains("Emulator")
                || model.contains("Android SDK built for");
    }
}
