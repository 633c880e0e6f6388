package com.calvotro.daysmatter.ui.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.calvotro.daysmatter.presenter.DatePresenter;

import java.util.Calendar;

/**
 * Refreshes every widget when the day changes. setDateChangeAlarm arms one alarm for the coming
 * midnight; each time it fires the widgets are redrawn and the next midnight is armed.
 */
public class DateChangeReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        new DatePresenter(context).refreshAllWidgets();
        setDateChangeAlarm(context);
    }

    public static void setDateChangeAlarm(Context context) {
        Calendar midnight = Calendar.getInstance();
        midnight.add(Calendar.DATE, 1);
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);

        Intent intent = new Intent(context, DateChangeReceiver.class);
        // One request code, so arming again replaces the pending alarm instead of adding one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC, midnight.getTimeInMillis(), pendingIntent);
    }
}
