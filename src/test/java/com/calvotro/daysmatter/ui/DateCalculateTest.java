/*
 * Robolectric tests of the date calculator page on Home's third tab. Picking two dates gives the
 * day count between them, a typed day count gives the dates after and before the first date, and
 * an image banner fed by a broadcast opens a link. startCalculator builds MainActivity and keeps
 * its controller and activity in fields for the later steps, then returns the page view directly
 * under the view pager. pick drives the platform date dialog. Tests that change the default time
 * zone rely on restoreZone to put back the zone captured when the test instance was made.
 */
package com.calvotro.daysmatter.ui;

import android.app.DatePickerDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.ui.activity.MainActivity;
import com.calvotro.daysmatter.ui.fragment.DateCalculateFragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.TimeZone;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DateCalculateTest extends AppTestBase {
    /**
     * Captured at construction, before any test changes it. JUnit makes a new instance for each
     * test, so restoreZone puts back the zone in force when that test began.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void twoPickedDatesGiveTheDaysBetweenAndNDaysGiveTheDatesAfterAndBefore() {
        View page = startCalculator();
        // Months are zero-based as in DatePickerDialog: 0 is January and 2 is March. From
        // 2024-01-30 to 2024-03-03 is 1 day of January, 29 of leap February and 3 of March, 33 in
        // all.
        pick(page, R.id.calculate_date_from, 2024, 0, 30);
        pick(page, R.id.calculate_date_to, 2024, 2, 3);
        assertEquals("2024-01-30", text(page, R.id.calculate_date_from));
        assertEquals("2024-03-03", text(page, R.id.calculate_date_to));
        assertEquals("33", text(page, R.id.result_date));

        ((EditText) page.findViewById(R.id.after_date_num)).setText("5");
        ((EditText) page.findViewById(R.id.before_date_num)).setText("31");
        // The after and before results count from the first picked date: 2024-01-30 plus 5 days is
        // 2024-02-04, and less 31 days is 2023-12-30.
        assertEquals("2024-02-04 Sunday", text(page, R.id.after_result_date));
        assertEquals("2023-12-30 Saturday", text(page, R.id.before_result_date));

        ((EditText) page.findViewById(R.id.after_date_num)).setText("");
        assertEquals("Enter a number of days", text(page, R.id.after_result_date));

        // The fields keep the first five digits: the earliest date to pick, less 99999 days, is
        // still after year 1.
        ((EditText) page.findViewById(R.id.after_date_num)).setText("9999999999");
        ((EditText) page.findViewById(R.id.before_date_num)).setText("9999999999");
        // Ten nines are cut to 99999. Starting from 2024-01-30, adding 99999 days lands in
        // November 2297 and subtracting them lands in April 1750.
        assertEquals("2297-11-13 Saturday", text(page, R.id.after_result_date));
        assertEquals("1750-04-17 Friday", text(page, R.id.before_result_date));
    }

    @Test
    public void theDaysBetweenCountCalendarDaysWhateverTheOrderAndTheClockChanges() {
        // New York moves its clocks in March and November, so each span below crosses a
        // daylight-saving change. A count taken from millisecond differences could come out a day
        // off.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        View page = startCalculator();
        pick(page, R.id.calculate_date_to, 2024, 6, 10);
        pick(page, R.id.calculate_date_from, 2024, 0, 10);
        // The second date is picked first. From 2024-01-10 to 2024-07-10 is 182 days in the leap
        // year. Moving the first date to 2025-01-10 gives -184 rather than swapping the dates.
        assertEquals("182", text(page, R.id.result_date));
        pick(page, R.id.calculate_date_from, 2025, 0, 10);
        assertEquals("-184", text(page, R.id.result_date));
    }

    @Test
    public void theHonoredAnswerShowsABannerAQuarterOfItsWidthHighThatOpensItsUrl() throws Exception {
        // The first start has no answer until the request's broadcast; the next reads the cache.
        ImageView shown = null;
        // Two starts are made. The first waits for the banner's answer to arrive by broadcast; the
        // second must show it from the cache. In both, the banner must be a quarter as high as it
        // is wide.
        for (int start = 0; start < 2; start++) {
            final ImageView banner = (ImageView) startCalculator().findViewById(R.id.ad_image);
            // Polls until the banner is visible, has a drawable and has been laid out with a
            // height, because the image arrives asynchronously.
            waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return banner.getVisibility() == View.VISIBLE && banner.getDrawable() != null
                            && banner.getHeight() > 0;
                }
            });
            assertEquals(banner.getWidth() / 4, banner.getHeight());
            shown = banner;
        }
        shown.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // Skips any activities started earlier until it reaches the ACTION_VIEW intent that the
        // banner click fired.
        while (!Intent.ACTION_VIEW.equals(intent.getAction())) {
            intent = shadowOf(activity).getNextStartedActivity();
        }
        assertEquals("https://feedback.service.example/app/idays_android/feedback?style=white", intent.getDataString());
    }

    @Test
    public void aViewMadeAgainLeavesNoBannerReceiverBehindWhenTheScreenCloses() {
        startCalculator();
        // Detaching and attaching the fragment makes its view a second time, so a second banner
        // receiver could be registered.
        for (Fragment page : activity.getFragmentManager().getFragments()) {
            if (page instanceof DateCalculateFragment) {
                activity.getFragmentManager().beginTransaction().detach(page).commitNow();
                activity.getFragmentManager().beginTransaction().attach(page).commitNow();
            }
        }
        controller.pause().stop().destroy();
        // LocalBroadcastManager.sendBroadcast returns false when no receiver matches, so false
        // proves that no registration for this action outlived the activity.
        assertFalse(LocalBroadcastManager.getInstance(activity).sendBroadcast(new Intent("com.example.android.supportv4.UPDATE")));
    }

    /** Starts the app and taps the calculator's tab. */
    private View startCalculator() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        ((ViewGroup) activity.findViewById(R.id.tab_bar)).getChildAt(2).performClick();
        // Lets the tab switch and page creation finish before the page's views are looked up.
        shadowOf(Looper.getMainLooper()).idle();
        View page = activity.findViewById(R.id.calculate_date_from);
        // Climbs from one of the page's fields up to the view directly under the pager, so later
        // lookups stay within this page.
        while (page.getParent() != activity.findViewById(R.id.view_pager)) {
            page = (View) page.getParent();
        }
        return page;
    }

    /**
     * Opens the date dialog from a field, sets a zero-based month and confirms. It then idles so
     * the field and result texts are updated.
     */
    private static void pick(View page, int field, int year, int month, int day) {
        page.findViewById(field).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }
}
