/*
 * Turns a scheduled broadcast for one event into a notification and arms the next reminders for
 * it. onReceive reads the event id from the "EventId" extra, loads the card, posts a notification
 * whose tap opens either the lock screen or the event detail, and then may call setAlarm again.
 * The static setAlarm overloads read the reminder preferences and register up to two alarms per
 * event: request code eventId*10+1 for the event day and eventId*10+2 for the day before.
 * cancelAlarm rebuilds those same two PendingIntents so it can remove both.
 */
package com.calvotro.daysmatter.ui.receiver;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.activity.DetailActivity;
import com.calvotro.daysmatter.ui.activity.LockActivity;
import com.calvotro.daysmatter.utils.DateHelper;

import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.Calendar;

public class AlarmReceiver extends BroadcastReceiver
{
    /**
     * Replaced with a new presenter on every broadcast; no other method reads it.
     */
    private DatePresenter presenter;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        DateCardItem date;
        NotificationCompat.Builder mBuilder;
        presenter = new DatePresenter(context);
        // A broadcast without the extra looks up id 0.
        int eventId = intent.getIntExtra("EventId", 0);
        date = null;
        // A failed lookup leaves date null, so the broadcast then shows nothing and schedules
        // nothing.
        try
        {
            date = presenter.getDateCardById(eventId);
        }
        catch (SQLException e)
        {
            e.printStackTrace();
        }
        if (date != null)
        {

            String titleSummary;
            // A positive day count means the alarm fired before the event day, so the tomorrow
            // wording is used; zero or below uses the today wording.
            if(date.getDays() > 0)
            {
                titleSummary = context.getString(R.string.event_tomorrow);
            }
            else
            {
                titleSummary = context.getString(R.string.event_today);
            }
            mBuilder =
                    new NotificationCompat.Builder(context)
                            .setSmallIcon(R.mipmap.ic_launcher)
                            .setContentTitle(context.getString(R.string.app_name))
                            .setContentText(MessageFormat.format(titleSummary, date.getTitle()).trim());

            Intent resultIntent;
            // With the lock preference on, the tap goes through LockActivity in mode 1 and carries
            // no event extras.
            if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("PreferenceLockWidgetEnabled", false))
            {
                resultIntent = new Intent(context, LockActivity.class);
                resultIntent.putExtra("Mode", 1);
            }
            else
            {
                resultIntent = new Intent(context, DetailActivity.class);
                Bundle bundle = new Bundle();
                bundle.putInt("EventPosition", 0);
                bundle.putInt("EventId", date.getId());
                bundle.putInt("IntentFrom", 1);
                resultIntent.putExtras(bundle);
            }

            // The event id as request code keeps each event's notification opening its own event.
            PendingIntent resultPendingIntent =
                    PendingIntent.getActivity(
                            context,
                            date.getId(),
                            resultIntent,
                            PendingIntent.FLAG_UPDATE_CURRENT
                    );

            mBuilder.setContentIntent(resultPendingIntent);
            mBuilder.setAutoCancel(true);
            // Using the event id as notification id makes a later notification for the same event
            // replace the earlier one.
            int mNotificationId = date.getId();
            NotificationManager mNotifyMgr =
                    (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            mNotifyMgr.notify(mNotificationId, mBuilder.build());

            // The next due date is computed with the card's repeat type and calendar kind, and
            // reminders are armed again only when DateHelper reports an offset of more than one
            // day from now.
            Calendar alarmDate = presenter.getRepeatedDueDate(date.getDueDate(), date.getRepeatType(), date.isLunarCalendar());
            long offset = DateHelper.getDateOffset(alarmDate, Calendar.getInstance());
            if(offset > 1) {
                setAlarm(context, date);
            }
        }
    }

    /**
     * Reads the two reminder switches (both on by default) and their times (both 9:00 by default),
     * and calls the five-argument overload with type "1" for the event day and "2" for the day
     * before, once for each enabled switch.
     */
    public static void setAlarm(Context context, DateCardItem date)
    {
        SharedPreferences sharedPreference = PreferenceManager.getDefaultSharedPreferences(context);
        boolean isAlarmToday          = sharedPreference.getBoolean("PreferenceAlarmToday", true);
        boolean isAlarmYesterday      = sharedPreference.getBoolean("PreferenceAlarmYesterday", true);
        int     alarmTodayHour        = sharedPreference.getInt("PreferenceAlarmTodayHour", 9);
        int     alarmYesterdayHour    = sharedPreference.getInt("PreferenceAlarmYesterdayHour", 9);
        int     alarmTodayMinute      = sharedPreference.getInt("PreferenceAlarmTodayMinute", 0);
        int     alarmYesterdayMinute  = sharedPreference.getInt("PreferenceAlarmYesterdayMinute", 0);

        if(isAlarmToday || isAlarmYesterday)
        {
            if(isAlarmToday)
                setAlarm(context, date, "1", alarmTodayHour, alarmTodayMinute);
            if(isAlarmYesterday)
                setAlarm(context, date, "2", alarmYesterdayHour, alarmYesterdayMinute);
        }

    }

    /**
     * Schedules one reminder at hour:minute:00.000 on the next due date and returns early for type
     * "0" or when that moment has already passed. Example: event 7 with type "2" gets request code
     * 72.
     */
    public static void setAlarm(Context context, DateCardItem date, String alarmType, int hour, int minute)
    {
        DatePresenter presenter = new DatePresenter(context);
        Calendar alarmDate = presenter.getRepeatedDueDate(date.getDueDate(), date.getRepeatType(), date.isLunarCalendar());
        int eventId = date.getId(), requestCode = 0;
        Calendar today = Calendar.getInstance();

        alarmDate.set(Calendar.HOUR_OF_DAY, hour);
        alarmDate.set(Calendar.MINUTE, minute);
        alarmDate.set(Calendar.SECOND, 0);
        alarmDate.set(Calendar.MILLISECOND, 0);

        switch (alarmType)
        {
            case "0":
                return;
            case "1"://AlarmOn
                if(alarmDate.compareTo(today) >= 0)
                    requestCode = eventId * 10 + 1;
                else
                    return;
                break;
            case "2":
                // Moving now forward one day tests whether the day-before moment is still ahead.
                // Example: it is 10:00 on the 5th and the due date is the 6th at 9:00. Now becomes
                // 10:00 on the 6th, which is later than 9:00 on the 6th, so the method returns
                // because 9:00 on the 5th has passed.
                today.add(Calendar.DATE, 1);
                if(alarmDate.compareTo(today) >= 0)
                {
                    requestCode = eventId * 10 + 2;
                    // The comparison succeeded, so the alarm is moved back one day to ring on the
                    // eve of the event.
                    alarmDate.add(Calendar.DATE, -1);
                }
                else
                    return;
                break;
        }

        Intent resultIntent = new Intent(context, AlarmReceiver.class);
        resultIntent.putExtra("EventId", eventId);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        requestCode,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancelling the matching PendingIntent first leaves only one pending alarm per request
        // code.
        alarmManager.cancel(pendingIntent);
        // RTC_WAKEUP fires at wall-clock time and wakes the device if it is asleep.
        alarmManager.set(AlarmManager.RTC_WAKEUP, alarmDate.getTimeInMillis(), pendingIntent);
    }

    /**
     * Intent extras do not take part in PendingIntent matching, so each alarm is matched by this
     * receiver class and its request code: eventId*10+1 and eventId*10+2, the same codes setAlarm
     * uses.
     */
    public static void cancelAlarm(Context context, int eventId)
    {
        Intent resultIntent = new Intent(context, AlarmReceiver.class);
        resultIntent.putExtra("EventId", eventId);
        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        eventId * 10 + 1,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);

        resultIntent = new Intent(context, AlarmReceiver.class);
        resultIntent.putExtra("EventId", eventId);
        pendingIntent =
                PendingIntent.getBroadcast(
                        context,
                        eventId * 10 + 2,
                        resultIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
    }
}
