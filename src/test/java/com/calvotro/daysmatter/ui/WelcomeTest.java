/*
 * Checks the first-run flow under Robolectric. A fresh MainActivity starts WelcomeActivity, whose
 * two-page pager with an indicator and a FixedSpeedScroller leads to an enter button that finishes
 * the guide. A later MainActivity start then opens nothing.
 */
package com.calvotro.daysmatter.ui;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.ui.activity.MainActivity;
import com.calvotro.daysmatter.ui.activity.WelcomeActivity;
import com.calvotro.daysmatter.ui.views.FixedSpeedScroller;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WelcomeTest extends AppTestBase {

    @Test
    public void firstStartShowsTwoWelcomePagesWhoseButtonEntersTheAppAndNotAgain() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // setup() runs MainActivity's start-up, and the shadow records the intent it started so
        // that it can be replayed into a real WelcomeActivity below.
        Intent welcome = shadowOf(main).getNextStartedActivity();
        assertEquals(WelcomeActivity.class.getName(), welcome.getComponent().getClassName());

        WelcomeActivity guide = Robolectric.buildActivity(WelcomeActivity.class, welcome).setup().get();
        ViewPager pager = guide.getViewPager();
        assertEquals(2, pager.getAdapter().getCount());
        assertEquals(View.VISIBLE, guide.findViewById(R.id.indicator).getVisibility());
        // Two children means both pages were inflated at once; with only two pages, ViewPager's
        // default off-screen limit of one keeps the neighbour page built.
        assertEquals(2, pager.getChildCount());
        for (int i = 0; i < 2; i++)
            assertEquals(View.VISIBLE, pager.getChildAt(i).findViewById(R.id.slide5).getVisibility());
        // mScroller is private to ViewPager, so reflection is the only way to see that the
        // activity swapped in its own scroller.
        Field scroller = ViewPager.class.getDeclaredField("mScroller");
        scroller.setAccessible(true);
        assertTrue(scroller.get(pager) instanceof FixedSpeedScroller);

        pager.setCurrentItem(1);
        // Runs the queued main-looper work so the page change settles before the button is tapped.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(guide.isFinishing());
        guide.findViewById(R.id.button_enter).performClick();
        assertTrue(guide.isFinishing());

        // This second instance starts no activity, so whatever the first run stored must outlive
        // the earlier activities.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(again).getNextStartedActivity());
    }
}
