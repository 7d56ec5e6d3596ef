/*
 * Every screen extending this is registered with ActivityCollector while alive, which lets
 * SunnyApplication.logout close them all, and gets typed access to SunnyApplication and its
 * current user.
 */
package com.elneto.sunny.activity;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.bean.UserInfo;
import com.elneto.sunny.utils.ActivityCollector;

/**
 * 所有界面的基类: 登记到 ActivityCollector, 提供 SunnyApplication 和当前用户
 */
public class BaseActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityCollector.addActivity(this);
	}

	@Override
	protected void onDestroy() {
		// Removed before super.onDestroy so finishAll no longer sees an activity that is being
		// destroyed.
		ActivityCollector.removeActivity(this);
		super.onDestroy();
	}

	public SunnyApplication getApp() {
		return (SunnyApplication) getApplication();
	}

	public UserInfo getCurrentUser() {
		return getApp().getCurrentUser();
	}
}
