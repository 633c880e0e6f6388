package com.calvotro.daysmatter.utils;

import android.os.Build;

public class PackageHelper {

    /**
     * Samsung devices on Android 5.0 and 5.1, whose date picker in the app's theme crashes.
     */
    public static boolean isBrokenSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER)
                && (Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP
                || Build.VERSION.SDK_INT == Build.VERSION_CODES.LOLLIPOP_MR1);
    }
}
