/*
 * Lets the user change their password after proving the current one. onCreate reads the saved
 * password from private preferences and decrypts it. A text watcher compares the old-password
 * field with it on every edit and enables or disables the save button. changePwd checks the two
 * new entries and hands the new password to a background task that calls the server. On result
 * code "21004" it saves system data, returns RESULT_OK and closes the screen.
 */
package com.elneto.sunny.activity;

import android.annotation.TargetApi;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;
import com.elneto.sunny.utils.CryptoUtils;

public class ChangePasswordActivity extends BaseActivity {

	/**
	 * Key passed to CryptoUtils.decode to recover the stored "pwd" value.
	 */
	private static final String KEY = "CRYPTO_KEY_PLACEHOLDER";

	private EditText etOldPassword;
	private EditText pwd1;
	private EditText pwd2;
	/**
	 * Decrypted current password, or "" when none is stored. afterTextChanged compares the
	 * old-password field against it.
	 */
	private String pwd;
    private TextView tvSavePwd;
    private ImageView  ivIcon;
    private TextView tvIcon;
    

    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change_password);
		

		SharedPreferences sp = getSharedPreferences("sunny_private", MODE_PRIVATE);
		// The default "" stands for no stored password, and the check below then skips decoding.
		pwd = sp.getString("pwd", "");
		if (pwd != null && !pwd.equals("")) {		
			pwd = CryptoUtils.decode(KEY, pwd);
		}

		
		
		etOldPassword = (EditText) findViewById(R.id.etOldPassword);
		pwd1 = (EditText) findViewById(R.id.user_info_pwd1);
		pwd2 = (EditText) findViewById(R.id.user_info_pwd2);
		tvSavePwd = (TextView) findViewById(R.id.tvSavePwd);
		ivIcon = (ImageView) findViewById(R.id.ivIcon);
		tvIcon = (TextView) findViewById(R.id.tvIcon);
		
		initView();
		
	}
    
    
    private void initView() {
		// 原密码输入正确前不能保存(android:onClick 使按钮可点)
		tvSavePwd.setClickable(false);
    	etOldPassword.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				
			}
			
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void afterTextChanged(Editable s) {
				// Three states: the text matches the saved password (tick icon, save enabled), the
				// field is empty (icons hidden, save disabled) or it differs (error icon and text,
				// save disabled).
				if(etOldPassword.getText().toString().equals(pwd)){
					ivIcon.setImageResource(R.drawable.icon_yes);
					tvIcon.setText("");
					ivIcon.setVisibility(View.VISIBLE);
					tvIcon.setVisibility(View.VISIBLE);
					tvSavePwd.setClickable(true);
					tvSavePwd.setBackgroundResource(R.drawable.grass_button_normal);
				}else if(etOldPassword.getText().toString().equals("")){
					ivIcon.setVisibility(View.INVISIBLE);
					tvIcon.setVisibility(View.INVISIBLE);
					tvSavePwd.setClickable(false);
					tvSavePwd.setBackgroundResource(R.drawable.grass_button_press);
				}else{
					ivIcon.setImageResource(R.drawable.icon_error);
					tvIcon.setText("密码错误");
					tvIcon.setVisibility(View.VISIBLE);
					ivIcon.setVisibility(View.VISIBLE);
					tvSavePwd.setClickable(false);
					// Sets a plain grey colour rather than a drawable, so this state looks
					// different from the empty-field state.
					tvSavePwd.setBackgroundColor(getResources().getColor(R.color.color_grey_999999));
					
				}
			}
		});
		
		
		
	}

	/**
	 * Checks the format of the first entry before checking that both entries match, so a badly
	 * formed password gets the format message even when the two entries differ.
	 */
	public void changePwd(View view){
    	String p1 = pwd1.getText().toString();
    	String p2 = pwd2.getText().toString();
    	if(isValidPwd(p1)){
    		if(p1.equals(p2)){
    			try {
    				// p2 equals p1 here, so either could be sent.
    				modifyPwd(p2);
				} catch (Exception e) {
					e.printStackTrace();
				}
    		}else{
    			Toast.makeText(ChangePasswordActivity.this, "两次密码输入不一致,请重新输入", Toast.LENGTH_SHORT).show();
    		}	
    	}else{
    		Toast.makeText(ChangePasswordActivity.this, "请输入6-18位数字或字母组合", Toast.LENGTH_SHORT).show();
    	}
    }
    
    /**
     * Holds the most recent task. Each call to modifyPwd replaces it with a new instance.
     */
    ModifyPwdTask modifyPwd;
    public void modifyPwd(String params){
    	modifyPwd = new ModifyPwdTask();
    	// The thread pool executor lets this request run alongside other AsyncTasks instead of
    	// waiting in the default serial queue.
    	modifyPwd.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
    }
    
    class ModifyPwdTask extends AsyncTask<String, Object, Result>{
    		
    		/**
    		 * Set on the UI thread when the request threw. onPostExecute then does nothing,
    		 * because the result would be null.
    		 */
    		boolean failed;

			@Override
			protected void onPostExecute(Result result) {
				if(!failed){
					// Only "21004" counts as success. Every other code gets the generic retry
					// message.
					if(result.getCode().equals("21004")){
						getApp().saveSysData();
						Toast.makeText(ChangePasswordActivity.this, "密码修改成功!", Toast.LENGTH_SHORT).show();
						setResult(RESULT_OK);
						ChangePasswordActivity.this.finish();
					}else{
						Toast.makeText(ChangePasswordActivity.this, "修改失败,请重试!", Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			protected void onProgressUpdate(Object... values) {
				if (values != null && values.length > 0 && values[0] instanceof Exception) {
					failed = true;
					Toast.makeText(ChangePasswordActivity.this, R.string.net_error, Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			protected Result doInBackground(String... params) {
				Result result = null;
				try {
					// Any exception is forwarded through publishProgress so the network-error
					// toast appears, and null is returned.
					result = ApiClient.updatePassword(getApp(), params[0]);
				} catch (Exception e) {
					e.printStackTrace();
					publishProgress(e);
				}
				return result;
			}

    		
    	}
    
    public void back(View view){
    	ChangePasswordActivity.this.finish();
    }
    
  		/**
  		 * Allows 6 to 18 ASCII letters or digits. "abc123" passes, while "abc12" (five characters)
  		 * and "abc_123" (underscore) fail.
  		 */
  		private static final String PWD_PATTERN = "^[a-zA-Z0-9]{6,18}$";
  	private boolean isValidPwd(String pwd){
  		// TextUtils.isEmpty treats both null and "" as empty, so matches is never called on null.
  		if(TextUtils.isEmpty(pwd)){
  			return false;
  		}else{
  			return pwd.matches(PWD_PATTERN);
  		}
    }
    
}
