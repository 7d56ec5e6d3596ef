/*
 * Lets a first-time user set a new password and nickname, then reports the result back to the
 * screen that started it. The phone number arrives in the "phone" extra. Both password fields must
 * match PWD_PATTERN and equal each other before postPwd runs ClearUserTask off the main thread
 * with the nickname and password. A network exception is published as progress, which marks the
 * task failed and shows an error toast, so onPostExecute does nothing more. On the success code
 * the activity returns RESULT_OK with "password" and "phonenumber" extras and finishes.
 */
package com.elneto.sunny.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;

/**
 * 首次登录后重置密码页面
 */
public class LoginChangeCode2 extends BaseActivity implements View.OnClickListener {
    private static final String PWD_PATTERN = "^[a-zA-Z0-9]{6,18}$"; // 正则表达式：验证密码
    private EditText reset_pwd, reset_pwd_ok, reset_nick;
    private ImageView look_img1, look_img2;
    private Button finish_btn;
    /**
     * True while the first password field shows plain text; lookPwd2 does the same for the
     * confirmation field.
     */
    private boolean lookPwd = false;
    private boolean lookPwd2 = false;
    ClearUserTask clear;

    private String phoneNo;

    private String nick, pwd1, pwd2;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_changecode2);
        this.phoneNo = getIntent().getStringExtra("phone");
        reset_pwd = (EditText) findViewById(R.id.reset_pwd);
        reset_pwd_ok = (EditText) findViewById(R.id.reset_pwd_ok);
        reset_nick = (EditText) findViewById(R.id.reset_nick);

        look_img1 = (ImageView) findViewById(R.id.look_img1);
        look_img1.setOnClickListener(this);
        look_img2 = (ImageView) findViewById(R.id.look_img2);
        look_img2.setOnClickListener(this);

        finish_btn = (Button) findViewById(R.id.reset_finish_btn);
        finish_btn.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.look_img1:
                // Each tap flips between masked and plain text and swaps the eye icon to match.
                if (lookPwd) {
                    look_img1.setImageResource(R.drawable.hide_pwd_btn);
                    reset_pwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    lookPwd = false;
                } else {
                    reset_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    look_img1.setImageResource(R.drawable.show_pwd_btn);
                    lookPwd = true;
                }
                break;

            case R.id.look_img2:
                if (lookPwd2) {
                    look_img2.setImageResource(R.drawable.hide_pwd_btn);
                    reset_pwd_ok.setTransformationMethod(PasswordTransformationMethod.getInstance());
                    lookPwd2 = false;
                } else {
                    reset_pwd_ok.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                    look_img2.setImageResource(R.drawable.show_pwd_btn);
                    lookPwd2 = true;
                }

                break;

            case R.id.reset_finish_btn:
                // Both passwords are trimmed before checking, so leading or trailing spaces are
                // dropped rather than rejected. The nickname is sent as typed after trimming, even
                // when it is empty.
                nick = reset_nick.getText().toString().trim();
                pwd1 = reset_pwd.getText().toString().trim();
                pwd2 = reset_pwd_ok.getText().toString().trim();
                // Format is checked before equality, so "abc12" in both fields gives the
                // letters-and-digits message even though the two match.
                if (isValidPwd(pwd1) && isValidPwd(pwd2)) {
                    if (pwd1.equals(pwd2)) {
                        postPwd(nick, pwd2);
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

    private void postPwd(String nick, String pwd) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("邀请中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        clear = new ClearUserTask();
        // Runs on the shared thread pool instead of the default serial executor. params[0] is the
        // nickname and params[1] is the password.
        clear.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{nick, pwd});
    }

    /**
     * @param pwd
     * @Description: 判断密码
     */
    private boolean isValidPwd(String pwd) {
        if (TextUtils.isEmpty(pwd)) {
            return false;
        } else {
            return pwd.matches(PWD_PATTERN);
        }
    }

    public void back(View v) {
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key also goes through back, which finishes without setting a result, so the
        // caller receives a cancelled result.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            back(null);
        }
        return super.onKeyDown(keyCode, event);
    }

    public class ClearUserTask extends AsyncTask<String, Object, Result> {
        /**
         * Set on the main thread by onProgressUpdate, which runs before onPostExecute because both
         * are posted to the main thread in order.
         */
        boolean failed;

        @Override
        protected Result doInBackground(String... params) {
            Result result = null;
            try {
                result = ApiClient.clearUser(getApp(), params[0], params[1]);
            } catch (Exception e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
                // Hands the exception to onProgressUpdate on the main thread; result stays null.
                publishProgress(e);
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {

            progressDialog.dismiss();
            try {
                if (!failed) {
                    // 10049 表示服务器已完成重置
                    if (result != null && (result.getCode().equals("10049"))) {
                        Intent intent = new Intent();
                        // pwd2 is the activity field holding the password that was sent. These
                        // keys are the ones LoginActivity reads in onActivityResult.
                        intent.putExtra("password", pwd2);
                        intent.putExtra("phonenumber", phoneNo);
                        LoginChangeCode2.this.setResult(Activity.RESULT_OK, intent);
                        LoginChangeCode2.this.finish();
                        Toast.makeText(LoginChangeCode2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    } else {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                        }
                        Toast.makeText(LoginChangeCode2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                    }
                }
            } catch (Exception e) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                e.printStackTrace();
            }
        }

        @Override
        protected void onProgressUpdate(Object... values) {
            // Only an Exception payload counts as a failure; any other progress value is ignored.
            if (values != null && values.length > 0) {
                if (values[0] instanceof Exception) {
                    failed = true;
                    progressDialog.dismiss();
                    Toast.makeText(LoginChangeCode2.this, R.string.net_error, Toast.LENGTH_SHORT).show();
                }

            }

        }

    }
}
