package com.zenrarix.lighter.houseads;

/**
 * The house backup ads shown by LoadingActivity.
 */
public class HouseAds_InterstitialActivity {

    /**
     * For each backup ad (R.array.loading_backupad_packages, same order) the centre of the close
     * mark on its image, as fractions of the image's width and height.
     */
    public static final float[][] closeButtonPositions = {
            {0.9f, 0.1f},
            {0.1f, 0.1f},
            {0.9f, 0.9f}
    };
}
