/*
 * Starts MainActivity with no prior data and checks what it holds: the four categories, in the
 * order DatePresenter returns them, and the three cards in the home list. The expected day counts
 * are worked out from today's date, so the test passes on any day it runs.
 */
package com.calvotro.daysmatter.ui;

import android.widget.ListView;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.CategoryItem;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class FirstStartTest extends AppTestBase {

    @Test
    public void firstStartSeedsPresetsAndHomeListsTheDefaultEventsWithTheirDays() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

        List<String> names = new ArrayList<>();
        for (CategoryItem item : new DatePresenter(activity).getCategoryItems()) {
            names.add(item.getName());
        }
        assertEquals(java.util.Arrays.asList("All", "Life", "Work", "Anniversary"), names);

        LocalDate today = LocalDate.now();
        // nextOrSame keeps today when today is a Saturday, so the count is 0 then. On a Wednesday
        // it is 3.
        long weekend = ChronoUnit.DAYS.between(today, today.with(TemporalAdjusters.nextOrSame(DayOfWeek.SATURDAY)));
        // On January 1 the target stays in this year, giving 0 days. On any other day it moves to
        // the next January 1, so from December 31 it is 1 day.
        LocalDate newYear = LocalDate.of(today.getYear() + (today.getDayOfYear() == 1 ? 0 : 1), 1, 1);
        long founded = ChronoUnit.DAYS.between(LocalDate.of(1998, 10, 4), today);

        // The assertions expect each list entry as "title|days", which is the format the contains
        // checks below rely on.
        List<String> rows = rowTexts((ListView) activity.findViewById(R.id.date_card_small_list));
        assertEquals(3, rows.size());
        assertTrue(rows.toString(), rows.contains("Days until Weekend|" + weekend));
        assertTrue(rows.toString(), rows.contains("Days until New Year|" + ChronoUnit.DAYS.between(today, newYear)));
        assertTrue(rows.toString(), rows.contains("Days since Company founded|" + founded));
    }
}
