/*
 * Broadcast receiver that, on each delivery, reads mobile and Wi-Fi state from ConnectivityManager
 * and forwards the outcome to two weakly held OnNetChangeListener targets, one set for an activity
 * and one for a fragment. When neither network is connected it also loads the current user's
 * upload batches through UploadBatchDao and, if any batch is uploading, builds a notification
 * aimed at TransmissionActivity. Nothing happens unless the fragment listener has been set, and
 * listeners reach only the receiver instance whose setters were called.
 */
package com.elneto.sunny.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.RemoteViews;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.activity.TransmissionActivity;
import com.elneto.sunny.bean.UploadBatch;
import com.elneto.sunny.db.UploadBatchDao;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ConnectionChangeReceiver extends BroadcastReceiver {
    private static final int NOTIFICATION_FLAG = 1;
    private UploadBatchDao uploadBatchDao;
    private NotificationManager manager;

    /**
     * Held weakly and null until its setter runs; this field alone gates all work in onReceive.
     */
    private WeakReference<OnNetChangeListener> fragmentChangeListener ;
    private WeakReference<OnNetChangeListener> activityChangeListener;

    @Override
    public void onReceive(Context context, Intent intent) {
        // Both are rebuilt from the incoming context on every broadcast rather than kept between
        // calls.
        uploadBatchDao = new UploadBatchDao(context);
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context
                .CONNECTIVITY_SERVICE);
        // Either of these is null on devices without that network type, and then counts as not connected.
        NetworkInfo mobNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo wifiNetInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // An activity listener set on its own is never called, because this check comes first.
        if (fragmentChangeListener != null) {
            // Both networks must be down to count as offline; either one connected takes the
            // connectNet branch.
            if ((mobNetInfo == null || !mobNetInfo.isConnected()) && (wifiNetInfo == null || !wifiNetInfo.isConnected())) {
                List<UploadBatch> uploadBatches = new ArrayList<>();
                uploadBatches.clear();
                // The application context must be a SunnyApplication whose getCurrentUser result
                // is non-null, since getUserId is called on it.
                uploadBatches.addAll(uploadBatchDao.getUpLoadBatchs(((SunnyApplication) context.getApplicationContext())
                        .getCurrentUser().getUserId()));
                boolean isUploading = false;
                // Stops at the first batch in UPLOAD_STATE_UPLOADING; an empty list leaves
                // isUploading false.
                for (int i = 0; i < uploadBatches.size(); i++) {
                    if (uploadBatches.get(i).getUpLoadState() == UploadBatch.UPLOAD_STATE_UPLOADING) {
                        isUploading = true;
                        break;
                    }
                }

                if (isUploading) {
                    Notification notification = new Notification();
                    notification.icon = R.drawable.icon_logo;
                    RemoteViews contentView = new RemoteViews(context.getPackageName(), R.layout.notification);
                    contentView.setImageViewResource(R.id.imageView, R.drawable.icon_logo);

                    notification.contentView = contentView;
                    notification.tickerText = "上传遇到问题";
                    notification.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE;
                    Intent intentNetChange = new Intent();
                    intentNetChange.addCategory(Intent.CATEGORY_DEFAULT);
                    intentNetChange.setClass(context, TransmissionActivity.class);
                    intentNetChange.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    PendingIntent pIntent = PendingIntent.getActivity(context, 0, intentNetChange, 0);
                    notification.number += 1;
                    notification.flags = Notification.FLAG_AUTO_CANCEL;
                }

                // The activity listener hears first, then the fragment; get() is checked because
                // either target may already have been collected.
                if (activityChangeListener != null && activityChangeListener.get() != null) {
                    activityChangeListener.get().disconnectNet();
                }

                if (fragmentChangeListener != null && fragmentChangeListener.get() != null) {
                    fragmentChangeListener.get().disconnectNet();
                }

            } else {
                if (activityChangeListener != null && activityChangeListener.get() != null) {
                    activityChangeListener.get().connectNet();
                }

                if (fragmentChangeListener != null && fragmentChangeListener.get() != null) {
                    fragmentChangeListener.get().connectNet();
                }
            }
        }
    }

    /**
     * Replaces any earlier fragment listener; the weak reference lets the fragment be collected
     * while still registered.
     */
    public void setFragmentNetChangeListener(OnNetChangeListener netChangeListener) {
        this.fragmentChangeListener = new WeakReference<>(netChangeListener);
    }

    public void setActivityNetChangeListener(OnNetChangeListener netChangeListener) {
        this.activityChangeListener = new WeakReference<>(netChangeListener);
    }

    /**
     * Fired from onReceive: disconnectNet when both mobile and Wi-Fi are down, connectNet
     * otherwise.
     */
    public interface OnNetChangeListener {
        void disconnectNet();

        void connectNet();
    }
}
