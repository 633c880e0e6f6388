/*
 * Adds a fade-in to Universal Image Loader's rounded-corner display: the superclass first sets the
 * rounded bitmap, then FadeInBitmapDisplayer.animate fades in the wrapped view.
 */
package com.calvotro.daysmatter.ui.views;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.FadeInBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

/**
 * Shows the bitmap with rounded corners, fading it in. Like RoundedBitmapDisplayer, it needs an
 * ImageView target.
 */
public class RoundedFadeInBitmapDisplayer extends RoundedBitmapDisplayer {

    /**
     * Fade length in milliseconds, used on every display call.
     */
    private final int durationMillis;

    public RoundedFadeInBitmapDisplayer(int cornerRadiusPixels, int durationMillis) {
        super(cornerRadiusPixels);
        this.durationMillis = durationMillis;
    }

    @Override
    public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
        super.display(bitmap, imageAware, loadedFrom);
        FadeInBitmapDisplayer.animate(imageAware.getWrappedView(), durationMillis);
    }
}
