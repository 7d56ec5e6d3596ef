/*
 * String and date helpers for display: blank checks, parsing the server's date-time format, and
 * relative time labels. friendly_time and friendly_time3 both use daysBefore. It counts calendar
 * days back from local midnight, not elapsed 24-hour blocks, so a time from late yesterday is
 * already one day back.
 */
package com.elneto.sunny.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class StringUtils {

    // 服务器返回的发布时间格式, 发布时也用这个格式
    public static final String DATE_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * null, 空串或只有空白字符
     */
    public static boolean isEmpty(String input) {
        return input == null || input.trim().length() == 0;
    }

    /**
     * "yyyy-MM-dd HH:mm:ss" 转 Date, 空串或格式不对返回 null
     */
    public static Date String2Date(String time) {
        if (isEmpty(time)) {
            return null;
        }
        try {
            // SimpleDateFormat is not thread-safe, so a new one is created on each call here, as
            // in the other methods.
            return new SimpleDateFormat(DATE_TIME_FORMAT).parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 以友好的方式显示时间: 刚刚, N分钟前, N小时前, 昨天, 前天, N天前, 日期
     */
    public static String friendly_time(Date time) {
        if (time == null) {
            return "";
        }
        long diff = System.currentTimeMillis() - time.getTime();
        // A time in the future gives a negative diff and also lands here.
        if (diff < 60 * 1000L) {
            return "刚刚";
        }
        if (diff < 60 * 60 * 1000L) {
            return diff / (60 * 1000L) + "分钟前";
        }
        // Past the first hour the label goes by calendar days: 10:00 today seen at 15:00 gives 5
        // hours, but 23:30 yesterday seen at 01:00 gives the label for yesterday.
        int days = daysBefore(time);
        if (days == 0) {
            return diff / (60 * 60 * 1000L) + "小时前";
        } else if (days == 1) {
            return "昨天";
        } else if (days == 2) {
            return "前天";
        } else if (days <= 10) {
            return days + "天前";
        }
        // Anything more than 10 calendar days back shows the date alone.
        return new SimpleDateFormat("yyyy-MM-dd").format(time);
    }

    /**
     * 今天 HH:mm, 昨天 HH:mm, 今年 MM-dd HH:mm, 更早 yyyy-MM-dd HH:mm
     */
    public static String friendly_time3(Date time) {
        if (time == null) {
            return "";
        }
        String hm = new SimpleDateFormat("HH:mm").format(time);
        // A future time counts as day 0 and is shown as today.
        int days = daysBefore(time);
        if (days == 0) {
            return "今天 " + hm;
        } else if (days == 1) {
            return "昨天 " + hm;
        }
        Calendar now = Calendar.getInstance();
        Calendar cal = Calendar.getInstance();
        cal.setTime(time);
        // Only the year is compared, so anything in an earlier year shows the full date.
        if (now.get(Calendar.YEAR) == cal.get(Calendar.YEAR)) {
            return new SimpleDateFormat("MM-dd HH:mm").format(time);
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time);
    }

    /**
     * 星期几
     */
    public static String getWeekDate(long time) {
        return GetWeek.getWeek(new Date(time));
    }

    /**
     * "yyyy-MM-dd HH:mm", 日期和时间之间一个空格
     */
    public static String getDateToString2(long time) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time));
    }

    // 相差的自然天数, 今天为0
    private static int daysBefore(Date time) {
        Calendar today = Calendar.getInstance();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        long diff = today.getTimeInMillis() - time.getTime();
        // Times at or after today's midnight, including future ones, count as day 0.
        if (diff <= 0) {
            return 0;
        }
        // The -1 and +1 make any time before midnight count as at least one day: exactly 24 hours
        // before midnight gives (86400000 - 1) / 86400000 + 1 = 1, and one millisecond more gives
        // 2.
        return (int) ((diff - 1) / (24 * 60 * 60 * 1000L)) + 1;
    }
}
