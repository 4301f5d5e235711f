package com.zenrarix.lighter;

public class ImageUtils {

    /**
     * The store the app is rated in; ActivityHelper opens its pages.
     */
    public static String getStoreName() {
        return "Google Play";
    }
}
