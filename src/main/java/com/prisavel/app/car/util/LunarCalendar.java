package com.prisavel.app.car.util;

import android.icu.util.ChineseCalendar;

import java.util.Calendar;

/**
 * Conversion of Gregorian dates to the Chinese lunar calendar, computed by the platform's
 * astronomical ChineseCalendar.
 */
public class LunarCalendar {

    /**
     * The lunar date of a Gregorian date (month 1 to 12) as {year, month, day, leap}: the year is
     * the Gregorian year in which that lunar year began, month 1 to 12, leap 1 in a leap month else
     * 0. For example 2024-02-10 (Spring Festival) gives {2024, 1, 1, 0}.
     */
    public static int[] solarToLunar(int year, int month, int day) {
        Calendar solar = Calendar.getInstance();
        solar.clear();
        solar.set(year, month - 1, day, 12, 0);
        ChineseCalendar lunar = new ChineseCalendar();
        lunar.setTimeInMillis(solar.getTimeInMillis());
        return new int[] {
                lunar.get(ChineseCalendar.EXTENDED_YEAR) - 2637,
                lunar.get(ChineseCalendar.MONTH) + 1,
                lunar.get(ChineseCalendar.DAY_OF_MONTH),
                lunar.get(ChineseCalendar.IS_LEAP_MONTH)
        };
    }
}
