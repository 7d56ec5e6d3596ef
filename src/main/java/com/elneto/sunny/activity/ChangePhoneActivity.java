/*
 * Shows a two-stage screen for changing the phone number the account is bound to. The first panel
 * shows the current number, masked, and asks for confirmation. Its button switches to the binding
 * panel, where getCodeNum checks the new number and requests a verification code. If the server
 * accepts, a 90-second countdown locks the request button. binding sends a six-character code, and
 * on success saves data, logs out with the new number and closes. One Timer lives for the whole
 * activity and is cancelled in onDestroy.
 */
package com.elneto.sunny.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;

import java.util.Timer;
import java.util.TimerTask;

public class ChangePhoneActivity extends BaseActivity {

	private TextView phone_text;
	private RelativeLayout rlChangePhone ;
	private RelativeLayout bindingPhone ;
	private Button changePhoneNum;
	private EditText etPhoneNum;
	private Button getCodeNum;
	/**
	 * New number, set in getCodeNum and later passed to logout after a successful binding. The
	 * local variable in onCreate is a separate value that hides this field.
	 */
	private String phone;
	private Timer timer;
	private TimerTask timerTask;
	/**
	 * Seconds left on the countdown. The timer's posted runnable reads and decrements it on the UI
	 * thread.
	 */
	private int time;
	private String codeNum;
	private EditText code_num;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_phone);
		phone_text = (TextView) findViewById(R.id.phone_text);
		changePhoneNum = (Button) findViewById(R.id.changePhoneNum);
		etPhoneNum = (EditText) findViewById(R.id.etPhoneNum);
		code_num = (EditText) findViewById(R.id.code_num);
		rlChangePhone= (RelativeLayout) findViewById(R.id.rlChangePhone);
		bindingPhone= (RelativeLayout) findViewById(R.id.bindingPhone);
		getCodeNum = (Button) findViewById(R.id.getCodeNum);
		// One Timer per activity. Each successful code request schedules another task on it.
		timer = new Timer();
		String phone = getCurrentUser().getId();
		// Masks characters 3 to 7, so the id "13812345678" shows as "138*****678". The id must
		// have at least 11 characters, or substring throws.
		phone_text.setText("您已绑定手机号"+phone.substring(0, 3)+"*****"+phone.substring(8, 11)+"，该手机号可用于登陆，确认要更换么？");
		
		changePhoneNum.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				rlChangePhone.setVisibility(View.GONE);
				bindingPhone.setVisibility(View.VISIBLE);
			}
		});
	}
	
	public void back(View view){
		ChangePhoneActivity.this.finish();
	}

	@Override
	protected void onDestroy() {
		timer.cancel();
		super.onDestroy();
	}
	
	
	public void getCodeNum(View view) {
		phone = etPhoneNum.getText().toString();
		if(!isValidPhone(phone)){
			Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
		}else{
			GetCodeNumTask getCodeNumTask=new GetCodeNumTask();
			getCodeNumTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone);
		}
	}
	
	private void setTimer() {
		timerTask = new TimerTask() {
			
			@Override
			public void run() {
				// TimerTask runs on the timer's thread, so button changes are posted to the UI
				// thread.
				runOnUiThread(new Runnable() {					
					@Override
					public void run() {
						// Starting from 90, the first tick shows "(90)" and each second shows one
						// less. At 0 the button is re-enabled and the task is cancelled, about 90
						// seconds after the start.
						if(time <= 0){
							getCodeNum.setEnabled(true);
							getCodeNum.setText("获取验证码");
							timerTask.cancel();
						}else{
							getCodeNum.setEnabled(false);
							getCodeNum.setText("获取验证码("+time+")");
						}
						time --;
					}
				});
			}
		};
		// Set before scheduling, because a delay of 0 makes the first tick run at once.
		time = 90;
		timer.schedule(timerTask, 0, 1000);
	}
	
	
	public void binding(View view){
		codeNum = code_num.getText().toString();
		// Checks only the length, so any six characters are sent.
		if(codeNum.length()==6){
			BindingPhoneTask bindingPhoneTask=new BindingPhoneTask();
			bindingPhoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, codeNum);
		}else{
			Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
		}
	}
	
		public class GetCodeNumTask extends AsyncTask<String, Object, Result>{
			private String phone;
			@Override
			protected Result doInBackground(String... params) {
				phone=params[0];
				Result result=null;
				try {
					result = ApiClient.getCodeNum(getApp(), phone);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			
			@Override
			protected void onPostExecute(Result result) {
				super.onPostExecute(result);
				if (result != null) {
					// "10000" starts the countdown, while "10001" and "10002" explain why the
					// request was refused. Any other code shows nothing.
					if (result.getCode().equals("10000")) {
						setTimer();
					} else if(result.getCode().equals("10001")){
						Toast.makeText(ChangePhoneActivity.this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
						
					} else if(result.getCode().equals("10002")){
						Toast.makeText(ChangePhoneActivity.this, "手机号已被注册", Toast.LENGTH_SHORT).show();
					}
				}else {
					
					// A null result means the request threw in doInBackground.
					Toast.makeText(ChangePhoneActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
				}
			}
	}
	
		public class BindingPhoneTask extends AsyncTask<String, Object, Result>{
			private String codeNum;

			@Override
			protected Result doInBackground(String... params) {
				codeNum = params[0];
				Result result = null;
				try {
					result=ApiClient.bindingPhone(getApp(), codeNum);
				} catch (Exception e) {
					e.printStackTrace();
				}
				return result;
			}
			@Override
			protected void onPostExecute(Result result) {
				super.onPostExecute(result);
				if (result != null) {
					// On success, "10057", logout receives the number typed in getCodeNum.
					if (result.getCode().equals("10057")) {
						getApp().saveSysData();
						Toast.makeText(ChangePhoneActivity.this, "成功绑定手机号", Toast.LENGTH_SHORT).show();
						getApp().logout(phone);
						ChangePhoneActivity.this.finish();
					} else if (result.getCode().equals("10011")) {
						Toast.makeText(ChangePhoneActivity.this, "验证码错误", Toast.LENGTH_SHORT).show();
					} else if (result.getCode().equals("10013")) {
						Toast.makeText(ChangePhoneActivity.this, "验证码已使用过", Toast.LENGTH_SHORT).show();
					}  else if (result.getCode().equals("10012")) {
						Toast.makeText(ChangePhoneActivity.this, "验证码超时，请重新获取", Toast.LENGTH_SHORT).show();
					} else if (result.getCode().equals("10056")) {
						// Code "10056" shows the same message as a network failure.
						Toast.makeText(ChangePhoneActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(ChangePhoneActivity.this, getString(R.string.net_error), Toast.LENGTH_SHORT).show();
				}
			}
			
		}
	
	
		/**
		 * Requires "1" followed by ten digits, so "13812345678" passes and "23812345678" or a
		 * ten-digit number fails. Null and "" are rejected before matching.
		 */
		private boolean isValidPhone(String phone){
			if(TextUtils.isEmpty(phone)){
				return false;
			}else{
				return phone.matches(PHONE_PATTERN);
			}
		}
		
		/* 手机号 */
		private static final String PHONE_PATTERN = "^[1]{1}[0-9]{10}$";
	
}
