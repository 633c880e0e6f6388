/*
 * Edits two alarms, "today" and "yesterday", each with an on/off flag and an hour and minute. The
 * six values are read from the default shared preferences into fields when the view is built, and
 * the switches and time pickers change only those fields and their labels. onPause writes all six
 * back and then starts AlarmService. onCreate must run before onCreateView, because loadSettings
 * needs the preferences set there.
 */
package com.calvotro.daysmatter.ui.fragment;

import android.app.TimePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TimePicker;

import butterknife.ButterKnife;
import butterknife.InjectView;
import butterknife.OnCheckedChanged;
import butterknife.OnClick;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.presenter.DatePresenter;
import com.calvotro.daysmatter.ui.service.AlarmService;

public class AlarmSettingDialogFragment extends BaseFragment {

    DatePresenter presenter;
    SharedPreferences preferences;


    @InjectView(R.id.item_alarm_today)
    RelativeLayout itemAlarmToday;
    @InjectView(R.id.switch_alarm_today)
    SwitchCompat switchAlarmToday;
    @InjectView(R.id.item_alarm_today_time)
    RelativeLayout itemAlarmTodayTime;
    @InjectView(R.id.text_alarm_today_time)
    TextView textAlarmTodayTime;
    @InjectView(R.id.item_alarm_yesterday)
    RelativeLayout itemAlarmYesterday;
    @InjectView(R.id.switch_alarm_yesterday)
    SwitchCompat switchAlarmYesterday;
    @InjectView(R.id.item_alarm_yesterday_time)
    RelativeLayout itemAlarmYesterdayTime;
    @InjectView(R.id.text_alarm_yesterday_time)
    TextView textAlarmYesterdayTime;

    /**
     * In-memory copies of the stored settings; a change the user makes is kept only once onPause
     * saves it.
     */
    private boolean alarmTodayEnabled;
    private boolean alarmYesterdayEnabled;
    private int todayHour;
    private int todayMinute;
    private int yesterdayHour;
    private int yesterdayMinute;


    public static AlarmSettingDialogFragment newInstance() {

        AlarmSettingDialogFragment fragment = new AlarmSettingDialogFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        presenter = new DatePresenter(getActivity());
        // Must be set here, before onCreateView calls loadSettings, or that call has no
        // preferences to read.
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_alarm_setting_dialog, container, false);
        ButterKnife.inject(this, rootView);

        // Runs after inject, so the switches and labels are bound and the checked-change handlers
        // are already attached.
        loadSettings();

        return rootView;
    }

    private void loadSettings() {
        // When nothing is stored yet, both alarms default to on at 09:00.
        alarmTodayEnabled = preferences.getBoolean("PreferenceAlarmToday", true);
        alarmYesterdayEnabled = preferences.getBoolean("PreferenceAlarmYesterday", true);
        todayHour = preferences.getInt("PreferenceAlarmTodayHour", 9);
        todayMinute = preferences.getInt("PreferenceAlarmTodayMinute", 0);
        yesterdayHour = preferences.getInt("PreferenceAlarmYesterdayHour", 9);
        yesterdayMinute = preferences.getInt("PreferenceAlarmYesterdayMinute", 0);

        // Pads each part to two digits, so hour 9 and minute 5 show as "09 : 05".
        String formate = "%02d";

        // setChecked runs the bound onIs...Changed handler only when the state really changes, and
        // that handler shows or hides the time row.
        switchAlarmToday.setChecked(alarmTodayEnabled);
        switchAlarmYesterday.setChecked(alarmYesterdayEnabled);
        textAlarmTodayTime.setText(String.format(formate, todayHour) + " : " + String.format(formate, todayMinute));
        textAlarmYesterdayTime.setText(String.format(formate, yesterdayHour) + " : " + String.format(formate, yesterdayMinute));
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unbinds the injected views once the view is gone, so this fragment no longer holds them.
        ButterKnife.reset(this);
    }


    @Override
    public void onPause() {
        super.onPause();

        SharedPreferences.Editor editor = preferences.edit();
        editor.putBoolean("PreferenceAlarmToday", alarmTodayEnabled);
        editor.putBoolean("PreferenceAlarmYesterday", alarmYesterdayEnabled);
        editor.putInt("PreferenceAlarmTodayHour", todayHour);
        editor.putInt("PreferenceAlarmTodayMinute", todayMinute);
        editor.putInt("PreferenceAlarmYesterdayHour", yesterdayHour);
        editor.putInt("PreferenceAlarmYesterdayMinute", yesterdayMinute);
        // apply updates the in-memory preferences at once and writes to disk in the background, so
        // the service started next reads the new values in this process.
        editor.apply();

        // The service is started again on every pause, even when nothing has changed.
        Intent intent = new Intent(getActivity(),AlarmService.class);
        getActivity().startService(intent);
    }


    @OnClick(R.id.item_alarm_today)
    void onIsAlarmTodayClick() {
        // Tapping the whole row flips the switch, and setChecked also runs onIsAlarmTodayChanged,
        // which updates the time row.
        switchAlarmToday.setChecked(!switchAlarmToday.isChecked());
        alarmTodayEnabled = switchAlarmToday.isChecked();
    }

    @OnCheckedChanged(R.id.switch_alarm_today)
    void onIsAlarmTodayChanged() {
        alarmTodayEnabled = switchAlarmToday.isChecked();
        // GONE hides the time row and frees its space while the alarm is off.
        if(alarmTodayEnabled)
            itemAlarmTodayTime.setVisibility(View.VISIBLE);
        else
            itemAlarmTodayTime.setVisibility(View.GONE);
    }

    @OnClick(R.id.item_alarm_yesterday)
    void onIsAlarmYesterdayClick() {
        switchAlarmYesterday.setChecked(!switchAlarmYesterday.isChecked());
        alarmYesterdayEnabled = switchAlarmYesterday.isChecked();
    }

    @OnCheckedChanged(R.id.switch_alarm_yesterday)
    void onIsAlarmYesterdayChanged() {
        alarmYesterdayEnabled = switchAlarmYesterday.isChecked();
        if(alarmYesterdayEnabled)
            itemAlarmYesterdayTime.setVisibility(View.VISIBLE);
        else
            itemAlarmYesterdayTime.setVisibility(View.GONE);
    }

    @OnClick(R.id.item_alarm_today_time)
    void onItemTodayTimeClick() {
        // The picker opens at the current field values in 24-hour mode, and a chosen time updates
        // only the fields and the label.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                todayHour = hourOfDay;
                todayMinute = minute;
                textAlarmTodayTime.setText(String.format("%02d", todayHour) + " : " + String.format("%02d", todayMinute));
            }
        }, todayHour, todayMinute, true);
        dialog.show();
    }

    @OnClick(R.id.item_alarm_yesterday_time)
    void onItemYesterdayTimeClick() {
        // Works like the today picker, but for the yesterday fields.
        TimePickerDialog dialog = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                yesterdayHour = hourOfDay;
                yesterdayMinute = minute;
                textAlarmYesterdayTime.setText(String.format("%02d", yesterdayHour) + " : " + String.format("%02d", yesterdayMinute));
            }
        }, yesterdayHour, yesterdayMinute, true);
        dialog.show();
    }


}
