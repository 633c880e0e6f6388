/*
 * Checks event reminders. AlarmService schedules each event's alarms, and the reminder settings
 * page changes them when it pauses. AlarmReceiver posts a notification that opens either the event
 * or the lock screen, and a repeating event gets its next alarm. Events are saved through
 * DatePresenter. Alarms are read back from Robolectric's AlarmManager shadow by the EventId extra
 * of each pending intent, and notifications from NotificationManager by event id.
 */
package com.calvotro.daysmatter.ui;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.Checkable;
import android.widget.TextView;

import com.calvotro.daysmatter.AppTestBase;
import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.DateContentModel;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.DetailActivity;
import com.calvotro.daysmatter.ui.activity.EditActivity;
import com.calvotro.daysmatter.ui.activity.LockActivity;
import com.calvotro.daysmatter.ui.receiver.AlarmReceiver;
import com.calvotro.daysmatter.ui.service.AlarmService;
import com.calvotro.daysmatter.utils.DateHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReminderTest extends AppTestBase {

    Application app = RuntimeEnvironment.getApplication();
    DatePresenter presenter = new DatePresenter(app);

    /** Saves an event due in the given number of days (negative: past) and returns its id. */
    int event(String name, int inDays, int repeatType) throws Exception {
        Calendar due = Calendar.getInstance();
        due.add(Calendar.DATE, inDays);
        DateContentModel model = new DateContentModel(2, null, false, false, repeatType, name, due.getTime());
        presenter.saveDateContent(model);
        return model.getEventId();
    }

    /** The pending alarms of one event, as "days from today@HH:mm". */
    List<String> alarms(int eventId) {
        // Each alarm's day is counted from now by DateHelper.getDateOffset. The list is sorted so
        // the order of scheduling does not matter. For example, a 09:00 alarm two days ahead reads
        // "2@09:00".
        List<String> result = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getSavedIntent().getIntExtra("EventId", -1) != eventId) continue;
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            result.add(DateHelper.getDateOffset(at, Calendar.getInstance())
                    + String.format("@%02d:%02d", at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE)));
        }
        Collections.sort(result);
        return result;
    }

    void runAlarmService(Intent intent) {
        // startCommand calls onStartCommand with flags 0 and start id 1, delivering the intent the
        // way a start would.
        Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void reminderScreenSavesOnPauseAndTheServiceSetsEachEventsAlarmsAgain() throws Exception {
        // Deleting all events, the presets included, leaves Trip as the only event the service
        // schedules.
        DatePresenter.deleteAllDateContent(app);
        runAlarmService(new Intent(app, AlarmService.class));
        int trip = event("Trip", 3, 0);
        runAlarmService(new Intent(app, AlarmService.class));
        // An event due in 3 days gets two alarms at 09:00 by default: one the day before and one
        // on the day itself.
        assertEquals(Arrays.asList("2@09:00", "3@09:00"), alarms(trip));

        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class,
                new Intent(app, EditActivity.class).putExtra("EditPage", 3)).setup();
        EditActivity edit = controller.get();
        // Tapping the row flips its switch, which turns the day-before alarm off.
        edit.findViewById(R.id.item_alarm_yesterday).performClick();
        assertFalse(((Checkable) edit.findViewById(R.id.switch_alarm_yesterday)).isChecked());
        // The main looper has to run before the next tap is handled.
        shadowOf(Looper.getMainLooper()).idle();
        edit.findViewById(R.id.item_alarm_today_time).performClick();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(7, 45);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("07 : 45", ((TextView) edit.findViewById(R.id.text_alarm_today_time)).getText().toString());

        // Pausing the page starts AlarmService. Running that intent leaves only the day-of alarm,
        // now at 07:45.
        controller.pause();
        Intent service = shadowOf(app).getNextStartedService();
        assertEquals(AlarmService.class.getName(), service.getComponent().getClassName());
        runAlarmService(service);
        assertEquals(Arrays.asList("3@07:45"), alarms(trip));
    }

    /** Delivers the broadcast an alarm of the event sends, as setAlarm builds it. */
    Notification alarmFor(int eventId) {
        // The broadcast carries only the EventId extra, so the receiver must find the event's text
        // and target from that id. The notification is looked up under the same id.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("EventId", eventId));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app.getSystemService(NotificationManager.class)).getNotification(eventId);
    }

    @Test
    public void alarmsOnTheDayAndTheDayBeforeNotifyAndOpenTheirEvent() throws Exception {
        int party = event("Party", 0, 0), exam = event("Exam", 1, 0);
        // Party is due today and Exam tomorrow, so together they cover the on-the-day text and the
        // day-before text.
        Notification onTheDay = alarmFor(party), dayBefore = alarmFor(exam);
        assertEquals("Party is today", shadowOf(onTheDay).getContentText().toString());
        assertEquals("Exam is tomorrow", shadowOf(dayBefore).getContentText().toString());

        Intent open = shadowOf(onTheDay.contentIntent).getSavedIntent();
        DetailActivity detail = Robolectric.buildActivity(DetailActivity.class, open).setup().get();
        assertTrue(((TextView) detail.findViewById(R.id.title)).getText().toString().contains("Party"));

        // With the widget lock preference on, Exam's notification opens LockActivity in mode 1
        // instead of the event.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("PreferenceLockWidgetEnabled", true).commit();
        open = shadowOf(alarmFor(exam).contentIntent).getSavedIntent();
        assertEquals(LockActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(1, open.getIntExtra("Mode", 0));
    }

    @Test
    public void aRepeatingEventGetsItsNextAlarmWhenItsDayHasPassed() throws Exception {
        // Gym repeats with type 1 and was due yesterday. Dentist has type 0 and is due tomorrow.
        int weekly = event("Gym", -1, 1), once = event("Dentist", 1, 0);
        alarmFor(weekly);
        alarmFor(once);
        // Firing Gym's alarm schedules its next occurrence 6 days ahead, seven days after
        // yesterday, plus a day-before alarm at 5. Dentist has no alarms pending after its alarm
        // fires.
        assertEquals(Arrays.asList("5@09:00", "6@09:00"), alarms(weekly));
        assertEquals(Arrays.asList(), alarms(once));
    }
}
