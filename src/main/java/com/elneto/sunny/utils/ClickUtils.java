/*
 * Treats any call within 800 ms of the last accepted call as a fast repeat; rejected calls leave
 * the shared static timestamp unchanged.
 */
package com.elneto.sunny.utils;

/**
 * 防止按钮被快速连续点击
 */
public class ClickUtils {

    private static long lastClickTime;

    public static synchronized boolean isFastDoubleClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 800) {
            return true;
        }
        lastClickTime = time;
        return false;
    }
}
