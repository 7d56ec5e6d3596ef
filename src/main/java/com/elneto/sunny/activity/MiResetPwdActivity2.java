/*
 * Lets the user enter a phone number and, when the server accepts it, requests a password-reset
 * verification code for it and opens Register2. Tapping next runs CheckPhoneTask, and only a
 * "10002" reply from it starts SendVerifyTask. Only a "10000" reply from SendVerifyTask starts
 * Register2. Both tasks share one progress dialog and the phone field. back() cancels whichever
 * tasks exist before finishing, so neither one acts on this screen after it is gone.
 */
package com.elneto.sunny.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;

/**
 * 
 * 重置密码页面
 *
 */
public class MiResetPwdActivity2 extends BaseActivity implements View.OnClickListener{
	/**
	 * Created only after the phone check returns code "10002"; cancelled in back(), so it does
	 * not start the next screen after this one finishes.
	 */
	SendVerifyTask sendVerifyTask;
	/**
	 * Shared by both tasks: created in toCheckPhone and dismissed in CheckPhoneTask's
	 * onPostExecute. SendVerifyTask dismisses the same dialog again, and a later tap replaces it
	 * with a new one.
	 */
	private ProgressDialog progressDialog;
	/**
	 * phone is the number read at the last tap of next and is the number the code is sent to;
	 * phone1 is the number passed in the launching intent under "phone1".
	 */
	private String phone,phone1;
	private EditText phoneNo;
	private Button next;
	CheckPhoneTask checkPhoneTask;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_resetpwd2);
		phoneNo = (EditText) findViewById(R.id.reset_phone_edit);
		next = (Button) findViewById(R.id.reset_next_btn);
		next.setOnClickListener(this);
		phoneNo.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			// The button is enabled only at exactly 11 characters, so 10 or 12 leave it off. This
			// check counts characters and does not test that they are digits.
			if(phoneNo.getText().length() == 11){
				next.setClickable(true);
				next.setEnabled(true);
			}else {
				next.setClickable(false);
				next.setEnabled(false);
			    }
		    }
		    @Override
		    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
		    }
		    @Override
		    public void afterTextChanged(Editable s) {
			
		    }
		});
		// 登录页带来的手机号
		phone1 = getIntent().getStringExtra("phone1");
		// Set after the watcher is attached, so a prefilled 11-character number enables next at
		// once.
		if (phone1 != null) {
			phoneNo.setText(phone1);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.reset_next_btn:
			phone = phoneNo.getText().toString();
			toCheckPhone(phone);
			break;
		default:
			break;
		}
	}
	
	/**
	 * 接口判断手机号
	 * @param phone
	 */
	private void toCheckPhone(String phone) {
		// A new dialog and task are made on each call, and checkPhoneTask keeps only the latest,
		// which is the one back() cancels.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("请稍后...");
		progressDialog.show();

		checkPhoneTask = new CheckPhoneTask();
		checkPhoneTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { phone });
	}

	/**
	 * A thrown exception is published, so onProgressUpdate sets failed and shows the network
	 * error before onPostExecute gets the null result.
	 */
	class CheckPhoneTask extends AsyncTask<String, Object, Result> {
		boolean failed;

		@Override
		protected Result doInBackground(String... params) {
			Result result = null;
			try {
				result = ApiClient.validatePhone(getApp(), params[0]);
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e);
			}
			return result;
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				if (values[0] instanceof Exception) {
					failed = true;
					Toast.makeText(MiResetPwdActivity2.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
		}

		protected void onPostExecute(Result result) {

			if (progressDialog != null) {
				progressDialog.dismiss();
			}

			if (!failed && result != null) {
				// Only "10002" goes on to send a code. "10029" and "10001" show the server's
				// message, and any other code just closes the dialog.
				if (result.getCode().equals("10002")) {					
					sendVerifyTask = new SendVerifyTask();
					// Uses the outer phone field, the number read at the tap that started this
					// check.
					sendVerifyTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { phone });
				} else if (result.getCode().equals("10029")) {
					Toast.makeText(MiResetPwdActivity2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				} else if (result.getCode().equals("10001")) {
					Toast.makeText(MiResetPwdActivity2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * 接口发送重置密码验证码
	 */
	private class SendVerifyTask extends AsyncTask<String, Object, Result> {
		/**
		 * Its own copy, taken from params[0], so Register2 receives exactly the number the code
		 * was sent to.
		 */
		private String phone;
		@Override
		protected Result doInBackground(String... params) {
			phone = params[0];
			Result result = null;
			try {
				result = ApiClient.resetPWDSendVerifyCode(getApp(), params[0]);
			} catch (Exception e) {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				e.printStackTrace();
			}
			return result;
		}
		
		protected void onPostExecute(Result result) {
			if (progressDialog != null) {
				progressDialog.dismiss();
			}
			if (result != null) {
				// Only "10000" opens Register2, with the number and a true "MiResetPwdActivity2"
				// flag; the server's message is toasted for every non-null result, success
				// included.
				if (result.getCode().equals("10000")) {
					Intent intent = new Intent(MiResetPwdActivity2.this, Register2.class);
					intent.putExtra("phone", phone);
					intent.putExtra("MiResetPwdActivity2", true);
					startActivity(intent);
					
				}
				Toast.makeText(MiResetPwdActivity2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
			} else {
				// A null result, which an exception in doInBackground leaves, shows the generic
				// network error.
				Toast.makeText(MiResetPwdActivity2.this, R.string.net_error, Toast.LENGTH_SHORT).show();
			}
		}
	}
	
	/**
	 * 返回
	 * 
	 * @param view
	 */
	public void back(View view) {
		// cancel(true) keeps onPostExecute from running, so a late reply cannot start
		// SendVerifyTask after finish().
		if (checkPhoneTask != null) {
			checkPhoneTask.cancel(true);
		}
		if (sendVerifyTask != null) {
			sendVerifyTask.cancel(true);
		}
		finish();
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK){
			back(null);
		}
		// back(null) has already finished the activity; the key event still goes on to the default
		// handling.
		return super.onKeyDown(keyCode, event);
	}
}
