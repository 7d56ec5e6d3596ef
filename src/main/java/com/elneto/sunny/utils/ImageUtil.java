package com.elneto.sunny.utils;

public class ImageUtil {

    public static String getTempFileName() {
        return ImageUtils.getTempFileName();
    }

    public static int getImageWidth(String path) {
        return ImageUtils.getImageWidth(path);
    }

    public static int getImageHigh(String path) {
        return ImageUtils.getImageHigh(path);
    }
}
