/*
 * Grid adapter that lists audio clips, each cell showing its length as mm:ss. Tapping a cell plays
 * the clip from a cache file under AUDIO_DIR, named by hashing its URL. If that file is missing, a
 * worker thread downloads it first. The player, countdown timer, tapped cell's views and clip
 * length are static fields, so one clip plays at a time across instances and static onPause can
 * stop it. Once a second a Timer posts the remaining seconds to playHandler, which writes them
 * into the cell; stopping restores the full length and the start icon, and a finished download
 * starts playback through mHandler.
 */
package com.elneto.sunny.adapter;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.easemob.chat.EMChatManager;
import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.bean.AudioInfo;
import com.elneto.sunny.tools.ImageCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpException;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.methods.GetMethod;

public class AudioAdapter extends BaseAdapter {
    Context mContext;
    private static final int DOWNLOAD_FINALLY = 1002;
    private static final int UPDATE_PROGRESS_BAR = 1001;
    /**
     * Shared by every adapter instance, together with the other static playback fields below.
     */
    private static boolean isPlaying = false;
    private static MediaPlayer mediaPlayer;
    private static Timer timer;
    private static TextView timeView;
    private static ImageView commBtn;
    /**
     * Length in seconds of the tapped clip; it seeds the countdown and restores the label when
     * playback stops.
     */
    private static int time;
    List<AudioInfo> mAudios;
    
    public AudioAdapter(Context context, List<AudioInfo> audios) {
        this.mContext = context;
        this.mAudios = audios;
    }

   
    /**
     * msg.what carries the remaining seconds, e.g. 75 gives mm 1 and ss 15, shown as "01:15".
     */
    private Handler playHandler = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            int mm = msg.what / 60;
            int ss = msg.what % 60;
            String timeStr = (mm < 10 ? "0" + mm : "" + mm) + ":" + (ss < 10 ? "0" + ss : "" + ss);
            timeView.setText(timeStr);
        }
    };

    /**
     * Static so a screen can stop playback without holding the adapter; the audio service comes
     * from the tapped time view's context, and the label is reset to the clip's full length.
     */
    public static void onPause() {
        if (isPlaying) {
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.release();
                timer.cancel();
                ((AudioManager) timeView.getContext().getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
                int mm = time / 60;
                int ss = time % 60;
                String timeStr = (mm < 10 ? "0" + mm : "" + mm) + ":" + (ss < 10 ? "0" + ss : "" + ss);
                timeView.setText(timeStr);
                commBtn.setImageResource(R.drawable.audio_start);
            }
            // The playing flag is cleared even when no player exists.
            isPlaying = false;
        }
    }

    public int getCount() {
        return mAudios.size();
    }

    /**
     * Swaps the backing list without notifying observers; the caller must refresh the grid.
     */
    public void setRadios(ArrayList<AudioInfo> radios) {
        this.mAudios = radios;
      
    }

    /**
     * Returns the position itself, not the AudioInfo, and every item id is 0.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return 0;
    }
    
    /**
     * Handler() binds to the looper of the thread that builds the adapter, so download messages
     * are handled there.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UPDATE_PROGRESS_BAR: // 更新进度
                    int progress = ((Integer) msg.obj).intValue();
                break;
                case DOWNLOAD_FINALLY:
                    File file = (File) msg.obj;
                    // 下载失败时可能没有文件
                    if (file != null && !isPlaying) {
                        playVoice(file.getAbsolutePath());
                    }
                    break;
            }

        }
    };

    
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder h;
        if (convertView == null) {
            View item_audio = LayoutInflater.from(mContext).inflate(R.layout.grid_item_audio, null);
            // The holder is tagged on the frame so the click listener can read it. It is also
            // tagged on the root so a recycled convertView yields it.
            final View view = item_audio.findViewById(R.id.frame);          
            final ProgressBar progressBar = (ProgressBar) item_audio.findViewById(R.id.progressBar);
            progressBar.setMax(100);
            final TextView timeTxt = (TextView) item_audio.findViewById(R.id.time_txt);
            h = new Holder();
            h.progressBar = progressBar;
            h.timeTxt = timeTxt;
            view.setTag(h);

            // The listener is made once per inflated cell, so it reads the clip index from the
            // holder tag, which getView updates on every bind.
            view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Any tap while a clip plays stops it, even a tap on a different cell.
                    if (isPlaying) {
                        stopPlayVoice(); 
                    } else {
                        timeView = (TextView) v.findViewById(R.id.time_txt);
                        Holder h = (Holder) v.getTag();
                        time = mAudios.get(h.pos).getLength();
                        commBtn = (ImageView) v.findViewById(R.id.comm_btn);
                        String filePath = mAudios.get(h.pos).getFile();
                        // The same URL always hashes to the same cache name, so a second tap plays
                        // from disk without downloading.
                        String hashName = ImageCache.hashKeyForDisk(filePath);
                        final File localFile = new File(SunnyApplication.AUDIO_DIR, hashName);

                        if (localFile.exists()) {
                            playVoice(localFile.getAbsolutePath());
                        } else {
                            progressBar.setVisibility(View.GONE);
                            DownLoadTask mDownLoadTask = new DownLoadTask(mAudios.get(h.pos), localFile.getAbsolutePath());
                            mDownLoadTask.start();
                        }
                    }

                }
            });

            h.v = view;
            item_audio.setTag(h);
            convertView = item_audio;
        } else {
            h = (Holder) convertView.getTag();

        }

        // Rebinding a recycled cell points the shared listener at the new position.
        h.pos = position;
        AudioInfo audio = mAudios.get(position);
        // A positive length is shown, e.g. 5 gives "00:05"; zero or negative hides the label but
        // keeps its space.
        if (audio.getLength() > 0) {
            h.timeTxt.setVisibility(View.VISIBLE);
            int length = audio.getLength();
            int mm = length / 60;
            int ss = length % 60;
            String timeStr = (mm < 10 ? "0" + mm : "" + mm) + ":" + (ss < 10 ? "0" + ss : "" + ss);
            h.timeTxt.setText(timeStr);
        } else {
            h.timeTxt.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * 播放声音
     * 
     * @param filePath
     */
    public void playVoice(String filePath) {
        // A missing file makes this a no-op, leaving the playing flag unchanged.
        if (!(new File(filePath).exists())) {
            return;
        }
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        mediaPlayer = new MediaPlayer();
        // 根据设置选择扬声器或听筒
        if (EMChatManager.getInstance().getChatOptions().getUseSpeaker()) {
            audioManager.setMode(AudioManager.MODE_NORMAL);
            audioManager.setSpeakerphoneOn(true);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_RING);
        } else {
            audioManager.setSpeakerphoneOn(false);// 关闭扬声器
            // 把声音设定成Earpiece（听筒）出来，设定为正在通话中
            audioManager.setMode(AudioManager.MODE_IN_CALL);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        try {
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Released and nulled before stopPlayVoice so that method does not stop a
                    // released player.
                    mediaPlayer.release();
                    mediaPlayer = null;
                    stopPlayVoice();
                }
            });
            // The flag is set before starting so a tap from here on stops instead of starting a
            // second clip.
            isPlaying = true;
            mediaPlayer.start();
            // The task copies the clip length into its own counter; a 10-second clip posts 9, 8, 7
            // and so on, one per second after a one-second delay.
            TimerTask task = new TimerTask() {
                int time = AudioAdapter.time;

                public void run() {
                    time--;
                    playHandler.sendEmptyMessage(time);
                }
            };
            // A daemon timer, so it does not keep the process alive.
            timer = new Timer(true);
            timer.schedule(task, 1000, 1000);
            showAnimation();
        } catch (Exception e) {
            // On a failed prepare the player is released and nulled, then the shared stop path
            // resets the icon, audio mode and flag.
            mediaPlayer.release();
            mediaPlayer = null;
            stopPlayVoice();
        }

    }

    private void showAnimation() {
        // 播放动画
        commBtn.setImageResource(R.drawable.audio_end);
    }

    /**
     * Restores the start icon, stops and releases any player, resets the audio mode, cancels the
     * countdown and writes the full length back into the tapped cell.
     */
    public void stopPlayVoice() {
        if (commBtn != null) {
            commBtn.setImageResource(R.drawable.audio_start);
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
        }
        ((AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE)).setMode(AudioManager.MODE_NORMAL);
        if (timer != null) {
            timer.cancel();
            int mm = time / 60;
            int ss = time % 60;
            String timeStr = (mm < 10 ? "0" + mm : "" + mm) + ":" + (ss < 10 ? "0" + ss : "" + ss);
            timeView.setText(timeStr);
        }

        isPlaying = false;
        // Rebinding the grid resets every cell's label from its clip data.
        this.notifyDataSetChanged();
    }

    /**
     * Per-cell views plus the clip index last bound to that cell.
     */
    class Holder {
        View v;
        ProgressBar progressBar;
        TextView timeTxt;
        int pos;
    }

    /**
     * Same replacement as setRadios; observers are not notified here either.
     */
    public void setDetail(ArrayList<AudioInfo> audios) {
        mAudios = audios;
    }

    /**
     * 下载
     */
    private class DownLoadTask extends Thread {
        private AudioInfo info;
        private String localPath;

        public DownLoadTask(AudioInfo info, String localPath) {
            this.info = info;
            this.localPath = localPath;
        }

        /**
         * Runs on a worker thread. DOWNLOAD_FINALLY is always posted at the end, carrying the file
         * or null if the download failed; the main-thread handler then plays it unless a clip is
         * already playing.
         */
        @Override
        public void run() {
            super.run();
            InputStream inStream = null;
            GetMethod httpGet = null;
            File newFile = null;
            // Counts failed attempts; it is checked against the sleep-and-continue limit in both
            // catch blocks.
            int time = 0;
            // Leaves by break after a full copy or after an error; newFile is non-null afterwards
            // only on success.
            while (true) {
                try {
                    HttpClient httpClient = ApiClient.getHttpClient();
                    httpGet = ApiClient.getHttpGet(info.getFile(), null, null);
                    // A non-200 status becomes an HttpException, which is caught before the
                    // IOException clause because it is a subclass.
                    if (httpClient.executeMethod(httpGet) != HttpStatus.SC_OK) {
                        throw new HttpException(httpGet.getStatusLine().toString());
                    }
                    inStream = httpGet.getResponseBodyAsStream();
                    newFile = new File(localPath);
                    newFile.getParentFile().mkdirs();
                    FileOutputStream ofs = null;
                    try {
                        ofs = new FileOutputStream(newFile);
                        byte[] buf = new byte[1024];
                        int size;
                        int downloadSize = 0;
                        // Copies in 1 KB chunks and posts a percentage each time, e.g. 51200 of
                        // 204800 bytes gives 25; an unknown size of 0 reports 0.
                        while (-1 != (size = inStream.read(buf))) {
                            ofs.write(buf, 0, size);
                            downloadSize += size;
                            int progress = 0;
                            if (info.m_size != 0) {
                                progress = downloadSize * 100 / info.m_size;
                            }
                            Message msg = mHandler.obtainMessage(UPDATE_PROGRESS_BAR, Integer.valueOf(progress));
                            mHandler.sendMessage(msg);
                        }
                    } finally {
                        if (inStream != null) {
                            inStream.close();
                        }
                        if (ofs != null) {
                            ofs.close();
                        }
                    }

                    // Reached only after the body has been fully written and both streams closed.
                    break;

                } catch (HttpException e) {
                    time++;
                    if (time < 1) {
                        try {
                            Thread.sleep(1000);
                            continue;
                        } catch (InterruptedException e1) {
                            break;
                        }
                    }
                    e.printStackTrace();
                    break;
                } catch (IOException e) {
                    time++;
                    if (time        < 1) {
                        try {
                            Thread.sleep(1000);
                            continue;
                        } catch (InterruptedException e1) {
                        }
                    }
                    // A partial file is deleted and newFile cleared so the handler receives null
                    // and plays nothing.
                    if (newFile != null) {
                        newFile.delete();
                        newFile = null;
                    }
                    e.printStackTrace();
                    break;
                } finally {
                    // Runs on every pass, success or error, so the connection goes back to the
                    // client.
                    httpGet.releaseConnection();
                }
            }
            // Sends the file, or null after a failure, to the handler bound in the adapter.
            mHandler.sendMessage(mHandler.obtainMessage(DOWNLOAD_FINALLY, newFile));
        }
    }
}
