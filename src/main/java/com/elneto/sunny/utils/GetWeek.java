/*
 * Builds the Chinese weekday label for a Date by appending one character to a fixed prefix, chosen
 * from Calendar.DAY_OF_WEEK.
 */
package com.elneto.sunny.utils;

import java.util.Calendar;
import java.util.Date;

public class GetWeek {
    public static String getWeek(Date date) {
        String Week = "星期";
        Calendar calendar = Calendar.getInstance();
        try {
            // A null date makes setTime throw; the exception is printed and the calendar keeps the
            // current time, so today's weekday is returned.
            calendar.setTime(date);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Calendar numbers Sunday as 1 and Saturday as 7, so 2 (Monday) appends 一 and 7 appends 六.
        if (calendar.get(Calendar.DAY_OF_WEEK) == 1) {
            Week += "天";
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == 2) {
            Week += "一";
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == 3) {
            Week += "二";
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == 4) {
            Week += "三";
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == 5) {
            Week += "四";
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == 6) {
            Week += "五";
        }
        if (calendar.get(Calendar.DAY_OF_WEEK) == 7) {
            Week += "六";
        }
        return Week;
    }
}
