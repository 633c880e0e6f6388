package com.calvotro.daysmatter.ui.activity;

import android.graphics.Bitmap;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.utils.ShareHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Common base of the app's activities. The action bar comes from the theme.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Shows the up arrow on the action bar. A theme without an action bar leaves nothing to set.
     */
    protected void initToolbar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Writes the picture as a PNG into the external cache folder and offers it to other apps.
     */
    protected void shareImage(Bitmap bitmap) {
        File file = new File(getExternalCacheDir(), "share.png");
        try {
            FileOutputStream out = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            ShareHelper.shareFile(this, getTitle().toString(), getString(R.string.share_from_text).trim(),
                    getString(R.string.share), file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
