/*
 * Checks the date arithmetic of DatePresenter in three areas. Past due dates of repeating events
 * must move forward from today by calendar or lunar steps. The day count must stop at an end date
 * once that date has passed. A database upgrade from version 1 to 2 must keep the events. Expected
 * values are computed independently here with java.time rather than read back from the presenter.
 */
package com.calvotro.daysmatter.presenter;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.dao.DataBaseHelper;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.models.DateContentModel;
import com.calvotro.daysmatter.utils.FormatHelper;
import com.calvotro.daysmatter.utils.LunarCalendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class DatePresenterTest extends AppTestBase {

    private final DatePresenter presenter = new DatePresenter(RuntimeEnvironment.getApplication());
    private final LocalDate today = LocalDate.now();

    static Date date(LocalDate day) {
        // 10:00 instead of midnight keeps the day unchanged when the instant is converted back in
        // the same zone, even on a daylight-saving shift day.
        return Date.from(day.atTime(10, 0).atZone(ZoneId.systemDefault()).toInstant());
    }

    /**
     * Passes the Date for a day to getRepeatedDueDate and turns the returned Calendar back into a
     * local day for comparison.
     */
    private LocalDate repeated(LocalDate due, int repeatType, boolean lunar) {
        return presenter.getRepeatedDueDate(date(due), repeatType, lunar).getTime().toInstant()
                .atZone(ZoneId.systemDefault()).toLocalDate();
    }

    /** The first of due, due + 1 step, due + 2 steps, ... that is not before today. */
    private LocalDate next(LocalDate due, boolean months) {
        // Each step is added to the original due date rather than to the last result, so the 31st
        // stays the 31st after a short month: Jan 31 plus two months gives Mar 31, but adding one
        // month twice would give Mar 28 or 29.
        LocalDate result = due;
        for (int steps = 1; result.isBefore(today); steps++) {
            result = months ? due.plusMonths(steps) : due.plusYears(steps);
        }
        return result;
    }

    @Test
    public void repeatingDatesMoveToTheirNextOccurrenceFromToday() {
        // Type 1 moves a date ten days past to four days ahead, and a date exactly fourteen days
        // past lands on today, so today counts as not yet passed.
        assertEquals(today.plusDays(4), repeated(today.minusDays(10), 1, false));
        assertEquals(today, repeated(today.minusDays(14), 1, false));
        // The day of the month is kept where the month has it, and the last day stands in for it.
        LocalDate endOfJanuary = LocalDate.of(today.getYear() - 1, 1, 31);
        // January 31 of last year has surely passed, so at least one monthly step is taken.
        assertEquals(next(endOfJanuary, true), repeated(endOfJanuary, 2, false));
        LocalDate leapDay = LocalDate.of(2020, 2, 29);
        // In common years Feb 29 moves to Feb 28, as LocalDate.plusYears does it.
        assertEquals(next(leapDay, false), repeated(leapDay, 3, false));
        // Dates still to come, and dates that do not repeat, stay as they are.
        assertEquals(today.plusDays(20), repeated(today.plusDays(20), 1, false));
        // Type 0 leaves even a past date untouched.
        assertEquals(today.minusDays(40), repeated(today.minusDays(40), 0, false));
    }

    @Test
    public void lunarDatesRepeatByLunarMonthsAndYears() {
        // 2024-09-17 is the 15th day of the 8th lunar month; lunar years are 353 days or longer.
        LocalDate yearly = repeated(LocalDate.of(2024, 9, 17), 3, true);
        assertTrue(lunarText(yearly), lunarText(yearly).endsWith("\u516b\u6708\u5341\u4e94"));
        // The yearly result must be today or later and less than the shortest lunar year away, so
        // no nearer occurrence was skipped.
        assertTrue(yearly + "", !yearly.isBefore(today) && yearly.minusDays(353).isBefore(today));
        LocalDate monthly = repeated(LocalDate.of(2024, 9, 17), 2, true);
        assertTrue(lunarText(monthly), lunarText(monthly).endsWith("\u5341\u4e94"));
        // Likewise, the monthly result must be less than 29 days away, the shortest lunar month.
        assertTrue(monthly + "", !monthly.isBefore(today) && monthly.minusDays(29).isBefore(today));
    }

    private static String lunarText(LocalDate day) {
        java.util.Calendar calendar = java.util.Calendar.getInstance();
        // Built from the same 10:00 Date, so the lunar text describes that local day.
        calendar.setTime(date(day));
        return new LunarCalendar(calendar).getLunarDateText();
    }

    @Test
    public void anUpgradeOfTheDatabaseKeepsTheEvents() {
        DataBaseHelper helper = DataBaseHelper.getHelper(RuntimeEnvironment.getApplication());
        int events = presenter.getNormalDateCards().size();
        // Runs the upgrade on the live database; the check for 3 shows that the starting data was
        // present before the counts are compared.
        helper.onUpgrade(helper.getWritableDatabase(), helper.getConnectionSource(), 1, 2);
        assertEquals(3, events);
        assertEquals(events, presenter.getNormalDateCards().size());
    }

    private DateCardItem card(boolean hasEndDate, int endDays) {
        // An event that started 30 days ago, with its end date endDays from today and in use only
        // when hasEndDate is true.
        return presenter.dateContentToDateCard(new DateContentModel(1, 2, hasEndDate,
                date(today.plusDays(endDays)), false, false, 0, "Trip", date(today.minusDays(30))));
    }

    @Test
    public void aPassedEndDateEndsTheCountAtTheEndDate() {
        DateCardItem ended = card(true, -10);
        assertTrue(ended.getIsOutOfEndDate());
        // With the end ten days ago, counting stops there: 30 - 10 = 20 days.
        assertEquals(20, ended.getDays());
        assertEquals("Trip lasted", FormatHelper.getDateCardTitle(ended, RuntimeEnvironment.getApplication()));
        // Both an end date still ahead and a past end date that is not in use keep counting the
        // full 30 days.
        for (DateCardItem running : new DateCardItem[]{card(true, 10), card(false, -10)}) {
            assertFalse(running.getIsOutOfEndDate());
            assertEquals(30, running.getDays());
        }
    }
}
