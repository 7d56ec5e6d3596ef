/*
 * Returns a device identifier. It tries the telephony device id first, then ANDROID_ID, then
 * Build.SERIAL, and moves on each time the previous value is null or blank.
 */
package com.elneto.sunny.utils;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * 手机串号: IMEI, 取不到时用 ANDROID_ID, 再取不到用序列号
 */
public class GetEinfo {

    public static String getEinfo(Context context) {
        String einfo = null;
        try {
            // A missing permission or any other failure leaves einfo null, so the next source is
            // tried.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            einfo = tm.getDeviceId();
        } catch (Exception e) {
            // 没有 READ_PHONE_STATE 权限
            e.printStackTrace();
        }
        if (StringUtils.isEmpty(einfo)) {
            einfo = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        if (StringUtils.isEmpty(einfo)) {
            einfo = Build.SERIAL;
        }
        return einfo;
    }
}
