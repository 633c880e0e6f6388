package com.calvotro.daysmatter.ui.views;

import android.content.Context;
import android.widget.Scroller;

/**
 * A Scroller whose every scroll takes the same time, whatever the distance or the duration asked
 * for. WelcomeActivity sets it on its ViewPager so page changes run at one slow speed.
 */
public class FixedSpeedScroller extends Scroller {

    private static final int DURATION = 800;

    public FixedSpeedScroller(Context context) {
        super(context);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
