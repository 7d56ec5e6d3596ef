/*
 * Downloads an application package in the background, shows the progress in a notification, then
 * opens the installer if the file passes the check. onStartCommand posts the first notification
 * and starts a worker thread. downloadApk streams the file and posts progress to the main thread.
 * finishDownload then runs there once to update the notification, install or delete the file, and
 * stop the service.
 */
package com.elneto.sunny.update;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import com.elneto.sunny.R;
import com.elneto.sunny.activity.SplashActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * 后台下载新版本: 通知栏显示进度, 下载完成后做与启动页相同的签名校验并打开安装界面
 */
public class UpdateService extends Service {
    /**
     * A single id, so every update replaces the same notification.
     */
    private static final int NOTIFY_ID = 0x101;

    private NotificationManager manager;
    private Notification.Builder builder;
    /**
     * Main-thread handler: the worker thread posts all notification and activity work through it,
     * so builder is used on one thread only.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reads the download URL; the notification title defaults to the app name.
        final String download = intent.getStringExtra("download");
        int titleId = intent.getIntExtra("titleId", R.string.app_name);
        manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        builder = new Notification.Builder(this).setSmallIcon(R.drawable.icon_logo)
                .setContentTitle(getString(titleId)).setContentText("正在下载...")
                .setOngoing(true).setProgress(100, 0, false);
        manager.notify(NOTIFY_ID, builder.build());
        // Network I/O runs off the main thread, and its result is handed back through handler.
        new Thread() {
            public void run() {
                final boolean ok = downloadApk(download);
                handler.post(new Runnable() {
                    public void run() {
                        finishDownload(ok);
                    }
                });
            }
        }.start();
        // The service is not restarted after being killed, so an interrupted download is not
        // resumed.
        return START_NOT_STICKY;
    }

    // 下载到 Config.saveFileName, 出错时返回 false(不完整的安装包通不过签名校验)
    private boolean downloadApk(String download) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(download).openConnection();
            conn.connect();
            // The length is -1 when the server sends none; progress then stays at 0 and no
            // progress update is posted.
            int length = conn.getContentLength();
            InputStream is = conn.getInputStream();
            new File(Config.savePath).mkdirs();
            FileOutputStream fos = new FileOutputStream(Config.saveFileName);
            int count = 0, last = 0;
            byte[] buf = new byte[1024 * 20];
            int numread;
            while ((numread = is.read(buf)) > 0) {
                fos.write(buf, 0, numread);
                count += numread;
                // Integer percent: 52,000 of 1,000,000 bytes gives 5.
                final int progress = length > 0 ? (int) (((float) count / length) * 100) : 0;
                if (progress - last >= 5) { // 每5%更新一次通知
                    // last holds the percent last shown; when it is 5, the next post waits for 10
                    // or more.
                    last = progress;
                    handler.post(new Runnable() {
                        public void run() {
                            builder.setProgress(100, progress, false).setContentText(progress + "%");
                            manager.notify(NOTIFY_ID, builder.build());
                        }
                    });
                }
            }
            fos.close();
            is.close();
            // True means only that the stream ended, not that the file is valid; finishDownload
            // still checks it.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    private void finishDownload(boolean ok) {
        File file = new File(Config.saveFileName);
        // Installs only when the download ended and SplashActivity.isSignedLikeThisApp accepts the
        // file.
        boolean install = ok && SplashActivity.isSignedLikeThisApp(this, file);
        // Clears the ongoing flag and the progress bar so the final notification can be dismissed.
        builder.setOngoing(false).setProgress(0, 0, false).setContentText(install ? "下载完成" : "下载失败");
        manager.notify(NOTIFY_ID, builder.build());
        if (install) {
            Intent intent = new Intent();
            // This flag is required to start an activity from a service context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive");
            startActivity(intent);
        } else {
            Log.e("UpdateService", "下载失败或签名不一致: " + file);
            // A failed or rejected file is removed so that it is not left on disk for a later
            // install.
            file.delete();
        }
        // The service stops after either outcome.
        stopSelf();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is started only, not bound.
        return null;
    }
}
