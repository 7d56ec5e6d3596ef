/*
 * Path and size helpers for plain java.io files. They take file names apart by slicing strings,
 * give sizes in KB or recursive bytes, format a byte count for display, and empty a directory tree
 * while keeping its folders.
 */
package com.elneto.sunny.utils;

import java.io.File;
import java.text.DecimalFormat;

public class FileUtils {

    /**
     * 文件名(带扩展名)
     */
    public static String getFileName(String filePath) {
        // With no separator, lastIndexOf is -1 and the whole string is returned; a path that ends
        // in a separator gives an empty string.
        return filePath.substring(filePath.lastIndexOf(File.separator) + 1);
    }

    /**
     * 文件名(不带扩展名)
     */
    public static String getFileNameNoFormat(String filePath) {
        String name = getFileName(filePath);
        int point = name.lastIndexOf('.');
        // point > 0 keeps a name that only starts with a dot, such as .nomedia, whole; a.b.c gives
        // a.b.
        return point > 0 ? name.substring(0, point) : name;
    }

    /**
     * 文件大小(KB)
     */
    public static int getFileSizeK(String filePath) {
        // Integer division truncates, so 2047 bytes give 1.
        return (int) (new File(filePath).length() / 1024);
    }

    /**
     * 文件夹大小(字节), 递归; 文件夹为空或不存在时为0
     */
    public static long getDirSize(File dir) {
        if (dir == null || !dir.exists()) {
            return 0;
        }
        if (dir.isFile()) {
            return dir.length();
        }
        long size = 0;
        // listFiles returns null on an I/O error, and such a directory then adds nothing.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File file : files) {
                size += getDirSize(file);
            }
        }
        return size;
    }

    public static String formatFileSize(long fileS) {
        // #.00 always prints two decimals: 1023 gives 1023.00B, and 1536 gives 1536 / 1024 =
        // 1.50KB.
        DecimalFormat df = new DecimalFormat("#.00");
        // Zero is handled apart because #.00 would print it as .00.
        if (fileS == 0) {
            return "0B";
        } else if (fileS < 1024) {
            return df.format((double) fileS) + "B";
        } else if (fileS < 1048576) {
            return df.format((double) fileS / 1024) + "KB";
        } else if (fileS < 1073741824) {
            return df.format((double) fileS / 1048576) + "MB";
        }
        return df.format((double) fileS / 1073741824) + "GB";
    }

    /**
     * 删除文件夹下的所有文件, 保留文件夹
     */
    public static void deleteAllFiles(File root) {
        if (root == null) {
            return;
        }
        File[] files = root.listFiles();
        if (files != null) {
            for (File f : files) {
                // Subdirectories are emptied but not deleted, so the folder structure stays in
                // place.
                if (f.isDirectory()) {
                    deleteAllFiles(f);
                } else {
                    f.delete();
                }
            }
        }
    }
}
