/*
 * Shows audio clips in a grid, each cell with a voice icon and an mm:ss length label. Playback
 * state is held in static fields shared by every instance: the player, the voice animation, the
 * icon view and isPlaying. onPause and stopPlayVoice both stop the animation, reset the icon, then
 * stop and release the player and clear isPlaying. stopPlayVoice also calls notifyDataSetChanged
 * so the cells redraw.
 */
package com.elneto.sunny.adapter;

import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elneto.sunny.R;
import com.elneto.sunny.bean.AudioInfo;

import java.util.ArrayList;

public class LocalAudioAdapter extends BaseAdapter{
	public static final int FROM_POSTGROW = 1;
	Context mContext;
	public static boolean isPlaying = false;
 static MediaPlayer mediaPlayer;
 static AnimationDrawable voiceAnimation;
 static ImageView voiceIconView;

 ArrayList<AudioInfo> mAudios;
	
	public LocalAudioAdapter(Context context, ArrayList<AudioInfo> audios){
		mContext = context;
		mAudios = audios;
	}

	@Override
	public int getCount() {
		return mAudios.size();
	}

	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
		Holder holder = null;
		if(convertView == null){
			convertView = LayoutInflater.from(mContext).inflate(R.layout.grid_item_audio, null);
			holder = new Holder();
			 ImageView iv = (ImageView) convertView.findViewById(R.id.iv_voice);
			 TextView timeTxt = (TextView) convertView.findViewById(R.id.time_txt);
		    holder.timeTxt = timeTxt;
			holder.iv = iv;
			// The icon also carries the holder, so code that holds only the icon view can reach
			// the row's pos.
			iv.setTag(holder);
			convertView.setTag(holder);
		}
		holder = (Holder)convertView.getTag();
		holder.pos = position;
		// Each bind resets the icon to its idle image, whatever a recycled cell showed before.
		holder.iv.setImageResource(R.drawable.post_voice_3);
		
		AudioInfo audio = mAudios.get(position);
		int time = audio.getLength();
		int minutes = time / 60;
		int sec = time % 60;
		// For example, a length of 125 gives 2 minutes and 5 seconds, shown as "02:05". Minutes
		// past 99 print in full, so 6000 gives "100:00".
		String timeStr = (minutes < 10?"0"+minutes:""+minutes)+":"+(sec < 10?"0"+sec:""+sec);
		holder.timeTxt.setText(timeStr);
		return convertView;
	}


/**
 * Does nothing unless isPlaying is set.
 */
public static void onPause() {

	if(isPlaying){
    if (voiceAnimation != null) {
    	 voiceAnimation.stop();
    }
		voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			
			}
		isPlaying = false;
	}  
}
/**
 * Unlike onPause, this runs whether or not isPlaying is set.
 */
public void stopPlayVoice(){

      if (voiceAnimation != null) {
    	 voiceAnimation.stop();
      }
		voiceIconView.setImageResource(R.drawable.chatfrom_voice_playing);
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		isPlaying = false;
		notifyDataSetChanged();
}
class Holder{
	ImageView iv;
	TextView length;
	TextView timeTxt;
	int pos;
}



}
