/*
 * Tells whether external storage is mounted with read and write access by comparing its state with
 * MEDIA_MOUNTED.
 */
package com.elneto.sunny.utils;

import android.os.Environment;

public class CommonUtils {

    /**
     * 检测SD卡是否可用
     */
    public static boolean isExitsSdcard() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
