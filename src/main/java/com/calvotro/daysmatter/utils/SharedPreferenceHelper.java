package com.calvotro.daysmatter.utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Values kept in the default preferences.
 */
public class SharedPreferenceHelper {
    private static final String KEY_LAST_AUTO_BACKUP_TIME = "PREFERENCE_LAST_AUTO_BACKUP_TIME";

    /**
     * The time of the last automatic backup in milliseconds, 0 before the first one.
     */
    public static long getLastAutoBackupTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(KEY_LAST_AUTO_BACKUP_TIME, 0L);
    }

    public static void setLastAutoBackupTime(Context context, long time) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(KEY_LAST_AUTO_BACKUP_TIME, time)
                .apply();
    }
}
