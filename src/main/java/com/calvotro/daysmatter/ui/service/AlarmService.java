package com.calvotro.daysmatter.ui.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.calvotro.daysmatter.models.DateCardItem;
import com.calvotro.daysmatter.models.DateContentModel;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.receiver.AlarmReceiver;

/**
 * Sets the reminders of every card again from the current alarm preferences, then stops. Each
 * card's pending alarms are cancelled first, so a reminder type turned off does not fire.
 */
public class AlarmService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        DatePresenter presenter = new DatePresenter(this);
        for (DateContentModel model : presenter.getAllDateContent()) {
            DateCardItem card = presenter.dateContentToDateCard(model);
            AlarmReceiver.cancelAlarm(this, card.getId());
            AlarmReceiver.setAlarm(this, card);
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
