/*
 * Stand-in for com.google.android.gms.analytics.Tracker (play-services-analytics), which is not
 * served here: it takes the settings and hits the app gives it and sends nothing.
 */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public void enableExceptionReporting(boolean enable) {
    }

    public void enableAdvertisingIdCollection(boolean enable) {
    }

    public void enableAutoActivityTracking(boolean enable) {
    }

    public void send(Map<String, String> params) {
    }
}
