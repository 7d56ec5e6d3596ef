package com.elneto.sunny.utils;

import java.util.Date;

public class String2Time {

    public static Date String2Date(String time) {
        return StringUtils.String2Date(time);
    }
}
