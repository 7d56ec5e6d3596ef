/*
 * Shows a guide screen whose only button opens MiCreateChildInfo, with no extras attached. This
 * screen is not finished, so it stays on the back stack beneath the new one.
 */
package com.elneto.sunny.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.elneto.sunny.R;

/**
 * 引导页：点击按钮进入创建孩子信息页面
 */

public class GuideCreateChild extends BaseActivity {
	Button btn;
	
	@Override 
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide_create_child);
		
		// The layout must contain a Button with this id, otherwise the cast or the listener call
		// fails.
		btn=(Button)findViewById(R.id.toCreateChild);
		btn.setOnClickListener(new View.OnClickListener(){
        @Override
        public void onClick(View v) {    

        	Intent intent=new Intent(GuideCreateChild.this, MiCreateChildInfo.class);
			GuideCreateChild.this.startActivity(intent);

        }   });
	}

}
