package com.calvotro.daysmatter.utils;

import com.calvotro.daysmatter.ui.application.AppApplication;
import com.google.android.gms.analytics.HitBuilders;

public class AnalyticsHelper {

    /**
     * Sends an event hit through the app's tracker. The value is free text, so it goes in custom
     * dimension 1 (an event's own value must be a number).
     */
    public static void sendEvent(String category, String action, String label, String value) {
        AppApplication.tracker.send(new HitBuilders.EventBuilder()
                .setCategory(category)
                .setAction(action)
                .setLabel(label)
                .setCustomDimension(1, value)
                .build());
    }
}
