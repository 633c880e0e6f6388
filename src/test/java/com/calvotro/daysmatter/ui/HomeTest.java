/*
 * Checks the home screen's event cards against four events saved fresh before each test. The tests
 * cover card order under the two display-order preferences, which event fills the big top card,
 * and switching between list and grid style. The static helpers save events through DatePresenter,
 * edit the default shared preferences and build a new MainActivity for each check. Each assertion
 * therefore sees the preferences committed just before it.
 */
package com.calvotro.daysmatter.ui;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.DateContentModel;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Calendar;
import java.util.List;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestBase {

    static Context app() {
        return RuntimeEnvironment.getApplication();
    }

    static SharedPreferences.Editor preferences() {
        return PreferenceManager.getDefaultSharedPreferences(app()).edit();
    }

    /** Stores an event, as Save does, due the given number of days from today. */
    static void add(String name, int days, int category, boolean onTop) throws Exception {
        // A negative days value means the past. For example, -3 gives a date three days ago, which
        // the list shows as "Days since" with 3.
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, days);
        new DatePresenter(app()).saveDateContent(
                new DateContentModel(0, category, false, null, false, onTop, 0, name, due.getTime()));
    }

    /** Four events of the user's own, made in this order, in place of the presets. */
    static void addEvents() throws Exception {
        // Deleting everything first removes the preset events so only these four exist. Their
        // creation order is Trip, Exam, Party, Graduation, which the CreationDate check depends
        // on.
        DatePresenter.deleteAllDateContent(app());
        add("Trip", 10, 2, false);
        add("Exam", -3, 3, false);
        add("Party", 2, 2, false);
        add("Graduation", -100, 4, false);
    }

    static MainActivity home() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static List<String> rows(MainActivity activity) {
        return rowTexts((ListView) activity.findViewById(R.id.date_card_small_list));
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    /** A tap; the app's click listeners take the next tap only once the main looper has run. */
    static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Before
    public void setUp() throws Exception {
        addEvents();
    }

    @Test
    public void cardsFollowTheDisplayOrder_futureFirstByDaysOrCreationOrder() {
        // In the default order, future events come first by fewest days (Party 2, Trip 10). Past
        // events follow by fewest days since (Exam 3, Graduation 100).
        assertEquals(asList("Days until Party|2", "Days until Trip|10", "Days since Exam|3",
                "Days since Graduation|100"), rows(home()));
        // With CreationDate, the cards keep the order addEvents saved them in, whatever their day
        // counts.
        preferences().putString("PreferenceDisplayOrder", "CreationDate").commit();
        assertEquals(asList("Days until Trip|10", "Days since Exam|3", "Days until Party|2",
                "Days since Graduation|100"), rows(home()));
    }

    @Test
    public void topCardIsThePinnedEventElseTheFirstCardWhenAutoOnTopIsOn() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        // With nothing pinned and auto-on-top at its default, the big card shows the first card of
        // the list.
        assertEquals("Days until Party", text(activity, R.id.date_big_title));

        preferences().putBoolean("PreferenceAutoOnTop", false).commit();
        // Pausing and resuming makes the same activity pick up the changed preference without
        // building a new one.
        controller.pause().resume();
        // With nothing pinned and auto-on-top off, the big card is left blank and its day count is
        // hidden.
        assertEquals("", text(activity, R.id.date_big_title));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.days).getVisibility());

        // Wedding is saved with onTop true, so it takes the big card even though Party is nearer.
        add("Wedding", 30, 4, true);
        controller.pause().resume();
        assertEquals("Days until Wedding", text(activity, R.id.date_big_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.days).getVisibility());
    }

    @Test
    public void listGridMenuItemSwitchesTheStyleAndKeepsIt() {
        MainActivity activity = home();
        shadowOf(activity).clickMenuItem(R.id.action_list_style);
        assertEquals(View.VISIBLE, activity.findViewById(R.id.date_card_grid).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.date_card_small_list).getVisibility());

        // A new activity still shows the grid, which shows the style was stored rather than kept
        // only in the old view.
        activity = home();
        GridView grid = (GridView) activity.findViewById(R.id.date_card_grid);
        assertEquals(View.VISIBLE, grid.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.date_card_big).getVisibility());
        View cell = grid.getAdapter().getView(0, null, grid);
        assertEquals("Days until Party", text(cell, R.id.title));

        // back in list style, a grid cell that the list recycles is bound as a list row
        shadowOf(activity).clickMenuItem(R.id.action_list_style);
        ListView list = (ListView) activity.findViewById(R.id.date_card_small_list);
        // The list holds Party at position 1, where the grid held it at 0. Passing the grid cell
        // as convertView checks that a recycled grid cell is bound again as a list row.
        assertEquals("Days until Party", text(list.getAdapter().getView(1, cell, list), R.id.date_card_small_title));
    }
}
