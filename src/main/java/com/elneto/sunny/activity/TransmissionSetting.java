/*
 * Shows a single checkbox for the wifi-only upload setting. Each change is written both to the
 * application object and to a private SharedPreferences file named SunnyApplication.WIFI_UPLOAD,
 * keyed by the current user's uid.
 */
package com.elneto.sunny.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;

public class TransmissionSetting extends  BaseActivity {
	
	private CheckBox wifeBtn;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_transmission_setting);
		
		wifeBtn = (CheckBox) this.findViewById(R.id.wife_btn);
		
		
		wifeBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				getApp().setWifiUpload(isChecked);
				SharedPreferences preferences =  getApp().getSharedPreferences(SunnyApplication.WIFI_UPLOAD, Context.MODE_PRIVATE);
	    		Editor editor = preferences.edit();
	    		editor.putBoolean(getApp().getUid(), isChecked).commit();
			}
		});
		
		// The listener is attached first, so setting the stored value here fires it whenever that
		// value differs from the checkbox's initial state, which writes the same value back.
		wifeBtn.setChecked(getApp().getWifiUpload());
	}
	
	public void back(View v){
		finish();
	}
}
