/*
 * Robolectric tests of the detail screen that opens when a card on Home is tapped. They cover
 * which card it opens on, swiping to the other cards, tapping to switch the day count to years,
 * months and days, switching a lunar date to solar, and sharing the card as a PNG picture.
 * openDetail starts DetailActivity from the intent Home fires, and shownPage returns the view of
 * the page the pager currently shows; EditEventTest uses both. addOn stores an event directly on a
 * given day.
 */
package com.calvotro.daysmatter.ui;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.DateContentModel;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.DetailActivity;
import com.calvotro.daysmatter.ui.activity.MainActivity;
import com.calvotro.daysmatter.ui.adapter.DetailViewPagerAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.time.Period;
import java.time.ZoneId;
import java.util.Date;

import static com.calvotro.daysmatter.ui.HomeTest.app;
import static com.calvotro.daysmatter.ui.HomeTest.home;
import static com.calvotro.daysmatter.ui.HomeTest.idle;
import static com.calvotro.daysmatter.ui.HomeTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DetailTest extends AppTestBase {

    /** Taps a card of Home's list (its first row is a padding header) and opens the screen it starts. */
    static ActivityController<DetailActivity> openDetail(MainActivity main, int card) {
        shadowOf((ListView) main.findViewById(R.id.date_card_small_list)).performItemClick(card + 1);
        // Builds the detail screen from the intent Home actually started, so the extras it carries
        // are the ones under test.
        return Robolectric.buildActivity(DetailActivity.class, shadowOf(main).getNextStartedActivity()).setup();
    }

    static View shownPage(DetailActivity detail) {
        // Idles first so that a page change requested by setCurrentItem has been processed.
        idle();
        ViewPager pager = (ViewPager) detail.findViewById(R.id.view_pager);
        // Asks the adapter for the fragment at the current position and returns that fragment's
        // view.
        return ((Fragment) pager.getAdapter().instantiateItem(pager, pager.getCurrentItem())).getView();
    }

    static void addOn(String name, LocalDate due, boolean lunar) throws Exception {
        // Noon in the system zone keeps the stored instant on the intended calendar day whatever
        // the zone's offset.
        Date date = Date.from(due.atTime(12, 0).atZone(ZoneId.systemDefault()).toInstant());
        // Stores an event with the given name, date and lunar flag; every other constructor
        // argument is the same for each event added here.
        new DatePresenter(app()).saveDateContent(new DateContentModel(0, 2, false, null, lunar, false, 0, name, date));
    }

    @Test
    public void tappingACardOpensDetailOnItWithTheOtherCardsASwipeAway() throws Exception {
        HomeTest.addEvents();
        MainActivity main = home();
        // the padding row under the last card opens nothing
        shadowOf(main).clearNextStartedActivities();
        // Position 5 comes after the header and four cards. Clearing the queue just before means
        // any activity found now could only come from this tap.
        shadowOf((ListView) main.findViewById(R.id.date_card_small_list)).performItemClick(5);
        assertNull(shadowOf(main).getNextStartedActivity());
        // Card 1 is Trip, 10 days away. The pager opens on it, and position 2 holds Exam, a swipe
        // away.
        DetailActivity detail = openDetail(main, 1).get();
        assertEquals("Days until Trip", text(shownPage(detail), R.id.title));
        assertEquals("10", text(shownPage(detail), R.id.date));
        ViewPager pager = (ViewPager) detail.findViewById(R.id.view_pager);
        pager.setCurrentItem(2);
        assertEquals("Days since Exam", text(shownPage(detail), R.id.title));
        DetailViewPagerAdapter pages = (DetailViewPagerAdapter) pager.getAdapter();
        // getPositionById maps a card's id back to its pager position, 2 here.
        assertEquals(2, pages.getPositionById(pages.getDateCardList().get(2).getId()));
    }

    @Test
    public void tappingTheCardTogglesTheYearsMonthsDaysBreakdown() throws Exception {
        // Empties the store so the only cards are the two added below: Future at position 0 and
        // Past at 1, the order the loop checks them in.
        DatePresenter.deleteAllDateContent(app());
        LocalDate today = LocalDate.now();
        // A later day of the month than today's, after a month not as long as the one before
        // today's month: counting its days must borrow the month before today.
        boolean longBefore = today.minusMonths(1).lengthOfMonth() == 31;
        // Worked example: if today is 2025-04-15, March had 31 days, so past is 2023-03-28. From
        // 28 March to 15 April borrows March's 31 days, giving 2 years 0 months 18 days. From the
        // 28th onward, the first day of the month two years back is used instead.
        LocalDate past = today.getDayOfMonth() < 28
                ? LocalDate.of(today.getYear() - 2, longBefore ? 3 : 8, 28) : today.minusYears(2).withDayOfMonth(1);
        // A month that has today's day: the last days of a month have no plain count.
        int months = 2;
        while (today.plusYears(1).plusMonths(months).getDayOfMonth() != today.getDayOfMonth()) months++;
        LocalDate future = today.plusYears(1).plusMonths(months);
        addOn("Future", future, false);
        addOn("Past", past, false);
        DetailActivity detail = openDetail(home(), 0).get();

        // Future is checked first and then Past on page 1. A tap shows java.time's Period as text,
        // singular for 1 and with years left out when zero, and a second tap restores the day
        // count shown before.
        for (Period expected : new Period[]{Period.between(today, future), Period.between(past, today)}) {
            View page = shownPage(detail);
            String days = text(page, R.id.date);
            page.findViewById(R.id.date_card_detail).performClick();
            int y = expected.getYears(), m = expected.getMonths(), d = expected.getDays();
            assertEquals((y > 0 ? y + (y == 1 ? " year " : " years ") : "") + m + (m == 1 ? " month " : " months ")
                    + d + (d == 1 ? " day" : " days"), text(page, R.id.date));
            page.findViewById(R.id.date_card_detail).performClick();
            assertEquals(days, text(page, R.id.date));
            ((ViewPager) detail.findViewById(R.id.view_pager)).setCurrentItem(1);
        }
    }

    @Test
    public void tappingALunarEventsDateTogglesLunarAndSolar() throws Exception {
        DatePresenter.deleteAllDateContent(app());
        // Stored as a lunar event, so the date line first shows its lunar form.
        addOn("Spring Festival", LocalDate.of(2026, 2, 17), true);
        View page = shownPage(openDetail(home(), 0).get());
        String lunar = text(page, R.id.due_date);
        // The shown text is the assertion message, so a failure prints what actually appeared.
        assertTrue(lunar, lunar.endsWith("\u4e19\u5348\u5e74\u6b63\u6708\u521d\u4e00 Tuesday"));
        page.findViewById(R.id.due_date).performClick();
        // One tap shows the solar date with its weekday, and a second tap brings back exactly the
        // lunar text.
        assertTrue(text(page, R.id.due_date).endsWith(" 2026-02-17 Tuesday"));
        page.findViewById(R.id.due_date).performClick();
        assertEquals(lunar, text(page, R.id.due_date));
    }

    @Test
    public void shareSendsThePictureOfTheCard() throws Exception {
        HomeTest.addEvents();
        DetailActivity detail = openDetail(home(), 0).get();
        View card = shownPage(detail).findViewById(R.id.date_card_detail);
        shadowOf(detail).clickMenuItem(R.id.action_share);
        // The chooser wraps the sending intent in EXTRA_INTENT. Its stream Uri is opened through
        // the content resolver to decode the picture.
        Intent chooser = shadowOf(detail).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap picture = BitmapFactory.decodeStream(app().getContentResolver().openInputStream(uri));
        // The shared picture must be wider and taller than the card view on screen.
        assertTrue(picture.getWidth() > card.getWidth() && picture.getHeight() > card.getHeight());
    }
}
