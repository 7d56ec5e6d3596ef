package com.elneto.sunny.utils;

import android.content.Context;

public class DisplayUtils {

    public static int Dp2Px(Context context, float dp) {
        return DensityUtil.dip2px(context, dp);
    }
}
