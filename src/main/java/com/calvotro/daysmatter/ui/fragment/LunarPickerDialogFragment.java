/*
 * Shows a dialog with three NumberPickers for a lunar year, month and day, and converts the choice
 * to a solar Calendar. The opening date comes from the "calendar" argument and is converted
 * through one shared ChineseCalendar. Every helper clears and refills that calendar before reading
 * it, so only the picker values and the months list carry state between calls. Changing the year
 * rebuilds the months with loadMonths, which goes on to rebuild the days with loadDays; changing
 * the month rebuilds only the days. On confirm, getSelectedSolar reads all three pickers through
 * the months list.
 */
package com.calvotro.daysmatter.ui.fragment;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.icu.util.ChineseCalendar;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.NumberPicker;

import butterknife.ButterKnife;
import butterknife.InjectView;

import com.calvotro.daysmatter.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * Picks a date by lunar year, month (leap months included) and day. Confirming hands back the
 * solar Calendar of that day, keeping the time of day of the Calendar it was opened with.
 */
public class LunarPickerDialogFragment extends DialogFragment {

    /**
     * With wrapping turned off, NumberPicker.setValue clamps an opening year outside 1901 to 2099
     * to the nearest end.
     */
    private static final int MIN_YEAR = 1901;
    private static final int MAX_YEAR = 2099;
    // ChineseCalendar numbers its extended years from 2637 BC: lunar year 2024 is 4661.
    private static final int YEAR_OFFSET = 2637;

    @InjectView(R.id.picker_lunar_year)
    NumberPicker yearPicker;
    @InjectView(R.id.picker_lunar_month)
    NumberPicker monthPicker;
    @InjectView(R.id.picker_lunar_day)
    NumberPicker dayPicker;

    /**
     * The Calendar passed in; every field except year, month and date is carried into the result.
     */
    private Calendar solar;
    /**
     * Scratch calendar reused by every helper, so its fields hold whatever the last helper set.
     */
    private final ChineseCalendar lunar = new ChineseCalendar();
    // The months of the chosen year in order, each {month, isLeap}, as the month picker lists them.
    private final List<int[]> months = new ArrayList<>();
    private OnConfirmClickListener confirmClickListener;

    public interface OnConfirmClickListener {
        void onConfirmClick(Calendar calendar);
    }

    public static LunarPickerDialogFragment newInstance(Calendar calendar) {
        LunarPickerDialogFragment fragment = new LunarPickerDialogFragment();
        Bundle args = new Bundle();
        // Calendar is Serializable, so the date survives recreation of the fragment;
        // onCreateDialog reads it back.
        args.putSerializable("calendar", calendar);
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnConfirmClickListener(OnConfirmClickListener listener) {
        confirmClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        solar = (Calendar) getArguments().getSerializable("calendar");
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_lunar_picker_dialog, null);
        ButterKnife.inject(this, view);

        lunar.setTimeInMillis(solar.getTimeInMillis());
        // ChineseCalendar months are 0-based and IS_LEAP_MONTH is 0 or 1; the labels add 1 to the
        // month.
        int month = lunar.get(ChineseCalendar.MONTH);
        int leap = lunar.get(ChineseCalendar.IS_LEAP_MONTH);
        int day = lunar.get(ChineseCalendar.DAY_OF_MONTH);

        yearPicker.setMinValue(MIN_YEAR);
        yearPicker.setMaxValue(MAX_YEAR);
        yearPicker.setWrapSelectorWheel(false);
        yearPicker.setValue(lunar.get(ChineseCalendar.EXTENDED_YEAR) - YEAR_OFFSET);
        yearPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Carries the current month and day into the new year: loadMonths picks the same
                // month number, and loadDays clamps the day, e.g. day 30 becomes 29 in a 29-day
                // month.
                int[] selected = months.get(monthPicker.getValue());
                loadMonths(selected[0], selected[1], dayPicker.getValue() + 1);
            }
        });
        monthPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                loadDays(dayPicker.getValue() + 1);
            }
        });
        loadMonths(month, leap, day);

        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.lunar)
                .setView(view)
                .setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // With no listener set, confirming only closes the dialog.
                        if (confirmClickListener != null)
                            confirmClickListener.onConfirmClick(getSelectedSolar());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * Lists the months of the chosen year and selects the given one; a leap month missing from
     * that year falls back to the plain month of the same number.
     */
    private void loadMonths(int month, int leap, int day) {
        // clear() drops leftover fields such as IS_LEAP_MONTH from setLunarDate, so the lookup
        // starts at the plain first month of the year.
        lunar.clear();
        lunar.set(ChineseCalendar.EXTENDED_YEAR, yearPicker.getValue() + YEAR_OFFSET);
        lunar.set(ChineseCalendar.MONTH, 0);
        lunar.set(ChineseCalendar.DAY_OF_MONTH, 1);
        int extendedYear = lunar.get(ChineseCalendar.EXTENDED_YEAR);
        months.clear();
        List<String> labels = new ArrayList<>();
        int selected = 0;
        // Steps one month at a time until the extended year rolls over, so a year with a leap
        // month yields 13 entries.
        while (lunar.get(ChineseCalendar.EXTENDED_YEAR) == extendedYear) {
            int m = lunar.get(ChineseCalendar.MONTH);
            int l = lunar.get(ChineseCalendar.IS_LEAP_MONTH);
            // The plain month comes before its leap month, so a wanted leap month wins when present.
            if (m == month && l <= leap)
                selected = months.size();
            months.add(new int[]{m, l});
            labels.add(l == 1 ? getString(R.string.lunar_leap_month, m + 1) : String.valueOf(m + 1));
            lunar.add(ChineseCalendar.MONTH, 1);
        }
        setPickerValues(monthPicker, labels, selected);
        loadDays(day);
    }

    private void loadDays(int day) {
        setLunarDate(1);
        // A lunar month has 29 or 30 days, so the day list is rebuilt to the actual count each
        // time.
        int max = lunar.getActualMaximum(ChineseCalendar.DAY_OF_MONTH);
        List<String> labels = new ArrayList<>();
        for (int i = 1; i <= max; i++)
            labels.add(String.valueOf(i));
        // The day is 1-based and the picker index 0-based, so day 30 in a 29-day month becomes
        // index 28.
        setPickerValues(dayPicker, labels, Math.min(day, max) - 1);
    }

    private void setLunarDate(int day) {
        // Reads the month through the months list, so loadMonths must already have filled it for
        // the current year.
        int[] month = months.get(monthPicker.getValue());
        lunar.clear();
        lunar.set(ChineseCalendar.EXTENDED_YEAR, yearPicker.getValue() + YEAR_OFFSET);
        lunar.set(ChineseCalendar.MONTH, month[0]);
        lunar.set(ChineseCalendar.IS_LEAP_MONTH, month[1]);
        lunar.set(ChineseCalendar.DAY_OF_MONTH, day);
    }

    private void setPickerValues(NumberPicker picker, List<String> labels, int value) {
        // The old labels must go first: a shorter range with the longer labels still set throws.
        picker.setDisplayedValues(null);
        picker.setMinValue(0);
        picker.setMaxValue(labels.size() - 1);
        picker.setDisplayedValues(labels.toArray(new String[labels.size()]));
        picker.setValue(value);
    }

    private Calendar getSelectedSolar() {
        setLunarDate(dayPicker.getValue() + 1);
        Calendar date = Calendar.getInstance();
        // The lunar instant is read through a default Calendar to get its solar year, month and
        // date.
        date.setTimeInMillis(lunar.getTimeInMillis());
        // The clone also keeps the time zone of the opening Calendar.
        Calendar result = (Calendar) solar.clone();
        result.set(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DATE));
        return result;
    }
}
