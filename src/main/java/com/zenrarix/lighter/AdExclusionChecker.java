package com.zenrarix.lighter;

import android.os.Build;

/**
 * Ads are not requested on an emulator: there only the house backup ad shows.
 */
public class AdExclusionChecker {

    public static boolean isExcluded() {
        return Build.FINGERPRINT.startsWith("generic")
                || Build.MODEL.contains("google_sdk")
                || Build.MODEL.contains("Emulator")
                || Build.MODEL.contains("Android SDK built for");
    }
}
