/*
 * Logs a user in with a phone number and password, checking both locally against regex patterns
 * before passing them to the application object's login call. The LoginCompletedListener callbacks
 * decide what follows: success opens MainActivity and closes this screen, a first login sends the
 * user to LoginChangeCode2 with request code 0, and failures only dismiss the progress dialog and
 * show a toast. When LoginChangeCode2 returns OK, onActivityResult fills both fields from its
 * extras and logs in again with the new password. Register1 is started with request code 1, and an
 * OK result from it closes this screen as well.
 */
package com.elneto.sunny.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;

/**
 * 登录页
 */
public class LoginActivity extends BaseActivity implements View.OnClickListener, TextWatcher {
    /**
     * Exactly eleven digits starting with 1: "13812345678" passes, while "23812345678" or a
     * ten-digit number fails.
     */
    private static final String PHONE_PATTERN = "^[1]{1}[0-9]{10}$"; // 正则表达式：验证手机号
    /**
     * Six to eighteen ASCII letters or digits: "abc123" passes, while "abc12" (five characters)
     * and "abc_123" fail.
     */
    private static final String PWD_PATTERN = "^[a-zA-Z0-9]{6,18}$"; // 正则表达式：验证密码

    private ProgressDialog progressDialog;
    private EditText phoneNumber, password;
    private ImageView icon_cancle_user, icon_cancle_pwd;
    private TextView login_register, login_forget;
    private RelativeLayout ph, pw;
    private Button bt_login;
    private String phone, pwd, newPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        ph = (RelativeLayout) findViewById(R.id.longin_userPhone);
        pw = (RelativeLayout) findViewById(R.id.login_pwd);

        icon_cancle_user = (ImageView) findViewById(R.id.icon_cancle_user);
        icon_cancle_pwd = (ImageView) findViewById(R.id.icon_cancle_pwd);

        phoneNumber = (EditText) findViewById(R.id.mi_login_name);
        password = (EditText) findViewById(R.id.mi_login_pwd);
        phoneNumber.addTextChangedListener(this);
        password.addTextChangedListener(this);

        login_register = (TextView) findViewById(R.id.mi_longin_register);
        login_register.setOnClickListener(this);
        login_forget = (TextView) findViewById(R.id.mi_longin_forget);
        login_forget.setOnClickListener(this);
        bt_login = (Button) findViewById(R.id.mi_login_bt_longin);
        bt_login.setOnClickListener(this);

        // A caller may prefill the phone field through the "newPhone" extra. Without extras, or
        // without that key, the field stays empty.
        if (this.getIntent().getExtras() != null && this.getIntent().getExtras().getString("newPhone") != null) {
            newPhone = this.getIntent().getExtras().getString("newPhone");
            phoneNumber.setText(newPhone);
        }

        // 设置点击叉号图标的点击事件
        icon_cancle_user.setOnClickListener(this);
        icon_cancle_pwd.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.icon_cancle_user:
                phoneNumber.setText("");
                break;
            case R.id.icon_cancle_pwd:
                password.setText("");
                break;
            case R.id.mi_login_bt_longin:
                MiUserLogin();
                break;
            case R.id.mi_longin_register:
                toMiRegister();
                break;
            case R.id.mi_longin_forget:
                toMiResetPwd();
                break;

            default:
                break;
        }
    }

    private void MiUserLogin() {

        phone = phoneNumber.getText().toString();
        pwd = password.getText().toString();
        // 判断电话号\密码是否合法
        if (!isValidPhone(phone)) {
            Toast.makeText(this, "请输入正确的手机号", Toast.LENGTH_SHORT).show();
            return;
        } else if (!isValidPwd(pwd)) {
            Toast.makeText(this, "请输入正确的密码", Toast.LENGTH_SHORT).show();
            return;
        }

        // The user cannot cancel the dialog, so each listener callback below dismisses it before
        // acting.
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage("登录中...");
        progressDialog.setCancelable(false);
        progressDialog.show();

        try {
            getApp().login(phone, pwd, new SunnyApplication.LoginCompletedListener() {

                @Override
                public void onFailed(String userName, String code, String detail) {
                    progressDialog.dismiss();
                    Toast.makeText(LoginActivity.this, R.string.net_warn, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onLoginSuccess(String loginName) {
                    progressDialog.dismiss();
                    Intent mainIntent = new Intent();
                    mainIntent.setClass(LoginActivity.this, MainActivity.class);
                    LoginActivity.this.startActivity(mainIntent);
                    LoginActivity.this.finish();

                }

                @Override
                public void onLoginAppServerFailed(String loginName, String code, String detail) {
                    progressDialog.dismiss();
                    Toast.makeText(LoginActivity.this, detail, Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onFirstLogin() {
                    progressDialog.dismiss();
                    Toast.makeText(LoginActivity.this, "您第一次登录，为了保证账号安全，请重置密码！", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.setClass(LoginActivity.this, LoginChangeCode2.class);
                    // Passes the number still in the field. LoginChangeCode2 reads it as "phone"
                    // and returns it as "phonenumber" together with the new password.
                    intent.putExtra("phone", phoneNumber.getText().toString());
                    startActivityForResult(intent, 0);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * @param pwd
     * @Description: 判断密码
     */
    private boolean isValidPwd(String pwd) {
        if (TextUtils.isEmpty(pwd))
            return false;
        else
            return pwd.matches(PWD_PATTERN);
    }

    /**
     * @param phone
     * @Description: 判断手机号
     * @return
     */
    private boolean isValidPhone(String phone) {
        if (TextUtils.isEmpty(phone))
            return false;
        else
            return phone.matches(PHONE_PATTERN);
    }

    private void toMiResetPwd() {
        String p = phoneNumber.getText().toString();
        Intent intent = new Intent();
        intent.setClass(this, MiResetPwdActivity2.class);
        // The number is forwarded as "phone1" only when the field is non-empty; otherwise no extra
        // is attached.
        if (p != null && !"".equals(p)) {
            intent.putExtra("phone1", p);
        }
        startActivity(intent);
    }

    private void toMiRegister() {
        Intent intent = new Intent();
        intent.setClass(this, Register1.class);
        startActivityForResult(intent, 1);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results from either started screen are ignored, leaving this screen
        // unchanged.
        if (resultCode != RESULT_OK) {
            return;
        }
        if (requestCode == 0 && data != null) {
            // 首次登录重置密码后, 用新密码登录
            phoneNumber.setText(data.getStringExtra("phonenumber"));
            password.setText(data.getStringExtra("password"));
            // Re-runs the full validation and login, so a returned password that fails PWD_PATTERN
            // stops here with a toast.
            MiUserLogin();
        } else if (requestCode == 1) {
            // 注册后已登录并进入主页
            finish();
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Runs for edits in either field and rechecks both, showing each clear icon only while its own
     * field has text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (phoneNumber.getText().toString().equals("")) {
            icon_cancle_user.setVisibility(View.GONE);
        } else {
            icon_cancle_user.setVisibility(View.VISIBLE);
        }
        if (password.getText().toString().equals("")) {
            icon_cancle_pwd.setVisibility(View.GONE);
        } else {
            icon_cancle_pwd.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void afterTextChanged(Editable s) {

    }

}
