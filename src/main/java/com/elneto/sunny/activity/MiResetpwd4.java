/*
 * Lets the user set a new password after verification, then logs in with it. The phone number and
 * verification code arrive as intent extras, and the number is shown. Finish is enabled only while
 * both fields are non-empty, and the eye icons toggle each field between masked and plain text. A
 * submit must pass the letters-and-digits pattern and the two entries must match before
 * PostPwdTask calls resetPwd. On "10020", toMain logs in through the application with the phone
 * and new password, then opens MainActivity or GuideCreateChild.
 */
package com.elneto.sunny.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;

/**
 * 
 * 重置密码输入新密码
 *
 */
public class MiResetpwd4 extends BaseActivity implements View.OnClickListener{
	private EditText reset_pwd,reset_pwd_ok; 
	private TextView reset_pwd_phone;
	private ImageView look_img1,look_img2;
	/**
	 * phoneNo and verifyCode come from the "phone" and "verifyCode" extras and are sent unchanged;
	 * pwd2 is kept after a submit because toMain logs in with it.
	 */
	private String phoneNo,verifyCode,pwd1,pwd2;
	private Button finish_btn; 
	/**
	 * dialog covers the reset request and progressDialog covers the login that follows it; neither
	 * can be cancelled by the user.
	 */
	private ProgressDialog progressDialog,dialog;
	/**
	 * Each flag is true while its field shows the password in plain text; both start false, so the
	 * first tap unmasks.
	 */
	private boolean lookPwd =false,lookPwd2 = false;
	/**
	 * The whole string must be 6 to 18 ASCII letters or digits: "abc123" passes, while "abc12"
	 * (five characters) and "abc 123" (inner space) fail.
	 */
	private static final String PWD_PATTERN = "^[a-zA-Z0-9]{6,18}$";
	PostPwdTask postPwdTask;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mi_resetpwd4);
		phoneNo = getIntent().getStringExtra("phone");
		verifyCode = getIntent().getStringExtra("verifyCode");
		reset_pwd = (EditText) findViewById(R.id.reset_pwd);
		reset_pwd_ok = (EditText) findViewById(R.id.reset_pwd_ok);
		reset_pwd_phone = (TextView) findViewById(R.id.reset_pwd_phone);
		reset_pwd_phone.setText(phoneNo);
		look_img1 = (ImageView) findViewById(R.id.look_img1);
		look_img1.setOnClickListener(this);
		look_img2 = (ImageView) findViewById(R.id.look_img2);
		look_img2.setOnClickListener(this);
		finish_btn = (Button) findViewById(R.id.reset_finish_btn);
		finish_btn.setOnClickListener(this);
		MyTextWatcher myTextWatcher = new MyTextWatcher();
		reset_pwd.addTextChangedListener(myTextWatcher);
		reset_pwd_ok.addTextChangedListener(myTextWatcher);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.look_img1://显示明文密码
			// The first tap switches to HideReturnsTransformationMethod, which shows the text. The
			// next tap restores the password mask and the hide icon.
			if(lookPwd){
				look_img1.setImageResource(R.drawable.hide_pwd_btn);
				reset_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
				lookPwd = false;
			}else {
				reset_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				look_img1.setImageResource(R.drawable.show_pwd_btn);
				lookPwd = true;
			}
			break;
		case R.id.look_img2:
			if(lookPwd2){
				look_img2.setImageResource(R.drawable.hide_pwd_btn);
				reset_pwd_ok.setTransformationMethod(PasswordTransformationMethod.getInstance());
				lookPwd2 = false;
			}else {
				reset_pwd_ok.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
				look_img2.setImageResource(R.drawable.show_pwd_btn);
				lookPwd2 = true;
			}
			break;
		case R.id.reset_finish_btn:
			// Taps are ignored while a submit is pending or running, so only one reset request is
			// in flight at a time.
			if (postPwdTask != null) {
				if (postPwdTask.getStatus() != AsyncTask.Status.FINISHED) {
					break;
				}
			}
			// Trimmed before checking, so leading or trailing spaces are dropped rather than
			// failing the pattern.
			pwd1 = reset_pwd.getText().toString().trim();
			pwd2 = reset_pwd_ok.getText().toString().trim();
			// Format is checked before equality, so a badly formed pair gets the
			// letters-and-digits toast even when the two differ; an empty field also fails here.
			if (isValidPwd(pwd1) && isValidPwd(pwd2)) {
				if (pwd1.equals(pwd2)) {
					// pwd2 is sent; it is equal to pwd1 at this point.
					postPwd(phoneNo, verifyCode, pwd2);
				} else {
					Toast.makeText(this, "两次密码不一致,请重新输入", Toast.LENGTH_SHORT).show();
				}
			} else {
				Toast.makeText(this, "密码只能包含字母和数字", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	/**
	 * 调用接口提交新密码
	 * @param phone
	 * @param verifyCode
	 * @param pwd
	 */
	private void postPwd(String phone,String verifyCode,String pwd) {
		dialog = new ProgressDialog(this);
		dialog.setMessage("请稍后...");
		// The dialog stays up for the whole request and is dismissed in onProgressUpdate or
		// onPostExecute.
		dialog.setCancelable(false);
		dialog.show();

		postPwdTask = new PostPwdTask();
		postPwdTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[] { phone,verifyCode,pwd });
	}

	class PostPwdTask extends AsyncTask<String, Object, Result> {
		boolean failed;

		@Override
		protected Result doInBackground(String... params) {
			Result result = null;
			try {
				// The params order is phone, verification code, new password, as postPwd packs
				// them.
				result = ApiClient.resetPwd(getApp(), params[0], params[1], params[2]);
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(e);
				if (dialog != null) {
					dialog.dismiss();
				}
			}
			return result;
		}

		@Override
		protected void onPostExecute(Result result) {

			if (dialog != null) {
				dialog.dismiss();
			}

			// failed is set only in onProgressUpdate, which a thrown exception triggers with the
			// network error toast, so the null result shows nothing more.
			if (!failed) {
				if (result != null) {
					// Only "10020" starts the automatic login; the server's message is toasted for
					// every non-null result, success included.
					if (result.getCode().equals("10020")) {
						toMain();
					}
					Toast.makeText(MiResetpwd4.this, result.getMessage(), Toast.LENGTH_SHORT).show();
				}
			}
		}

		@Override
		protected void onProgressUpdate(Object... values) {
			if (values != null && values.length > 0) {
				if (values[0] instanceof Exception) {
					if (dialog != null) {
						dialog.dismiss();
					}
					failed = true;
					Toast.makeText(MiResetpwd4.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	/**
	 * 调用登录接口启动主页面
	 */
	private void toMain() {
		// Dismissed by onFailed, onLoginSuccess or onLoginAppServerFailed; onFirstLogin does not
		// dismiss it.
		progressDialog = new ProgressDialog(this);
		progressDialog.setMessage("登录中...");
		progressDialog.setCancelable(false);
		progressDialog.show();
		try {
			// Logs in with the phone and pwd2, the new password the server has just accepted.
			getApp().login(phoneNo, pwd2, new SunnyApplication.LoginCompletedListener() {
				@Override
				public void onFailed(String uid, String code, String message) {
					progressDialog.dismiss();
					Toast.makeText(MiResetpwd4.this, R.string.net_warn, Toast.LENGTH_SHORT).show();
				}

				@Override
				public void onLoginSuccess(String uid) { 
					progressDialog.dismiss();
					Intent mainIntent = new Intent();
					// couldJumpMainPage picks the target: MainActivity when it returns true,
					// GuideCreateChild otherwise.
					if (getApp().couldJumpMainPage()) {
						mainIntent.setClass(MiResetpwd4.this, MainActivity.class);
					} else {
						mainIntent.setClass(MiResetpwd4.this, GuideCreateChild.class);
					}
					startActivity(mainIntent);
				}
				@Override
				public void onFirstLogin() {
				}

				@Override
				public void onLoginAppServerFailed(String uid, String code, String message) {
					progressDialog.dismiss();
					// App-server failures show the server's message, whereas onFailed shows the
					// generic net_warn text.
					Toast.makeText(MiResetpwd4.this, message, Toast.LENGTH_SHORT).show();
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	private boolean isValidPwd(String pwd) {
		// Null or empty input fails before the regex, so matches is never called on null.
		if (TextUtils.isEmpty(pwd))
			return false;
		else {
			return pwd.matches(PWD_PATTERN);
		}
	}
	
	public void back(View v) {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// back only finishes, as this screen keeps no task to cancel; super still handles the key.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			back(null);
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * One watcher is shared by both password fields, and any change in either one re-reads both
	 * lengths.
	 */
	public class MyTextWatcher implements TextWatcher{
		@Override
		public void afterTextChanged(Editable s) {
		}
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s,int start, int before, int count) {
			boolean Sign1 = reset_pwd.getText().length() > 0;
			boolean Sign2 = reset_pwd_ok.getText().length() > 0;
			// Finish is enabled only when neither field is empty, so "a" with an empty second
			// field keeps it off.
			if (Sign1 & Sign2){
				finish_btn.setClickable(true);
				finish_btn.setEnabled(true);
			}else{
				finish_btn.setClickable(false);
				finish_btn.setEnabled(false);
			}
		}
	}
}
