package com.zenrarix.lighter.icons;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.zenrarix.lighter.R;

/**
 * Device and store helpers shared by the screens: installed packages, network, screen size and
 * the store pages of other apps.
 */
public class ActivityHelper {

    private static ActivityHelper instance;

    /**
     * The context argument is not used; the instance holds no state, so init only forces its
     * creation.
     */
    public static synchronized ActivityHelper getInstance(Context context) {
        if (instance == null) {
            instance = new ActivityHelper();
        }
        return instance;
    }

    public static void init(Activity activity) {
        getInstance(activity);
    }

    public static int getSmallestWidthDp(Activity activity) {
        return activity.getResources().getConfiguration().smallestScreenWidthDp;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A null active network means no connection at all; a network that exists but is still
        // connecting also gives false.
        return info != null && info.isConnected();
    }

    public static boolean isPackageInstalled(String packageName, Context context) {
        try {
            // Flags of 0 ask for basic package info only; NameNotFoundException is the only signal
            // that the package is absent.
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    public static Rect getDrawableBounds(Context context, int resId) {
        Drawable drawable = context.getResources().getDrawable(resId);
        // Gives the intrinsic size in pixels at the current density; a drawable without one
        // reports -1, which yields an empty or negative rect.
        return new Rect(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
    }

    /**
     * Opens the store page of packageName: the store app where one takes market://, else the web
     * page.
     */
    public void openMarket(Activity activity, String packageName, String alternatePackageName) {
        openStore(activity, "market://details?id=" + packageName,
                "https://play.google.com/store/apps/details?id=" + packageName);
    }

    public void openBackupAd(Activity activity, String packageName, String samsungPackageName) {
        openMarket(activity, packageName, samsungPackageName);
    }

    public void openDeveloperPage(Activity activity, String developerName) {
        // Uri.encode stops spaces and symbols in the publisher name from breaking the query; a
        // space, for example, becomes %20.
        openStore(activity, "market://search?q=pub:" + Uri.encode(developerName),
                "https://play.google.com/store/apps/developer?id=" + Uri.encode(developerName));
    }

    private static void openStore(Activity activity, String marketLink, String webLink) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketLink)));
        } catch (ActivityNotFoundException e) {
            try {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(webLink)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
    }

    /**
     * The Facebook app's page where that app is installed, else the page's link.
     */
    public static Intent createFacebookIntent(PackageManager pm, String link, String pageId) {
        try {
            // Only whether the Facebook app's package is installed decides the branch; the app
            // scheme takes the page id, while the fallback uses the full link.
            pm.getPackageInfo("com.facebook.katana", 0);
            return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/" + pageId));
        } catch (PackageManager.NameNotFoundException e) {
            return new Intent(Intent.ACTION_VIEW, Uri.parse(link));
        }
    }

    public static void openTwitter(Activity activity) {
        // Opens the address in the twitter_www string resource; with no activity to handle it, the
        // call does nothing.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(activity.getString(R.string.twitter_www))));
        } catch (ActivityNotFoundException ignored) {
        }
    }
}
