package com.calvotro.daysmatter.utils;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A date on the Chinese lunar calendar, made from a solar date. Lunar events repeat by lunar
 * months and years: addOneMonth steps to the next lunar month (a leap month counts as a month),
 * addOneYear to the same month and day of the next lunar year. The lunar day the date started on
 * is kept, and only clamped to the length of a shorter month.
 */
public class LunarCalendar {
    private static final String[] STEMS = {"甲", "乙", "丙", "丁", "戊", "己", "庚", "辛", "壬", "癸"};
    private static final String[] BRANCHES = {"子", "丑", "寅", "卯", "辰", "巳", "午", "未", "申", "酉", "戌", "亥"};
    private static final String[] MONTHS = {"正", "二", "三", "四", "五", "六", "七", "八", "九", "十", "冬", "腊"};
    private static final String[] DIGITS = {"十", "一", "二", "三", "四", "五", "六", "七", "八", "九"};

    // The lunar calendar runs in GMT on the solar date's midnight, so the day it falls on is the
    // solar date itself whatever the device's time zone.
    private final ChineseCalendar lunar = new ChineseCalendar(android.icu.util.TimeZone.getTimeZone("GMT"));
    // Keeps the time of day and the time zone of the solar date it was made from.
    private final Calendar solar;
    private final int day;

    public LunarCalendar(Calendar solarCalendar) {
        solar = (Calendar) solarCalendar.clone();
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmt.clear();
        gmt.set(solar.get(Calendar.YEAR), solar.get(Calendar.MONTH), solar.get(Calendar.DAY_OF_MONTH));
        lunar.setTimeInMillis(gmt.getTimeInMillis());
        day = lunar.get(ChineseCalendar.DAY_OF_MONTH);
    }

    public void addOneMonth() {
        lunar.set(ChineseCalendar.DAY_OF_MONTH, 1);
        lunar.add(ChineseCalendar.MONTH, 1);
        setDayClamped();
    }

    public void addOneYear() {
        int year = lunar.get(ChineseCalendar.EXTENDED_YEAR) + 1;
        int month = lunar.get(ChineseCalendar.MONTH);
        boolean leap = lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1;
        setMonthStart(year, month, leap);
        // A leap month seldom comes back the next year: the common month of that number is used.
        if (leap && lunar.get(ChineseCalendar.IS_LEAP_MONTH) != 1) {
            setMonthStart(year, month, false);
        }
        setDayClamped();
    }

    public Calendar getSolarCalendar() {
        Calendar gmt = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        gmt.setTimeInMillis(lunar.getTimeInMillis());
        Calendar result = (Calendar) solar.clone();
        result.set(gmt.get(Calendar.YEAR), gmt.get(Calendar.MONTH), gmt.get(Calendar.DAY_OF_MONTH));
        return result;
    }

    /**
     * The lunar date in words, e.g. "甲辰年正月初一" or "甲辰年闰六月三十".
     */
    public String getLunarDateText() {
        int cycleYear = lunar.get(ChineseCalendar.YEAR) - 1;
        int month = lunar.get(ChineseCalendar.MONTH);
        int dayOfMonth = lunar.get(ChineseCalendar.DAY_OF_MONTH);
        StringBuilder builder = new StringBuilder();
        builder.append(STEMS[cycleYear % 10]).append(BRANCHES[cycleYear % 12]).append("年");
        if (lunar.get(ChineseCalendar.IS_LEAP_MONTH) == 1) {
            builder.append("闰");
        }
        builder.append(MONTHS[month]).append("月");
        if (dayOfMonth <= 10) {
            builder.append("初").append(DIGITS[dayOfMonth % 10]);
        } else if (dayOfMonth < 20) {
            builder.append("十").append(DIGITS[dayOfMonth - 10]);
        } else if (dayOfMonth == 20) {
            builder.append("二十");
        } else if (dayOfMonth < 30) {
            builder.append("廿").append(DIGITS[dayOfMonth - 20]);
        } else {
            builder.append("三十");
        }
        return builder.toString();
    }

    private void setMonthStart(int extendedYear, int month, boolean leap) {
        lunar.clear();
        lunar.set(ChineseCalendar.EXTENDED_YEAR, extendedYear);
        lunar.set(ChineseCalendar.MONTH, month);
        lunar.set(ChineseCalendar.IS_LEAP_MONTH, leap ? 1 : 0);
        lunar.set(ChineseCalendar.DAY_OF_MONTH, 1);
        lunar.getTimeInMillis();
    }

    /**
     * Moves from the first day of the current lunar month to the kept day, or to the month's last
     * day when the month is shorter.
     */
    private void setDayClamped() {
        int start = lunar.get(ChineseCalendar.JULIAN_DAY);
        ChineseCalendar next = (ChineseCalendar) lunar.clone();
        next.add(ChineseCalendar.MONTH, 1);
        int length = next.get(ChineseCalendar.JULIAN_DAY) - start;
        lunar.set(ChineseCalendar.JULIAN_DAY, start + Math.min(day, length) - 1);
        lunar.getTimeInMillis();
    }
}
