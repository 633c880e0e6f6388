package com.calvotro.daysmatter.utils;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Day counting and the date texts of the app.
 */
public class DateHelper {
    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    /**
     * Whole calendar days from b's date to a's date, the time of day ignored. Negative when a's
     * date is before b's.
     */
    public static long getDateOffset(Calendar a, Calendar b) {
        return toEpochDay(a) - toEpochDay(b);
    }

    /**
     * format 1: the date with its weekday; 2: the date; 3: the four-digit year; 4: the two-digit
     * month; 5: the two-digit day. With lunar, formats 1 and 2 give the lunar date in words.
     */
    public static String getFormatedDate(Context context, Calendar calendar, int format, boolean lunar) {
        switch (format) {
            case 1:
                return getFormatedDate(context, calendar, 2, lunar) + " "
                        + format("EEEE", calendar, Locale.getDefault());
            case 2:
                if (lunar) {
                    return new LunarCalendar(calendar).getLunarDateText();
                }
                return format("yyyy-MM-dd", calendar, Locale.US);
            case 3:
                return format("yyyy", calendar, Locale.US);
            case 4:
                return format("MM", calendar, Locale.US);
            case 5:
                return format("dd", calendar, Locale.US);
            default:
                throw new IllegalArgumentException("Unknown date format " + format);
        }
    }

    /**
     * The short date that keys the history service's response: month and day, e.g. "02-10".
     */
    public static String getFormatedDate(Context context, Calendar calendar, boolean lunar) {
        if (lunar) {
            return new LunarCalendar(calendar).getLunarDateText();
        }
        return format("MM-dd", calendar, Locale.US);
    }

    private static String format(String pattern, Calendar calendar, Locale locale) {
        SimpleDateFormat dateFormat = new SimpleDateFormat(pattern, locale);
        dateFormat.setTimeZone(calendar.getTimeZone());
        return dateFormat.format(calendar.getTime());
    }

    private static long toEpochDay(Calendar calendar) {
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmt.clear();
        gmt.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        // Midnight GMT is a whole number of days from the epoch, so the division is exact.
        return gmt.getTimeInMillis() / DAY_MILLIS;
    }
}
