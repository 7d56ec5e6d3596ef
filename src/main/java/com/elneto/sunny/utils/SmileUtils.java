/*
 * Turns emoticon codes in text into inline images. A fixed map, built when the class loads, lists
 * the 35 [ee_N] and 21 [a_N] codes with their drawable names. getSmiledText finds each pattern
 * match and keeps only codes in the map. It attaches an ImageSpan over the code for the drawable
 * looked up by name at runtime, and the characters themselves stay in the text.
 */
package com.elneto.sunny.utils;

import android.content.Context;
import android.text.Spannable;
import android.text.style.ImageSpan;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 表情: 文本中的代码 [ee_1]..[ee_35] (普通表情) 和 [a_1]..[a_21] (宝宝表情) 显示为同名图片
 */
public class SmileUtils {

    private static final Spannable.Factory spannableFactory = Spannable.Factory.getInstance();

    /**
     * The pattern is wider than the map: [ee_99] matches but has no entry, so it stays plain text.
     */
    private static final Pattern CODE = Pattern.compile("\\[(ee|a)_\\d+\\]");

    // 代码 -> 图片名
    private static final Map<String, String> emoticons = new HashMap<String, String>();

    static {
        for (int i = 1; i <= 35; i++) {
            emoticons.put("[ee_" + i + "]", "ee_" + i);
        }
        for (int i = 1; i <= 21; i++) {
            emoticons.put("[a_" + i + "]", "a_" + i);
        }
    }

    /**
     * 把文本中的表情代码替换为图片
     */
    public static Spannable getSmiledText(Context context, CharSequence text) {
        // Null text gives an empty Spannable instead of an error.
        Spannable spannable = spannableFactory.newSpannable(text == null ? "" : text);
        Matcher matcher = CODE.matcher(spannable);
        while (matcher.find()) {
            String name = emoticons.get(matcher.group());
            if (name != null) {
                // The drawable is found by name at runtime; a name with no drawable in the package
                // gives id 0, and that code stays plain text.
                int resId = context.getResources().getIdentifier(name, "drawable", context.getPackageName());
                if (resId != 0) {
                    spannable.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
        }
        return spannable;
    }

    /**
     * 表情 (普通 ee_N, 宝宝 a_N) 的代码, 带图片
     */
    public static Spannable getSpannable(Context context, String name) {
        // Only a name that is in the map gets an image, so an unknown name comes back as bracketed
        // plain text.
        return getSmiledText(context, "[" + name + "]");
    }

    public static boolean containsKey(String key) {
        return emoticons.containsKey(key);
    }
}
