package com.elneto.sunny.utils;

import java.io.File;

public class FileSizeUtil {

    /**
     * 文件或文件夹大小(字节)
     */
    public static long getFileSize(File file) throws Exception {
        return FileUtils.getDirSize(file);
    }
}
