package com.elneto.sunny.adapter;

import android.media.MediaPlayer;
import android.view.View;

import java.io.File;

/**
 * Plays one voice clip when its view is clicked; a second click on the playing clip stops it.
 * Only one clip plays at a time: isPlaying and currentPlayListener describe the clip playing now,
 * so other players (such as the recorder) can stop it first.
 */
public class VoicePlayClickListener implements View.OnClickListener {

    public static boolean isPlaying = false;
    public static VoicePlayClickListener currentPlayListener = null;

    private String filePath;
    private MediaPlayer mediaPlayer;

    public VoicePlayClickListener(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public void onClick(View v) {
        if (isPlaying) {
            boolean same = currentPlayListener == this;
            currentPlayListener.stopPlayVoice();
            if (same) {
                return;
            }
        }
        playVoice(filePath);
    }

    public void playVoice(String filePath) {
        if (!(new File(filePath).exists())) {
            return;
        }
        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    stopPlayVoice();
                }
            });
            isPlaying = true;
            currentPlayListener = this;
            mediaPlayer.start();
        } catch (Exception e) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    public void stopPlayVoice() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        isPlaying = false;
        currentPlayListener = null;
    }
}
