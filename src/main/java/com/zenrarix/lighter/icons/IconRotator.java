/*
 * Shows a rotating set of icons for other apps in a fixed row of image slots, skipping apps found
 * installed, and passes an app's package names to marketLauncher.openMarket when its icon is
 * tapped. initialize must run before showIcons, which reads the slot ids it stores and whose click
 * handlers use the launcher it stores. The start position in the icon list and the time it last
 * moved are kept in private SharedPreferences, and a showIcons call more than two minutes after
 * the last move advances the position so different apps appear.
 */
package com.zenrarix.lighter.icons;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;

public class IconRotator {
    public static final int FIRST_SLOT = 0;

    /**
     * The array order is the rotation order; each id names the drawable apps_<id> and is looked up
     * in both package-name switches.
     */
    public static final AppIcon[] icons = new AppIcon[] {
        new AppIcon(210),
        new AppIcon(312),
        new AppIcon(302),
        new AppIcon(1),
        new AppIcon(300),
        new AppIcon(303),
        new AppIcon(307),
        new AppIcon(201),
        new AppIcon(313),
        new AppIcon(308),
        new AppIcon(301),
        new AppIcon(306),
        new AppIcon(309),
        new AppIcon(314),
        new AppIcon(310),
        new AppIcon(304),
    };

    /**
     * Set by initialize; its length is the number of slots showIcons fills.
     */
    static int[] slotViewIds;

    static ActivityHelper marketLauncher;
    /**
     * Rebuilt on each showIcons call with the icons placed, in slot order.
     */
    static ArrayList<AppIcon> shownIcons;
    public static void initialize(Context context, int[] viewSlotIds) {
        slotViewIds = viewSlotIds;
        marketLauncher = ActivityHelper.getInstance(context);
    }

    public static final void saveRotationIndex(Context c, int index) {
        SharedPreferences.Editor editor = c.getSharedPreferences("beerinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putInt("cockroachesinphone.othergamesrotationindex", index);
        editor.commit();
    }

    public static final void saveRotationTime(Context c) {
        SharedPreferences.Editor editor = c.getSharedPreferences("beerinphone.shared.name", Context.MODE_PRIVATE).edit();
        editor.putLong("cockroachesinphone.othergamesrotationtime", System.currentTimeMillis());
        editor.commit();
    }

    public static final long readRotationTime(Context c) {
        return c.getSharedPreferences("beerinphone.shared.name", Context.MODE_PRIVATE).getLong("cockroachesinphone.othergamesrotationtime", Long.MIN_VALUE);
    }

    /**
     * Defaults to 0, the first icon in the array.
     */
    public static final int readRotationIndex(Context c) {
        return c.getSharedPreferences("beerinphone.shared.name", Context.MODE_PRIVATE).getInt("cockroachesinphone.othergamesrotationindex", 0);
    }

    /**
     * Marks each icon installed if either its main or alternate package is present, and counts the
     * rest; showIcons depends on the installed flags set here.
     */
    private static int countMissing(Context context) {
        int missingCount = 0;
        for (int i = 0; i < icons.length; i++) {
            String packageName = getPackageName(icons[i].appId);
            icons[i].installed = ActivityHelper.isPackageInstalled(packageName, context);

            if (!icons[i].installed) {
                String alternatePackageName = getAlternatePackageName(icons[i].appId);
                icons[i].installed = ActivityHelper.isPackageInstalled(alternatePackageName, context);
            }

            if (!icons[i].installed) {
                missingCount++;
            }
        }
        return missingCount;
    }

    public static void showIcons(final Activity activity) {
        long rotationTime = readRotationTime(activity);
        // On first run the rotation clock starts now and the index stays at its stored default of
        // 0.
        if (rotationTime == Long.MIN_VALUE) { //first time
            rotationTime = System.currentTimeMillis();
            saveRotationTime(activity);
        }

        int rotationIndex = readRotationIndex(activity);
        // Two minutes is 120,000 ms. The index moves by one less than the slot count, so with 4
        // slots index 0 becomes 3; past the last index, 15, it resets to 0 instead of wrapping, so
        // 14 + 3 = 17 becomes 0.
        if (System.currentTimeMillis() - rotationTime > 1000 * 60 * 2) {
            rotationIndex += slotViewIds.length -1;
            if (rotationIndex > icons.length -1) {
                rotationIndex = 0;
            }
            saveRotationIndex(activity, rotationIndex);
            saveRotationTime(activity);
        }

        // Runs before the placement loop, which reads the installed flags it refreshes.
        int missingCount = countMissing(activity);

        shownIcons = new ArrayList<>();

        //Hide all others first
        for (int v = 0; v < slotViewIds.length; v++) {
            ImageView icon = activity.findViewById(slotViewIds[v]);
            icon.setVisibility(View.INVISIBLE);
        }

        // i counts icons examined, at most one pass over all 16, and iconIndex counts slots used;
        // starting at 13 with 4 slots it checks 13, 14, 15, 0 and on until 4 uninstalled apps are
        // placed or all 16 have been seen.
        for ( int i = 0, iconIndex = 0; (i < icons.length) && iconIndex < slotViewIds.length; ) {
            if (rotationIndex > icons.length -1) {
                rotationIndex = 0;
            }
            AppIcon icon = icons[rotationIndex];
            if (!icon.installed) {
                //Has a slot?
                ImageView iconView = activity.findViewById(slotViewIds[iconIndex]);
                // A missing slot view still uses up its slot index, so that icon is skipped rather
                // than moved to the next slot.
                if (iconView != null) {
                    shownIcons.add(icon);
                    iconView.setImageResource(icon.getIconResource(activity));
                    iconView.setVisibility(View.VISIBLE);
                    iconView.setOnClickListener(new View.OnClickListener() {
                        // The listener captures this iteration's icon, so each slot opens the app
                        // it shows.
                        @Override public void onClick(View v) {
                            marketLauncher.openMarket(activity, getPackageName(icon.appId), getAlternatePackageName(icon.appId));
                        }
                    });
                    // Records which slot view shows this icon.
                    icon.viewId = slotViewIds [iconIndex];
                }
                iconIndex++;
            }
            i++;
            rotationIndex++;
        }
    }

    /**
     * Ids not in the switch return the literal text "null", not a null reference.
     */
    public static final String getPackageName(int appId) {
        switch (appId) {
            case 210: return "com.just4funmobile.donthugme";
            case 209: return "com.just4funmobile.mydeathdatecalculatorandgraveeditor";
            case 201: return "com.just4funmobile.catwalksinphone";
            case 1: return "com.just4fun.snakeonscreen";
            case 300: return "com.zenrarix.policesiren";
            case 301: return "com.zenrarix.spraycan";
            case 302: return "com.zenrarix.virtualsmoking";
            case 303: return "com.zenrarix.virtualbeer";
            case 304: return "com.zenrarix.lasersword";
            case 305: return "com.zenrarix.lighter";
            case 306: return "com.zenrarix.stungun";
            case 307: return "com.zenrarix.electricshaver";
            case 308: return "com.zenrarix.virtualcoffee";
            case 309: return "com.zenrarix.virtualmilk";
            case 314: return "com.zenrarix.schoolbell";
            case 310: return "com.zenrarix.virtualchampagne";
            case 312: return "com.just4fun.virtualcola";
            case 313: return "com.just4fun.virtualwater";
        }
        return "null";
    }

    //Alternate package name under which the app may be installed
    public static final String getAlternatePackageName(int appId) {
        switch (appId) {
            case 210: return "com.just4funmobile.donthugme";
            case 209: return "com.just4funmobile.mydeathdatecalculatorandgraveeditor";
            case 201: return "com.just4funmobile.catwalksinphone";
            case 1: return "com.just4fun.snakeonscreen";
            case 300: return "com.sam.policesiren";
            case 301: return "com.sam.spraycan";
            case 302: return "com.sam.virtualsmoking";
            case 303: return "com.sam.virtuallemonade";
            case 314: return "com.zenrarix.schoolbell";
            case 304: return "com.sam.lasersword";
            case 305: return "com.sam.lighter";
            case 306: return "com.sam.stungun";
            case 307: return "com.sam.electricshaver";
            case 308: return "com.sam.virtualcoffee";
            case 309: return "com.sam.virtualmilk";
            case 310: return "com.sam.virtualchampagne";
            case 312: return "com.sam.virtualcola";
            case 313: return "com.sam.virtualwater";
        }
        return "null";

    }

}
