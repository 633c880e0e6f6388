package com.calvotro.daysmatter.utils;

import android.content.res.Resources;

public class ViewHelper {

    /**
     * Pixels of dp on this screen, rounded.
     */
    public static int dp2px(int dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density + 0.5f);
    }
}
