/*
 * Converts a string to pinyin one char at a time, using lowercase syllables without tone marks and
 * v for ü. For a char with several readings, only the first reading returned is used. Chars at or
 * below 128, and chars for which the library gives nothing, are copied unchanged, so digits and
 * Latin letters in mixed text stay as they are.
 */
package com.elneto.sunny.utils;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class PinYinUtil {

    /**
     * 汉字转换为拼音, 其它字符保持不变
     */
    public static String converterToSpell(String chines) {
        StringBuilder pinyinName = new StringBuilder();
        HanyuPinyinOutputFormat defaultFormat = new HanyuPinyinOutputFormat();
        defaultFormat.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        defaultFormat.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        defaultFormat.setVCharType(HanyuPinyinVCharType.WITH_V);
        for (char c : chines.toCharArray()) {
            String[] pinyin = null;
            if (c > 128) {
                try {
                    pinyin = PinyinHelper.toHanyuPinyinStringArray(c, defaultFormat);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // A null or empty result, or an exception from the library, falls back to appending
            // the char itself.
            if (pinyin != null && pinyin.length > 0) {
                pinyinName.append(pinyin[0]);
            } else {
                pinyinName.append(c);
            }
        }
        return pinyinName.toString();
    }
}
