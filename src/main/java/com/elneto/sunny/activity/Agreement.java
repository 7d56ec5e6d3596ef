/*
 * Shows the bundled agreement.html asset in a WebView with JavaScript enabled.
 */
package com.elneto.sunny.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;

import com.elneto.sunny.R;

public class Agreement extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_agreement);
		
		WebView wView = (WebView)findViewById(R.id.mi_agreement);
		wView.getSettings().setJavaScriptEnabled(true);
		wView.loadUrl("file:///android_asset/agreement.html");
	}
	
	/**
	 * Set as a click handler; it closes the screen.
	 */
	public void back(View v){
		finish();
	}
}
