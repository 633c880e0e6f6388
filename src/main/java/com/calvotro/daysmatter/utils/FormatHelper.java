package com.calvotro.daysmatter.utils;

import android.content.Context;

import com.calvotro.daysmatter.R;
import com.calvotro.daysmatter.models.DateCardItem;

import java.util.Calendar;
import java.util.Date;

/**
 * The texts of a date card: its title with the status words, and its target date line.
 */
public class FormatHelper {

    public static String getDateCardTitle(DateCardItem item, Context context) {
        return getDateCardTitle(item.getTitle(), item.getDays() == 0, item.getIsOutOfDate(),
                item.getIsOutOfEndDate(), context);
    }

    /**
     * With withDays the day count follows the title, for lists that show no day view.
     */
    public static String getDateCardTitle(DateCardItem item, boolean withDays, Context context) {
        String title = getDateCardTitle(item, context);
        if (withDays) {
            int days = item.getDays();
            title += " " + days + context.getResources().getQuantityString(R.plurals.number_of_day, days);
        }
        return title;
    }

    /**
     * The title in the status words: ended (the end date has passed), today, already passed or
     * still to come.
     */
    public static String getDateCardTitle(String title, boolean isToday, boolean outOfDate,
                                          boolean outOfEndDate, Context context) {
        int resId;
        if (outOfEndDate) {
            resId = R.string.date_card_title_ended;
        } else if (isToday) {
            resId = R.string.date_card_title_today;
        } else if (outOfDate) {
            resId = R.string.date_card_title_passed;
        } else {
            resId = R.string.date_card_title_future;
        }
        return context.getString(resId, title);
    }

    public static String getDateCardDueDateText(Date dueDate, Date endDate, boolean outOfDate,
                                                boolean outOfEndDate, boolean lunar, Context context) {
        return getDateCardDueDateText(toCalendar(dueDate), toCalendar(endDate), outOfDate,
                outOfEndDate, lunar, context);
    }

    /**
     * The target date line, e.g. "Target date: 2024-02-10 Saturday". The end date is shown only
     * when it has passed.
     */
    public static String getDateCardDueDateText(Calendar dueDate, Calendar endDate, boolean outOfDate,
                                                boolean outOfEndDate, boolean lunar, Context context) {
        String due = DateHelper.getFormatedDate(context, dueDate, 1, lunar);
        if (outOfEndDate) {
            String end = DateHelper.getFormatedDate(context, endDate, 1, lunar);
            return context.getString(R.string.due_date_range, due, end);
        } else if (outOfDate) {
            return context.getString(R.string.due_date_start, due);
        } else {
            return context.getString(R.string.due_date_target, due);
        }
    }

    /**
     * The short form: the date alone, or both dates once the end date has passed.
     */
    public static String getDateCardShortDueDateText(Date dueDate, Date endDate, boolean outOfDate,
                                                     boolean outOfEndDate, boolean lunar, Context context) {
        String due = DateHelper.getFormatedDate(context, toCalendar(dueDate), 2, lunar);
        if (outOfEndDate) {
            String end = DateHelper.getFormatedDate(context, toCalendar(endDate), 2, lunar);
            return context.getString(R.string.due_date_range, due, end);
        }
        return due;
    }

    // A card without an end date has none to convert.
    private static Calendar toCalendar(Date date) {
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
