// Stand-in for Easemob's DateUtils: "<day> <time>", where day is 上午/下午 today, 昨天 yesterday, else the date.
package com.easemob.util;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    public static String getTimestampString(Date date) {
        SimpleDateFormat day = new SimpleDateFormat("yyyy年M月d日", Locale.CHINA);
        long now = System.currentTimeMillis();
        String d = day.format(date), today = day.format(new Date(now));
        Calendar time = Calendar.getInstance();
        time.setTime(date);
        String format;
        if (d.equals(today)) {
            format = time.get(Calendar.AM_PM) == Calendar.AM ? "上午 hh:mm" : "下午 hh:mm";
        } else if (d.equals(day.format(new Date(now - 24 * 3600 * 1000L)))) {
            format = "昨天 HH:mm";
        } else {
            format = d.startsWith(today.substring(0, 5)) ? "M月d日 HH:mm" : "yyyy年M月d日 HH:mm";
        }
        return new SimpleDateFormat(format, Locale.CHINA).format(date);
    }
}
