package com.calvotro.daysmatter.utils;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.content.FileProvider;

import com.calvotro.daysmatter.R;

import java.io.File;
import java.net.URLConnection;

/**
 * Sharing through other apps.
 */
public class ShareHelper {

    public static void shareText(Context context, String chooserTitle, String text, String subject) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Sends the file, e.g. a backup or a picture, by mail or another app. The file is handed over
     * through the app's FileProvider, with the type its name tells (a picture's, or any data).
     */
    public static void shareFile(Context context, String subject, String text, String chooserTitle, File file) {
        Uri uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
        Intent intent = new Intent(Intent.ACTION_SEND);
        String type = URLConnection.guessContentTypeFromName(file.getName());
        intent.setType(type != null ? type : "application/octet-stream");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent, chooserTitle));
    }

    /**
     * Asks a file manager to show the folder.
     */
    public static void openAssignFolder(Context context, File dir) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(dir.getAbsolutePath()), "resource/folder");
        context.startActivity(Intent.createChooser(intent, dir.getName()));
    }

    /**
     * Shares the app's name and its store page, and records that the app has been shared (the
     * share lock opens on it).
     */
    public static void shareApp(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("PreferenceShared", true)
                .apply();
        String appName = context.getString(R.string.app_name);
        String text = appName + " https://play.google.com/store/apps/details?id=" + context.getPackageName();
        shareText(context, context.getString(R.string.share), text, appName);
    }

    /**
     * The picture on a white frame with the app's name under it.
     */
    public static Bitmap getShareImage(Context context, Bitmap picture) {
        int margin = picture.getWidth() / 20;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.GRAY);
        paint.setTextSize(picture.getWidth() / 18f);
        paint.setTextAlign(Paint.Align.CENTER);
        Paint.FontMetrics metrics = paint.getFontMetrics();
        int textHeight = (int) Math.ceil(metrics.descent - metrics.ascent);

        Bitmap result = Bitmap.createBitmap(picture.getWidth() + margin * 2,
                picture.getHeight() + margin * 3 + textHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(picture, margin, margin, null);
        float baseline = picture.getHeight() + margin * 2 - metrics.ascent;
        canvas.drawText(context.getString(R.string.app_name), result.getWidth() / 2f, baseline, paint);
        return result;
    }
}
