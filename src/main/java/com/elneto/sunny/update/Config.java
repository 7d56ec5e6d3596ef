package com.elneto.sunny.update;

import android.os.Environment;

public class Config {
    /**
     * Both versions start at 0 and are meant to be set at runtime.
     */
    public static int localVersion = 0; // 本地软件版本号
    public static int serverVersion = 0; // 服务器版本
    /**
     * Folder on external storage (what /sdcard points to) for downloaded update packages.
     */
    public static final String savePath = Environment.getExternalStorageDirectory().getPath() + "/MibabyDown/"; // 下载文件的保存目录
    public static final String saveFileName = savePath + "Mibaby.apk"; // 下载到本地存储时的名字
}
