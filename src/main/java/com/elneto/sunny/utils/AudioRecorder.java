/*
 * Records microphone audio to an AMR file and, while recording, reports the volume level to a
 * handler about ten times a second from a background thread. startRecording must be called first.
 * stopRecoding or discardRecording then release the recorder: the first returns the length in
 * seconds, or NO_PERMISSION when nothing was captured, and the second deletes the file.
 */
package com.elneto.sunny.utils;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.io.File;

/**
 * 录音(amr), 录音时把音量等级 0-13 作为 msg.what 发给 handler
 */
public class AudioRecorder {

    // 没有录音权限(录音失败或文件为空)
    public static final int NO_PERMISSION = -1011;

    /**
     * The current recorder, or null when idle; the polling thread compares against it to tell
     * whether its own recording is still current.
     */
    private MediaRecorder recorder;
    /**
     * Volatile because the polling thread reads it while the caller's thread clears it.
     */
    private volatile boolean isRecording = false;
    private long startTime;
    private File file;
    private Handler handler;

    public AudioRecorder(Handler handler) {
        this.handler = handler;
    }

    public String startRecording(String dir, String fileName, Context context) throws Exception {
        file = new File(dir, fileName);
        final MediaRecorder mediaRecorder = new MediaRecorder();
        // Assigned before the thread starts so that the loop's identity check holds from its first
        // pass; a later startRecording replaces it and ends this loop.
        recorder = mediaRecorder;
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mediaRecorder.setAudioChannels(1);
        // Mono narrowband AMR at 8 kHz.
        mediaRecorder.setAudioSamplingRate(8000);
        mediaRecorder.setOutputFile(file.getAbsolutePath());
        // prepare must come before start; both throw to the caller on failure.
        mediaRecorder.prepare();
        // Set before the poller starts, so its loop condition is true at once.
        isRecording = true;
        mediaRecorder.start();
        startTime = System.currentTimeMillis();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    while (isRecording && recorder == mediaRecorder) {
                        Message msg = new Message();
                        // Scales the peak amplitude since the last call, 0 to 32767, to a level
                        // from 0 to 13: 16384 gives 16384*13/32767 = 6.
                        msg.what = mediaRecorder.getMaxAmplitude() * 13 / 0x7FFF;
                        handler.sendMessage(msg);
                        Thread.sleep(100);
                    }
                } catch (Exception e) {
                    // 录音已停止
                    Log.e("AudioRecorder", e.toString());
                }
            }
        }).start();
        Log.d("AudioRecorder", "start voice recording to file:" + file.getAbsolutePath());
        return file.getAbsolutePath();
    }

    /**
     * Stops, releases and deletes; stop may throw, so release still runs after a caught failure.
     */
    public void discardRecording() {
        if (recorder != null) {
            isRecording = false;
            try {
                recorder.stop();
            } catch (Exception e) {
                e.printStackTrace();
            }
            recorder.release();
            recorder = null;
        }
        // Deletes the file even when no recorder was active.
        if (file != null && file.exists()) {
            file.delete();
        }
    }

    /**
     * 返回录音秒数; NO_PERMISSION 表示没有录到声音
     */
    public int stopRecoding() {
        // When no recording is in progress, the length is 0 seconds.
        if (recorder == null) {
            return 0;
        }
        // Cleared first so that the poller stops before the recorder is released.
        isRecording = false;
        boolean stopped = true;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            // 没有录到数据时 stop 会失败
            stopped = false;
        }
        recorder.release();
        recorder = null;
        // A failed stop, a missing file or an empty file all count as no audio: the file is
        // removed and NO_PERMISSION is returned.
        if (!stopped || file == null || !file.exists() || file.length() == 0) {
            if (file != null) {
                file.delete();
            }
            return NO_PERMISSION;
        }
        // Whole seconds since start, rounded down: 2,900 ms gives 2.
        return (int) ((System.currentTimeMillis() - startTime) / 1000);
    }

    /**
     * Still set after stop or discard, even when the file has been deleted.
     */
    public File getFile() {
        return file;
    }
}
