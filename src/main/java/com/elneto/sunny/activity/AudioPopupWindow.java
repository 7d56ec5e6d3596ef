/*
 * Runs a full-screen popup that records a voice clip, or plays back an existing one, and then
 * writes the result into the caller's AudioInfo list and adapter. A flag field drives the main
 * button through four states: start recording, stop recording, play and stop playback. Timer tasks
 * run on a background thread and only post messages. Two handlers turn those messages into the
 * progress bar, the animation frames and the mm:ss text. The time, filePath, timer and mediaPlayer
 * fields are shared by the button handler, stopCord, playVoice and the playback completion
 * callback.
 */
package com.elneto.sunny.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.format.Time;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.easemob.chat.EMChatManager;
import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.adapter.LocalAudioAdapter;
import com.elneto.sunny.adapter.VoicePlayClickListener;
import com.elneto.sunny.bean.AudioInfo;
import com.elneto.sunny.utils.AudioRecorder;

import java.io.File;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AudioPopupWindow extends PopupWindow implements View.OnClickListener {

	/**
	 * Passed as the from argument to choose between a new recording and an existing clip.
	 */
	public static final int FROM_RECORD = 4;
	public static final int FROM_PLAY = 5;

	private static final int FLAG_START = 0;
	private static final int FLAG_STOP = 1;
	private static final int FLAG_PLAY = 2;
	private static final int FLAG_STOP_PLAY = 3;

	private TextView hintTxt;
	private ProgressBar progressBar;
	private TextView completeBtn;
	private TextView timeTxt;
	private LinearLayout recordLayout;
	private LinearLayout delLayout;
	private LinearLayout cencalLayout;
	private ImageView cordAudio;
	private ImageView record;
	private ImageView del;
	private ImageView cencal;
	private View contentView;
	private View backView;

	private PowerManager.WakeLock wakeLock;

	private AudioRecorder audioRecorder;

	private Activity context;

	/** 计时 */
	private int time;
	/**
	 * Set by stopCord from audioRecorder.stopRecoding(). A value above 0 means a clip was saved;
	 * any other value sends the popup back to the start state.
	 */
	private int length;
	private String filePath;
	/**
	 * Keeps the clip's original path, so Complete can remove the old list entry even after
	 * filePath has moved to a new recording.
	 */
	private String filePathBk;
	private int flag = FLAG_START;
	private int from = 0;
	private Timer timer;

	private MediaPlayer mediaPlayer;
	private int[] images = { R.drawable.postgrow_play_0,
			R.drawable.postgrow_play_1, R.drawable.postgrow_play_2,
			R.drawable.postgrow_play_3 };

	private ImageView rlAudio;

	private List<AudioInfo> audios;

	private LocalAudioAdapter mAdapter;

	/**
	 * This handler also goes to AudioRecorder. Messages 0–13 select one of four frames from
	 * images, in groups of two, four, four and four. Messages of 20 and up are recording ticks
	 * offset by 20, so they can never clash with frame values.
	 */
	private Handler mHandler = new Handler() {

		public void handleMessage(Message msg) {

			if (msg.what == 0 || msg.what == 1) {
				cordAudio.setImageResource(images[0]);
			} else if (msg.what == 2 || msg.what == 3 || msg.what == 4
					|| msg.what == 5) {
				cordAudio.setImageResource(images[1]);
			} else if (msg.what == 6 || msg.what == 7 || msg.what == 8
					|| msg.what == 9) {
				cordAudio.setImageResource(images[2]);
			} else if (msg.what == 10 || msg.what == 11 || msg.what == 12
					|| msg.what == 13) {
				cordAudio.setImageResource(images[3]);
			} else if (msg.what >= 20) {
				// The tick value 320 means 300 seconds, which is the progress bar's maximum. At
				// that point recording stops automatically and the time reads 5:00.
				if (msg.what >= 320) {
					Toast.makeText(context, "语音时长已满", Toast.LENGTH_LONG).show();
					timeTxt.setText("5:00");
					stopCord();
				} else {
					// Example: tick 95 gives 75 seconds, so the bar shows 75 and the text reads
					// 01:15.
					progressBar.setProgress(msg.what - 20);
					int mmInt = (msg.what - 20) / 60;
					int ssInt = (msg.what - 20) % 60;
					String mm = "";
					String ss = "";
					if (mmInt >= 10) {
						mm = mmInt + "";
					} else {
						mm = "0" + mmInt;
					}
					if (ssInt >= 10) {
						ss = ssInt + "";
					} else {
						ss = "0" + ssInt;
					}
					timeTxt.setText(mm + ":" + ss);
				}
			}
		}
	};

	/**
	 * Shows a number of seconds as mm:ss. It is used for the playback countdown and for resetting
	 * the display to a clip's full length.
	 */
	private Handler playTimeHandler = new Handler() {
		public void handleMessage(Message msg) {

			// The countdown can run past zero, so negative values are shown as 00:00.
			if (msg.what < 0) {
				msg.what = 0;
			}
			int mmInt = msg.what / 60;
			int ssInt = msg.what % 60;
			String mm = "";
			String ss = "";
			if (mmInt >= 10) {
				mm = mmInt + "";
			} else {
				mm = "0" + mmInt;
			}
			if (ssInt >= 10) {
				ss = ssInt + "";
			} else {
				ss = "0" + ssInt;
			}
			timeTxt.setText(mm + ":" + ss);
		}
	};

	public AudioPopupWindow(Activity context, List<AudioInfo> audios,
			LocalAudioAdapter adapter, int from, int index, ImageView rlAudio) {
		super();
		this.context = context;
		this.from = from;
		this.rlAudio = rlAudio;

		// In play mode, time starts as the stored clip length in seconds and filePath is the clip
		// being edited.
		if (from == FROM_PLAY) {
			filePath = audios.get(index).getFile();
			filePathBk = audios.get(index).getFile();
			time = audios.get(index).getLength();
		}
		this.audios = audios;
		mAdapter = adapter;

		PowerManager pm = (PowerManager) context
				.getSystemService(Context.POWER_SERVICE);
		// A dim-screen wake lock is held only while recording, between the start click and
		// stopCord or a failed start.
		wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "mibaby");
		audioRecorder = new AudioRecorder(mHandler);
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		contentView = inflater.inflate(R.layout.popupwindow_audio, null);
		setContentView(contentView);
		setWidth(LayoutParams.FILL_PARENT);
		setHeight(LayoutParams.FILL_PARENT);
		setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		contentView.startAnimation(AnimationUtils.loadAnimation(context,
				R.anim.fade_ins));

		hintTxt = (TextView) contentView.findViewById(R.id.isRecording);
		progressBar = (ProgressBar) contentView.findViewById(R.id.progressBar);
		// The maximum of 300 matches the 320 tick cutoff in mHandler, allowing five minutes of
		// recording.
		progressBar.setMax(300);
		completeBtn = (TextView) contentView.findViewById(R.id.complete);
		timeTxt = (TextView) contentView.findViewById(R.id.time);
		recordLayout = (LinearLayout) contentView
				.findViewById(R.id.recordLayout);
		delLayout = (LinearLayout) contentView.findViewById(R.id.delLayout);
		cencalLayout = (LinearLayout) contentView
				.findViewById(R.id.cencalLayout);
		cordAudio = (ImageView) contentView.findViewById(R.id.cordAudio);
		record = (ImageView) contentView.findViewById(R.id.record);
		del = (ImageView) contentView.findViewById(R.id.del);
		cencal = (ImageView) contentView.findViewById(R.id.cencal);
		backView = contentView.findViewById(R.id.backView);

		completeBtn.setOnClickListener(this);
		cordAudio.setOnClickListener(this);
		record.setOnClickListener(this);
		del.setOnClickListener(this);
		cencal.setOnClickListener(this);
		backView.setOnClickListener(this);

		if (from == FROM_RECORD) {
			setStartStatus();
			flag = FLAG_START;
		} else if (from == FROM_PLAY) {
			backView.setVisibility(View.GONE);
			recordLayout.setVisibility(View.VISIBLE);
			delLayout.setVisibility(View.VISIBLE);
			completeBtn.setVisibility(View.VISIBLE);
			hintTxt.setVisibility(View.GONE);
			flag = FLAG_PLAY;
			// Shows the clip's full length before playback starts.
			playTimeHandler.sendEmptyMessage(this.time);
			cordAudio
					.setImageResource(R.drawable.postgrow_start_audio_normal);
		}
	}

	/**
	 * Anchors the popup at the bottom of the parent; calling it again while shown does nothing.
	 */
	public void showPopupWindow(View parent) {
		if (!isShowing()) {
			showAtLocation(parent, Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * Returns the views to the record-start layout and drops the timer and player references.
	 * Callers set flag back to FLAG_START themselves.
	 */
	private void setStartStatus() {
		progressBar.setProgress(0);
		backView.setVisibility(View.VISIBLE);
		completeBtn.setVisibility(View.INVISIBLE);
		timeTxt.setText("00:00");
		hintTxt.setVisibility(View.VISIBLE);
		hintTxt.setText("轻触开始录音");
		recordLayout.setVisibility(View.INVISIBLE);
		delLayout.setVisibility(View.INVISIBLE);
		cencalLayout.setVisibility(View.INVISIBLE);
		cordAudio.setImageResource(R.drawable.postgrow_cord_audio_normal);
		timer = null;
		mediaPlayer = null;
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.complete:// 完成
			// A new recording is saved with the length the recorder reported. An edited clip is
			// saved with time, which holds the elapsed seconds if it was re-recorded or the
			// original length if not.
			if (from == FROM_RECORD) {
				addVoice(filePath, length);
			} else if (from == FROM_PLAY) {
				/** 根据文件路径移除原录音 */
				delVoice(filePathBk);
				// The old entry is removed first, so an unchanged clip ends up as a single entry
				// at the end of the list.
				addVoice(filePath, time);
			}
			if (mediaPlayer != null && mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
				mediaPlayer.release();
				((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
						.setMode(AudioManager.MODE_NORMAL);
			}
			if (timer != null)
				timer.cancel();
			// Every path that closes the popup resets the caller's audio icon through
			// setAudioImage.
			setAudioImage(R.drawable.audio_recorder);
			dismiss();
			break;
		case R.id.cordAudio:// 录音按钮
			switch (flag) {
			case FLAG_START:// 开始录音
				flag = FLAG_STOP;// 置为停止录音标志
				hintTxt.setVisibility(View.VISIBLE);
				hintTxt.setText("录制中,点击停止");
				cordAudio.setImageResource(R.drawable.postgrow_play_0);
				backView.setVisibility(View.GONE);

				try {
					// If anything below throws, the catch releases the wake lock, discards the
					// recording and returns to the start state.
					wakeLock.acquire();
					// Any voice playing elsewhere is stopped before the recorder starts.
					if (VoicePlayClickListener.isPlaying)
						VoicePlayClickListener.currentPlayListener
								.stopPlayVoice();
					// The file name is the first 15 characters of the current time's string form
					// followed by .amr, written under SunnyApplication.AUDIO_DIR.
					Time localTime = new Time();
					localTime.setToNow();
					String fileName = localTime.toString().substring(0, 15)
							+ ".amr";
					String path = SunnyApplication.AUDIO_DIR;
					File directory = new File(path);
					directory.mkdirs();// 创建目录
					audioRecorder.startRecording(path, fileName,
							context.getApplicationContext());

					TimerTask timerTask = new TimerTask() {
						// Counts from 20 so every message lands in mHandler's tick range. The
						// first tick, one second in, sends 21 and sets the outer time to 1.
						int time = 20;

						@Override
						public void run() {
							mHandler.sendEmptyMessage(++time);
							AudioPopupWindow.this.time = time - 20;
						}
					};

					// Timer(true) runs on a daemon thread, so the task only posts messages and
					// leaves the views to the handlers.
					timer = new Timer(true);
					timer.schedule(timerTask, 1000, 1000);
				} catch (Exception e) {
					e.printStackTrace();
					// 释放资源，恢复按钮状态
					if (wakeLock.isHeld())
						wakeLock.release();
					if (audioRecorder != null)
						audioRecorder.discardRecording();
					setStartStatus();
					flag = FLAG_START;
					Toast.makeText(context, R.string.recoding_fail,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case FLAG_STOP:// 停止录音
				stopCord();
				break;
			// Playback counts down from time once per second while playVoice starts the clip.
			case FLAG_PLAY:// 播放录音
				hintTxt.setVisibility(View.GONE);
				TimerTask timerTask = new TimerTask() {
					// This is a copy of the clip length, so counting down does not change the
					// outer time that is later shown again and saved.
					int time = AudioPopupWindow.this.time;

					@Override
					public void run() {
						playTimeHandler.sendEmptyMessage(--time);
					}
				};
				timer = new Timer(true);
				timer.schedule(timerTask, 1000, 1000);
				playVoice(filePath);
				cordAudio
						.setImageResource(R.drawable.postgrow_stop_audio_normal);
				flag = FLAG_STOP_PLAY;
				break;
			// Stopping playback shows the full length again. flag returns to FLAG_PLAY only if a
			// player was active.
			case FLAG_STOP_PLAY:// 停止播放
				hintTxt.setVisibility(View.GONE);
				playTimeHandler.sendEmptyMessage(time);
				if (timer != null)
					timer.cancel();
				if (mediaPlayer != null) {
					mediaPlayer.stop();
					mediaPlayer.release();
					mediaPlayer = null;
					((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
							.setMode(AudioManager.MODE_NORMAL);
					cordAudio
							.setImageResource(R.drawable.postgrow_start_audio_normal);
					flag = FLAG_PLAY;
				}
				break;
			}
			break;
		case R.id.record:// 重录
			// Re-record needs confirmation. It stops playback and the timer, then goes back to the
			// start state; the list is not changed until Complete is pressed.
			new AlertDialog.Builder(context)
					.setMessage("你确定要重录吗？")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mediaPlayer != null
											&& mediaPlayer.isPlaying()) {
										mediaPlayer.stop();
										mediaPlayer.release();
										((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
												.setMode(AudioManager.MODE_NORMAL);
									}
									if (timer != null)
										timer.cancel();
									flag = FLAG_START;
									setStartStatus();
								}
							}).create().show();
			break;
		case R.id.cencal:// 放弃
			// Abandon closes without touching the list, so a clip being edited keeps its original
			// entry.
			new AlertDialog.Builder(context)
					.setMessage("你确定要放弃这段录音吗？")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mediaPlayer != null
											&& mediaPlayer.isPlaying()) {
										mediaPlayer.stop();
										mediaPlayer.release();
										((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
												.setMode(AudioManager.MODE_NORMAL);
									}
									if (timer != null)
										timer.cancel();
									setAudioImage(R.drawable.audio_recorder);
									dismiss();
								}
							}).create().show();
			break;
		case R.id.del:// 删除
			// Delete removes the entry whose path is the current filePath, then closes.
			new AlertDialog.Builder(context)
					.setMessage("你确定要删除吗？")
					.setNegativeButton("取消",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							})
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									if (mediaPlayer != null
											&& mediaPlayer.isPlaying()) {
										mediaPlayer.stop();
										mediaPlayer.release();
										((AudioManager) context.getSystemService(Context.AUDIO_SERVICE))
												.setMode(AudioManager.MODE_NORMAL);
									}
									if (timer != null)
										timer.cancel();
									/** 根据文件路径移除录音 */
									delVoice(filePath);
									setAudioImage(R.drawable.audio_recorder);
									dismiss();
								}
							}).create().show();
			break;
		// The background view is only visible before recording starts, so tapping it closes the
		// popup without changes.
		case R.id.backView:// 取消
			setAudioImage(R.drawable.audio_recorder);
			dismiss();
			break;
		}
	}

	/**
	 * Adds the clip only if its file exists. It then refreshes the adapter and marks the host
	 * activity's result as RESULT_OK.
	 */
	private void addVoice(String voiceFile, int time) {
		/***
		 * 把录音的地址保存起来
		 */
		File voice = new File(voiceFile);
		if (voice.exists()) {
			try {
				AudioInfo audioInfo = new AudioInfo();
				audioInfo.setFile(voiceFile);
				audioInfo.setLength(time);
				audios.add(audioInfo);
				mAdapter.notifyDataSetChanged();
				context.setResult(context.RESULT_OK);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/** 根据文件路径从列表中移除录音 */
	private void delVoice(String voiceFile) {
		// If several entries share the path, the last match is the one removed; only one entry is
		// removed per call.
		AudioInfo delAudio = null;
		try {
			for (AudioInfo audioInfo : audios) {
				if (audioInfo.getFile().equals(voiceFile)) {
					delAudio = audioInfo;
				}
			}
			if (delAudio != null) {
				audios.remove(delAudio);
				mAdapter.notifyDataSetChanged();// 通知adapter更新
			}
		} catch (Exception e1) {
			e1.printStackTrace();
		}
	}

	/**
	 * 设置返回的图片
	 */
	private void setAudioImage(int drawlable) {
		rlAudio.setImageResource(drawlable);
	}

	/**
	 * Ends recording: it releases the wake lock, cancels the tick timer and reads the recorder's
	 * result. A positive length switches to the play layout with filePath set to the new file.
	 * NO_PERMISSION and every other result show a message and return to the start state.
	 */
	private void stopCord() {
		if (wakeLock.isHeld())
			wakeLock.release();
		if (timer != null)
			timer.cancel();
		hintTxt.setVisibility(View.GONE);
		length = audioRecorder.stopRecoding();
		if (length > 0) {
			recordLayout.setVisibility(View.VISIBLE);
			cencalLayout.setVisibility(View.VISIBLE);
			completeBtn.setVisibility(View.VISIBLE);
			cordAudio
					.setImageResource(R.drawable.postgrow_start_audio_normal);
			filePath = audioRecorder.getFile().getAbsolutePath();
			flag = FLAG_PLAY;
		} else if (length == AudioRecorder.NO_PERMISSION) {
			// 无录音权限时的返回值
			Toast.makeText(context.getApplicationContext(), "无录音权限",
					Toast.LENGTH_SHORT).show();
			setStartStatus();
			flag = FLAG_START;
		} else {
			Toast.makeText(context.getApplicationContext(), "录音时间太短",
					Toast.LENGTH_SHORT).show();
			setStartStatus();
			flag = FLAG_START;
		}
	}

	/**
	 * Plays the file through the speaker or the earpiece, following the chat options' speaker
	 * setting. If the file does not exist, the method returns without starting a player.
	 */
	private void playVoice(String filePath) {
		if (!(new File(filePath).exists())) {
			return;
		}
		AudioManager audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		mediaPlayer = new MediaPlayer();
		// Speaker mode uses normal audio mode with the speakerphone on and STREAM_RING. Earpiece
		// mode sets MODE_IN_CALL and STREAM_VOICE_CALL.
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
			mediaPlayer
					.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						// When the clip ends, the audio mode goes back to normal and the player is
						// released. Unless a re-record has reset the state, the button and the
						// full-length time are restored. The countdown timer is cancelled either
						// way.
						public void onCompletion(MediaPlayer mp) {
							audioManager.setMode(AudioManager.MODE_NORMAL);
							try {
								mediaPlayer.release();
								mediaPlayer = null;
								if (flag != FLAG_START) {
									cordAudio
											.setImageResource(R.drawable.postgrow_start_audio_normal);
									flag = FLAG_PLAY;
									playTimeHandler.sendEmptyMessage(time);
								}
								if (timer != null)
									timer.cancel();
							} catch (Exception e) {
								if (timer != null)
									timer.cancel();
								if (flag != FLAG_START) {
									playTimeHandler.sendEmptyMessage(time);
									cordAudio
											.setImageResource(R.drawable.postgrow_start_audio_normal);
									flag = FLAG_PLAY;
								}
								if (mediaPlayer != null) {
									mediaPlayer.stop();
									mediaPlayer.release();
									mediaPlayer = null;
								}
								e.printStackTrace();
							}
						}
					});
			mediaPlayer.start();
		} catch (Exception e) {
			// If setting the source or preparing fails, the countdown is cancelled, the player is
			// released and the audio mode is set back to normal.
			if (timer != null)
				timer.cancel();
			mediaPlayer.release();
			mediaPlayer = null;
			audioManager.setMode(AudioManager.MODE_NORMAL);
		}
	}
}
