package com.calvotro.daysmatter.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Values the whole app shares.
 */
public class CommonFeilds {
    public static final String BACKUP_FILE_SUFFIX = ".dmabak";
    // The key backup files are encrypted with (see EncryptHelper).
    public static final String BACKUP_ENCRYPT_KEY = "calvotro-backup-key";

    /**
     * A meta-data value of the application in the manifest, or null when there is none.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            if (metaData == null || metaData.get(key) == null) {
                return null;
            }
            return metaData.get(key).toString();
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String getChannel(Context context) {
        String channel = getMetaData(context, "CHANNEL");
        if (channel == null) {
            channel = "default";
        }
        return channel;
    }
}
