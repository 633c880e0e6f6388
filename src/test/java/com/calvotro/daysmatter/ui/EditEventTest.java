/*
 * Robolectric tests of the event editor. They cover creating an event from Home, an empty title
 * and a failed save, the end-date and repeat rules, the lunar date picker, and editing or deleting
 * an event opened from the detail screen. Static helpers drive the editor by clicking its items
 * and confirming the dialogs they open. stored and day read back what was saved, and hasAlarm
 * scans the alarms Robolectric records. Every test starts from the four events HomeTest.addEvents
 * saves, so a count of 4 means nothing new was stored.
 */
package com.calvotro.daysmatter.ui;

import android.app.AlarmManager;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.dao.DataBaseHelper;
import com.calvotro.daysmatter.models.BackgroundImageModel;
import com.calvotro.daysmatter.models.DateContentModel;
import com.calvotro.daysmatter.models.EventStyleSheetModel;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.DetailActivity;
import com.calvotro.daysmatter.ui.activity.EditActivity;
import com.calvotro.daysmatter.ui.activity.MainActivity;
import com.calvotro.daysmatter.ui.receiver.AlarmReceiver;

import com.j256.ormlite.table.TableUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;

import static com.calvotro.daysmatter.ui.HomeTest.app;
import static com.calvotro.daysmatter.ui.HomeTest.click;
import static com.calvotro.daysmatter.ui.HomeTest.home;
import static com.calvotro.daysmatter.ui.HomeTest.idle;
import static com.calvotro.daysmatter.ui.HomeTest.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EditEventTest extends AppTestBase {

    @Before
    public void setUp() throws Exception {
        HomeTest.addEvents();
    }

    /** Home's add button, in the category chosen in the drawer, and the screen it opens. */
    static EditActivity newEvent(int drawerRow, String title) {
        MainActivity main = home();
        // Choosing a drawer row first makes the new event default to that row's category; row 2
        // gives Work.
        shadowOf((ListView) main.findViewById(R.id.drawer_list)).performItemClick(drawerRow);
        click(main, R.id.button_add);
        // Builds the editor from the intent Home fired, which carries the chosen category.
        EditActivity edit = Robolectric.buildActivity(EditActivity.class, shadowOf(main).getNextStartedActivity())
                .setup().get();
        ((EditText) edit.findViewById(R.id.text_title)).setText(title);
        return edit;
    }

    /**
     * The month is zero-based as in DatePickerDialog.updateDate, and idle lets the chosen date
     * reach the screen.
     */
    static void pickDate(EditActivity edit, int item, int year, int month, int day) {
        click(edit, item);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * which is the row in the repeat dialog's list; in the first test row 3 is stored as repeat
     * type 3.
     */
    static void chooseRepeat(EditActivity edit, int which) {
        click(edit, R.id.item_repeat);
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(which);
        idle();
    }

    /**
     * Searches every stored event by name and returns null when none matches, which the delete
     * test relies on.
     */
    static DateContentModel stored(String name) {
        for (DateContentModel model : DateContentModel.getAll(app())) {
            if (model.getName().equals(name)) return model;
        }
        return null;
    }

    /**
     * Turns a stored Date into its calendar day in the system zone, so assertions compare days
     * rather than instants.
     */
    static LocalDate day(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    static boolean hasAlarm(int eventId) {
        AlarmManager manager = (AlarmManager) app().getSystemService(Context.ALARM_SERVICE);
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(manager).getScheduledAlarms()) {
            // An event counts as scheduled when any recorded alarm's saved intent carries the
            // event's id under "EventId". The -1 default covers alarms without that extra.
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("EventId", -1) == eventId) return true;
        }
        return false;
    }

    @Test
    public void newEventFromHomeIsStoredWithItsChoicesAndRemindersAndTheScreenCloses() {
        EditActivity edit = newEvent(2, "Concert");
        assertEquals("Work", text(edit, R.id.summary_category));
        // Two years ahead keeps the due date in the future whenever the test runs, so the reminder
        // can be set.
        int year = LocalDate.now().getYear() + 2;
        // Month 4 is May, so the event is stored on 20 May of that year.
        pickDate(edit, R.id.item_due_date, year, 4, 20);

        click(edit, R.id.item_category);
        // The category item starts another EditActivity for a result. Robolectric does not link
        // the two screens, so the test builds the picker from that intent, taps row 2 and hands
        // its result back by hand.
        Intent pick = shadowOf(edit).getNextStartedActivityForResult().intent;
        EditActivity picker = Robolectric.buildActivity(EditActivity.class, pick).setup().get();
        shadowOf((ListView) picker.findViewById(R.id.dynamiclistview)).performItemClick(2);
        shadowOf(edit).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        chooseRepeat(edit, 3);
        click(edit, R.id.item_top);
        click(edit, R.id.button_save);

        assertTrue(edit.isFinishing());
        DateContentModel model = stored("Concert");
        // Row 2 of the category picker is stored as category id 4.
        assertEquals(4, model.getCategoryId());
        assertEquals(LocalDate.of(year, 5, 20), day(model.getDueDate()));
        assertEquals(3, model.getRepeatType());
        assertTrue(model.isAlwaysOnTop());
        // Saving a future event also schedules its reminder alarm.
        assertTrue(hasAlarm(model.getEventId()));
    }

    @Test
    public void emptyTitleOrAFailedSaveIsReportedWithAToastAndTheScreenStaysOpen() throws Exception {
        EditActivity edit = newEvent(0, "");
        click(edit, R.id.button_save);
        // An empty title is refused with a toast before anything is stored, so the count stays at
        // the four seeded events.
        assertEquals(app().getString(R.string.input_event_title), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
        assertEquals(4, DateContentModel.getAll(app()).size());

        ((EditText) edit.findViewById(R.id.text_title)).setText("Concert");
        click(edit, R.id.item_top);
        // Dropping the events table makes the next save fail inside the database layer, so the
        // failure toast comes from a real error.
        TableUtils.dropTable(DataBaseHelper.getHelper(app()).getConnectionSource(), DateContentModel.class, true);
        click(edit, R.id.button_save);
        assertEquals(app().getString(R.string.saved_failed), ShadowToast.getTextOfLatestToast());
        assertFalse(edit.isFinishing());
    }

    @Test
    public void endDateIsStoredOnlyWithItsSwitchOnAndWithoutRepeat() {
        // With the switch on and no repeat, the picked end date, month 0 of 2030, is stored as 15
        // January.
        EditActivity edit = newEvent(0, "Holiday");
        click(edit, R.id.item_end_date_switch);
        pickDate(edit, R.id.item_end_date, 2030, 0, 15);
        click(edit, R.id.button_save);
        assertTrue(stored("Holiday").isHasEndDate());
        assertEquals(LocalDate.of(2030, 1, 15), day(stored("Holiday").getEndDate()));

        edit = newEvent(0, "Gym");
        click(edit, R.id.item_end_date_switch);
        // Choosing a repeat with the switch already on hides the end-date item, and the saved
        // event has no end date at all.
        chooseRepeat(edit, 1);
        assertEquals(View.GONE, edit.findViewById(R.id.item_end_date).getVisibility());
        click(edit, R.id.button_save);
        assertFalse(stored("Gym").isHasEndDate());
        assertNull(stored("Gym").getEndDate());
    }

    @Test
    public void lunarSwitchOpensTheLunarPickerAndTheSolarDayOfTheLunarDateIsStored() {
        EditActivity edit = newEvent(0, "Spring Festival");
        // With the lunar switch on, the due-date item opens a lunar picker in the dialog fragment
        // tagged "edit".
        click(edit, R.id.switch_is_lunar_calendar);
        click(edit, R.id.item_due_date);
        Dialog dialog = ((DialogFragment) edit.getFragmentManager().findFragmentByTag("edit")).getDialog();
        ((NumberPicker) dialog.findViewById(R.id.picker_lunar_month)).setValue(0);
        ((NumberPicker) dialog.findViewById(R.id.picker_lunar_day)).setValue(0);
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Picker values of 0 select the first lunar month and day, and the due-date text then ends
        // with their lunar names.
        idle();
        assertTrue(text(edit, R.id.text_due_date).endsWith("\u6b63\u6708\u521d\u4e00"));
        click(edit, R.id.button_save);

        // The first day of this lunar year: the lunar new year falls from 21 January to 20 February.
        assertTrue(stored("Spring Festival").isLunarCalendar());
        LocalDate due = day(stored("Spring Festival").getDueDate());
        // Checks for whatever year the test runs in: the date is not after today and is less than
        // 400 days back. The date is the assertion message.
        assertTrue(due + "", due.getDayOfYear() >= 21 && due.getDayOfYear() <= 51 && !due.isAfter(LocalDate.now())
                && due.isAfter(LocalDate.now().minusDays(400)));
    }

    static EditActivity editScreen(ActivityController<DetailActivity> detail) {
        shadowOf(detail.get()).clickMenuItem(R.id.action_edit);
        // Peeks at the started-for-result intent rather than taking it, so returnTo can still take
        // it later to deliver the result.
        Intent intent = shadowOf(detail.get()).peekNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(EditActivity.class, intent).setup().get();
    }

    static void returnTo(ActivityController<DetailActivity> detail, EditActivity edit) {
        Intent intent = shadowOf(detail.get()).getNextStartedActivityForResult().intent;
        // Feeds the editor's result code and intent back to the detail screen, as the system would
        // when the editor closes.
        shadowOf(detail.get()).receiveResult(intent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
    }

    @Test
    public void editFromDetailSavesTheChangeAndDetailAndHomeShowIt() {
        // Home keeps its controller so it can be paused and resumed to reload after the edit.
        ActivityController<MainActivity> home = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<DetailActivity> detail = DetailTest.openDetail(home.get(), 1);
        EditActivity edit = editScreen(detail);
        assertEquals("Trip", text(edit, R.id.text_title));
        ((EditText) edit.findViewById(R.id.text_title)).setText("Road trip");
        click(edit, R.id.button_save);
        returnTo(detail, edit);

        // Detail shows the new title right after receiving the result. Home shows it once resumed,
        // with the same 10 days.
        assertEquals("Days until Road trip", text(DetailTest.shownPage(detail.get()), R.id.title));
        home.pause().resume();
        assertTrue(HomeTest.rows(home.get()).contains("Days until Road trip|10"));
    }

    @Test
    public void deleteAsksThenRemovesTheEventItsBackgroundAndRemindersAndDetailCloses() throws Exception {
        // Gives Trip a background image record and a reminder first, so the delete can be seen to
        // remove both.
        int id = stored("Trip").getEventId();
        DatePresenter presenter = new DatePresenter(app());
        presenter.saveBackGroundImage(new BackgroundImageModel("/none.jpg", id, new EventStyleSheetModel()));
        AlarmReceiver.setAlarm(app(), presenter.getDateCardById(id));
        assertTrue(hasAlarm(id));

        ActivityController<DetailActivity> detail = DetailTest.openDetail(home(), 1);
        EditActivity edit = editScreen(detail);
        click(edit, R.id.button_delete);
        // Clicking delete only asks for confirmation: all four events stay stored until the dialog
        // is confirmed.
        assertEquals(4, DateContentModel.getAll(app()).size());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(stored("Trip"));
        assertFalse(presenter.isBackGroundImageExist(id));
        assertFalse(hasAlarm(id));
        returnTo(detail, edit);
        // Once the result arrives, the detail screen finishes because the event it showed is gone.
        assertTrue(detail.get().isFinishing());
    }
}
