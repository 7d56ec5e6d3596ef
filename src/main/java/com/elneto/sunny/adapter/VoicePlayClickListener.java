package com.elneto.sunny.adapter;

/**
 * The voice clip playing now: isPlaying and currentPlayListener describe it,
 * so other players (such as the recorder) can stop it first.
 */
public class VoicePlayClickListener {

    public static boolean isPlaying = false;
    public static VoicePlayClickListener currentPlayListener = null;

    /**
     * Clears the shared state no matter which instance calls it.
     */
    public void stopPlayVoice() {
        isPlaying = false;
        currentPlayListener = null;
    }
}
