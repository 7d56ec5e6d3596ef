package com.elneto.sunny.update;

public class Config {
    /**
     * Both versions start at 0 and are meant to be set at runtime.
     */
    public static int localVersion = 0; // 本地软件版本号
    public static int serverVersion = 0; // 服务器版本
    /**
     * Fixed external storage path for downloaded update packages.
     */
    public static final String savePath = "/sdcard/MibabyDown/"; // 下载文件的保存目录
    public static final String saveFileName = savePath + "Mibaby.apk"; // 下载到本地存储时的名字
}
