/*
 * Soft keyboard helpers built on InputMethodManager. hideKeyboard is static and works from an
 * Activity's focused view. The remaining methods are instance methods and need a KeyboardUtils
 * object.
 */
package com.elneto.sunny.utils;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

public class KeyboardUtils {

    //隐藏键盘
    public static void hideKeyboard(Activity activity) {
        // The whole softInputMode field is compared with SOFT_INPUT_STATE_HIDDEN, so a mode that
        // combines the hidden state with adjust flags still proceeds to hide.
        if (activity.getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            // Hiding needs a window token, so nothing happens when no view holds focus.
            if (activity.getCurrentFocus() != null) {
                InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }

    //打开键盘
    public void openTheIme(Context context, View submitBt) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(submitBt, InputMethodManager.SHOW_FORCED);
    }

    //关闭键盘
    public void closeTheIme(Context context, View submitBt) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(submitBt.getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //切换键盘
    public void toogleTheIme(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // With show flags 0 this shows or hides depending on the keyboard's current state.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    //获取键盘状态
    public void getImeStatue(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        boolean isOpen = imm.isActive();//isOpen若返回true，则表示输入法打开
    }
}
