package com.elneto.sunny.common;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

/**
 * Video recording settings and the recorder launch. The result comes back to the caller's
 * onActivityResult with REQUEST_CODE_RECORD.
 */
public class Contant {

    /** 家长录制视频的最长时长（秒） */
    public static final int PARENT_DURATION_MAX_LIMIT = 15;

    /**
     * The caller matches this code in onActivityResult, so it must differ from the caller's other
     * request codes.
     */
    public static final int REQUEST_CODE_RECORD = 123;

    /**
     * 打开录像
     *
     * @param maxDuration 最长时长（秒）
     */
    public static void startRecordActivity(Activity activity, int maxDuration) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // The camera app reads EXTRA_DURATION_LIMIT in seconds.
        intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, maxDuration);
        activity.startActivityForResult(intent, REQUEST_CODE_RECORD);
    }
}
