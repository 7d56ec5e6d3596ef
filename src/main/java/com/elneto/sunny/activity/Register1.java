/*
 * First registration step: it validates a phone number, checks it with the server and has a
 * verification code sent before moving on to Register2. next shows a progress dialog and runs
 * SendCodeTask on the thread pool. The task calls isPhoneRegist and calls sendVerifyCode only when
 * that returns code "10000". On a "10000" result Register2 is opened for a result, and an OK
 * result from it closes this screen too, passing OK up to this screen's caller.
 */
package com.elneto.sunny.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;

/**
 * 注册第一步: 输入手机号, 发送验证码
 */
public class Register1 extends BaseActivity {
    /**
     * Exactly 11 digits starting with 1: "13800000000" passes, while "2380000000" or any 12-digit
     * number fails.
     */
    private static final String PHONE_PATTERN = "^[1]{1}[0-9]{10}$"; // 正则表达式：验证手机号

    private EditText phoneNo;
    private ProgressDialog progressDialog;
    SendCodeTask sendCodeTask;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register1);
        phoneNo = (EditText) findViewById(R.id.register_phone);
    }

    public void next(View view) {
        String phone = phoneNo.getText().toString().trim();
        if (TextUtils.isEmpty(phone) || !phone.matches(PHONE_PATTERN)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        }
        // Ignores taps while an earlier request is still pending or running, so only one task runs
        // at a time.
        if (sendCodeTask != null && sendCodeTask.getStatus() != AsyncTask.Status.FINISHED) {
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("请稍后...");
        progressDialog.show();
        sendCodeTask = new SendCodeTask();
        sendCodeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, phone);
    }

    // 用户协议
    public void toAgreement(View view) {
        startActivity(new Intent(this, Agreement.class));
    }

    public void back(View view) {
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Register2 sets OK only after both registration and login succeed; this screen passes it
        // on to its own caller.
        if (resultCode == RESULT_OK) { // 注册完成
            setResult(RESULT_OK);
            finish();
        }
    }

    /**
     * 手机号未注册时发送验证码
     */
    class SendCodeTask extends AsyncTask<String, Object, Result> {
        /**
         * Kept from doInBackground so that onPostExecute can pass the same number to Register2.
         */
        private String phone;

        @Override
        protected Result doInBackground(String... params) {
            phone = params[0];
            Result result = null;
            try {
                // The second call is made only when the first returns "10000"; otherwise the first
                // result itself is returned and its message is shown.
                result = ApiClient.isPhoneRegist(getApp(), phone);
                if (result != null && result.getCode().equals("10000")) {
                    result = ApiClient.sendVerifyCode(getApp(), phone);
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
                Toast.makeText(Register1.this, R.string.net_error, Toast.LENGTH_SHORT).show();
            } else if (result.getCode().equals("10000")) {
                Intent intent = new Intent(Register1.this, Register2.class);
                intent.putExtra("phone", phone);
                // Request code 1 is the only request this screen starts, so onActivityResult
                // checks only resultCode.
                startActivityForResult(intent, 1);
            } else {
                Toast.makeText(Register1.this, result.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
