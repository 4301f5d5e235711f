/*
 * Holds one app id with its slot view and install flag, and finds its drawable by the name "apps_"
 * plus the id.
 */
package com.zenrarix.lighter.icons;

import android.content.Context;

public class AppIcon {
    int appId;
    int viewId;
    boolean installed;

    public AppIcon(int appId) {
        this.appId = appId;
    }

    public int getIconResource(Context context) {
        return context.getResources().getIdentifier("apps_" + appId, "drawable", context.getPackageName());
    }
}
