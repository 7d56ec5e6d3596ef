/*
 * Second step of registration, also reused for password recovery when the MiResetPwdActivity2
 * extra is true, which sets reset. next validates the inputs and runs RegisterTask, which checks
 * the code with validateCaptcha. When registering and that call returns "10000", the task then
 * calls registerUser. Recovery then goes on to MiResetpwd4 with the phone and code, while
 * registration logs in through toMain. A 90-second countdown on the resend button starts in
 * onCreate and again after each successful ResendTask, driven by one Timer that onDestroy cancels.
 */
package com.elneto.sunny.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 注册第二步: 验证码、昵称和密码; 从找回密码进入时(MiResetPwdActivity2=true)只校验验证码, 再去设置新密码
 */
public class Register2 extends BaseActivity {
    /**
     * 6 to 18 ASCII letters or digits: "abc123" passes, "abc12" is too short and "abc_123"
     * contains a character outside the set.
     */
    private static final String PWD_PATTERN = "^[a-zA-Z0-9]{6,18}$"; // 正则表达式：验证密码

    private EditText code, nick, pwd;
    private Button resend;
    private String phone;
    private boolean reset;
    private ProgressDialog progressDialog;
    /**
     * One timer serves every countdown; each setTimer call schedules a new task on it.
     */
    private Timer timer = new Timer();
    private TimerTask timerTask;
    /**
     * Seconds left in the countdown, read and written only on the UI thread inside each tick.
     */
    private int time;
    RegisterTask registerTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register2);
        phone = getIntent().getStringExtra("phone");
        reset = getIntent().getBooleanExtra("MiResetPwdActivity2", false);
        code = (EditText) findViewById(R.id.register2_code);
        nick = (EditText) findViewById(R.id.register2_nick);
        pwd = (EditText) findViewById(R.id.register2_pwd);
        resend = (Button) findViewById(R.id.register2_resend);
        ((TextView) findViewById(R.id.register2_phone)).setText("验证码已发送至" + phone);
        // Recovery needs only the code, so the nickname and password fields are hidden, and next
        // skips their checks.
        if (reset) {
            ((TextView) findViewById(R.id.register2_title)).setText("找回密码");
            ((Button) findViewById(R.id.register2_next)).setText("下一步");
            nick.setVisibility(View.GONE);
            pwd.setVisibility(View.GONE);
        }
        setTimer(); // 上一步刚发送了验证码
    }

    public void next(View view) {
        String c = code.getText().toString().trim();
        String n = nick.getText().toString().trim();
        String p = pwd.getText().toString().trim();
        // Only the length is checked here; the server validates the code itself.
        if (c.length() != 6) {
            Toast.makeText(this, "请输入正确的验证码", Toast.LENGTH_SHORT).show();
        } else if (!reset && TextUtils.isEmpty(n)) {
            Toast.makeText(this, "请输入昵称", Toast.LENGTH_SHORT).show();
        } else if (!reset && !p.matches(PWD_PATTERN)) {
            Toast.makeText(this, "密码只能包含字母和数字", Toast.LENGTH_SHORT).show();
        } else if (registerTask == null || registerTask.getStatus() == AsyncTask.Status.FINISHED) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage("请稍后...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            registerTask = new RegisterTask();
            // Parameter order is code, nickname, password; RegisterTask reads them by these
            // indexes.
            registerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, c, n, p);
        }
    }

    // 重新发送验证码
    public void resend(View view) {
        // Uses the recovery endpoint or the registration endpoint depending on reset.
        new ResendTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone);
    }

    private void setTimer() {
        timerTask = new TimerTask() {

            @Override
            public void run() {
                // A TimerTask runs on the timer's background thread, so the button updates are
                // posted to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // With time starting at 90, the button shows (90) down to (1) on
                        // successive ticks. On the 91st tick, about 90 seconds in, it is
                        // re-enabled and the task cancels itself.
                        if (time <= 0) {
                            resend.setEnabled(true);
                            resend.setText("获取验证码");
                            timerTask.cancel();
                        } else {
                            resend.setEnabled(false);
                            resend.setText("获取验证码(" + time + ")");
                        }
                        time--;
                    }
                });
            }
        };
        time = 90;
        // The first tick fires at once, then one follows every 1000 ms.
        timer.schedule(timerTask, 0, 1000);
    }

    public void back(View view) {
        finish();
    }

    @Override
    protected void onDestroy() {
        // Stops all countdown tasks so that no tick touches the button after the screen is gone.
        timer.cancel();
        super.onDestroy();
    }

    /**
     * 校验验证码; 注册时接着注册
     */
    class RegisterTask extends AsyncTask<String, Object, Result> {
        private String verifyCode, password;

        @Override
        protected Result doInBackground(String... params) {
            verifyCode = params[0];
            // params[1], the nickname, is needed only for registerUser below.
            password = params[2];
            Result result = null;
            try {
                result = ApiClient.validateCaptcha(getApp(), phone, verifyCode);
                // In recovery mode the captcha result is returned as it is.
                if (!reset && result != null && result.getCode().equals("10000")) {
                    result = ApiClient.registerUser(getApp(), phone, password, verifyCode, params[1]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            progressDialog.dismiss();
            if (result == null) {
                Toast.makeText(Register2.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            } else if (!result.getCode().equals("10000")) {
                Toast.makeText(Register2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
            } else if (reset) {
                Intent intent = new Intent(Register2.this, MiResetpwd4.class);
                intent.putExtra("phone", phone);
                intent.putExtra("verifyCode", verifyCode);
                startActivity(intent);
            } else {
                Toast.makeText(Register2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
                // Logs in with the password that was just registered.
                toMain(password);
            }
        }
    }

    /**
     * 注册成功后登录, 有宝宝进入主页, 否则去创建宝宝
     */
    private void toMain(String password) {
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("登录中...");
        progressDialog.setCancelable(false);
        progressDialog.show();
        getApp().login(phone, password, new SunnyApplication.LoginCompletedListener() {
            @Override
            public void onLoginSuccess(String uid) {
                progressDialog.dismiss();
                Intent mainIntent = new Intent();
                // couldJumpMainPage decides between the main page and creating a first child.
                if (getApp().couldJumpMainPage()) {
                    mainIntent.setClass(Register2.this, MainActivity.class);
                } else {
                    mainIntent.setClass(Register2.this, GuideCreateChild.class);
                }
                startActivity(mainIntent);
                // Lets Register1 close itself as well.
                setResult(RESULT_OK);
                finish();
            }

            @Override
            public void onLoginAppServerFailed(String uid, String code, String message) {
                progressDialog.dismiss();
                Toast.makeText(Register2.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailed(String uid, String code, String message) {
                progressDialog.dismiss();
                // Failures at this stage show a generic warning instead of the server message.
                Toast.makeText(Register2.this, R.string.net_warn, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFirstLogin() {
                // Only the dialog is dismissed here; no navigation happens.
                progressDialog.dismiss();
            }
        });
    }

    class ResendTask extends AsyncTask<String, Object, Result> {

        @Override
        protected Result doInBackground(String... params) {
            Result result = null;
            try {
                result = reset ? ApiClient.resetPWDSendVerifyCode(getApp(), params[0])
                        : ApiClient.sendVerifyCode(getApp(), params[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        @Override
        protected void onPostExecute(Result result) {
            if (result == null) {
                Toast.makeText(Register2.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            } else if (result.getCode().equals("10000")) {
                // A successful resend restarts the 90-second countdown.
                setTimer();
            } else {
                Toast.makeText(Register2.this, result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
