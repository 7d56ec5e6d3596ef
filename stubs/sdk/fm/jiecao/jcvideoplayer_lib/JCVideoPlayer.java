// Stand-in for JCVideoPlayer's player view: a cover image and a start button that plays the URL in a VideoView
// (MediaPlayer on a SurfaceView). One player plays at a time.
package fm.jiecao.jcvideoplayer_lib;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

public class JCVideoPlayer extends FrameLayout implements View.OnClickListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    private static JCVideoPlayer sPlaying;

    public ImageView thumbImageView;
    public ImageView startButton;
    private String mUrl;
    private VideoView mVideo;

    public JCVideoPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundColor(Color.BLACK);
        thumbImageView = new ImageView(context);
        thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        addView(thumbImageView);
        startButton = new ImageView(context);
        startButton.setImageResource(android.R.drawable.ic_media_play);
        startButton.setOnClickListener(this);
        addView(startButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
    }

    /**
     * The title is ignored in this stub, so JCVideoPlayerStandard shows none, unlike the library's
     * standard player, which shows it in its top bar.
     */
    public boolean setUp(String url, String title) {
        release();
        mUrl = url;
        return true;
    }

    @Override
    public void onClick(View v) {
        if (mVideo != null || TextUtils.isEmpty(mUrl)) {
            return;
        }
        releaseAllVideos();
        sPlaying = this;
        mVideo = new VideoView(getContext());
        mVideo.setOnPreparedListener(this);
        mVideo.setOnCompletionListener(this);
        mVideo.setOnErrorListener(this);
        addView(mVideo, 0, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        startButton.setVisibility(GONE);
        mVideo.setVideoPath(mUrl);
        mVideo.start();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        thumbImageView.setVisibility(GONE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        release();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        release();
        return true;
    }

    /** Stops playback and shows the cover again; nothing to do on an idle player. */
    public void release() {
        if (mVideo != null) {
            mVideo.stopPlayback();
            removeView(mVideo);
            mVideo = null;
            sPlaying = null;
        }
        thumbImageView.setVisibility(VISIBLE);
        startButton.setVisibility(VISIBLE);
    }

    public static void releaseAllVideos() {
        if (sPlaying != null) {
            sPlaying.release();
        }
    }
}
