package com.elneto.sunny;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;
import com.elneto.sunny.bean.AppInfo;
import com.elneto.sunny.server.ApiServer;
import com.elneto.sunny.utils.CryptoUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;

import static com.elneto.sunny.TestSupport.app;
import static com.elneto.sunny.TestSupport.login;
import static com.elneto.sunny.TestSupport.register;
import static com.elneto.sunny.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue 2: login, the automatic re-login, the version answer. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /** Records which LoginCompletedListener method was called, with its code and message. */
    static class Outcome implements SunnyApplication.LoginCompletedListener {
        String what, code, message;

        public void onLoginSuccess(String uid) {
            what = "success";
        }

        public void onLoginAppServerFailed(String uid, String code, String message) {
            what = "server";
            this.code = code;
            this.message = message;
        }

        public void onFailed(String uid, String code, String message) {
            what = "failed";
        }

        public void onFirstLogin() {
            what = "first";
        }
    }

    private Outcome login(String phone, String pwd) throws Exception {
        final Outcome o = new Outcome();
        app().login(phone, pwd, o);
        waitFor(() -> o.what != null);
        return o;
    }

    @Test
    public void loginSavesUidAndEncodedPassword() throws Exception {
        String phone = register("secret1", "妈妈");
        assertEquals("success", login(phone, "secret1").what);
        SharedPreferences prefs = app().getSharedPreferences("sunny_private", Context.MODE_PRIVATE);
        assertEquals(phone, prefs.getString("uid", ""));
        assertNotEquals("secret1", prefs.getString("pwd", ""));
        assertEquals("secret1", CryptoUtils.decode("CRYPTO_KEY_PLACEHOLDER", prefs.getString("pwd", "")));
        assertEquals("妈妈", app().getUser_2().getName());
    }

    @Test
    public void wrongPasswordGetsServerMessageAndNoNetworkFails() throws Exception {
        String phone = register("secret1", "爸爸");
        Outcome wrong = login(phone, "secret2");
        assertEquals("server", wrong.what);
        assertEquals("手机号或密码错误", wrong.message);

        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        assertEquals("failed", login(phone, "secret1").what);
    }

    @Test
    public void forgottenSessionIsAnsweredAfterReLogin() throws Exception {
        String phone = register("secret1", "妈妈");
        ApiServer.addChild(phone, "小明", "20200101", "1", "2");
        login(phone, "secret1");
        String sid = app().getSid();
        assertEquals("10000", ApiClient.logout(app()).getCode()); // the server forgets the session

        Result children = ApiClient.getChildren(app());
        assertEquals("10000", children.getCode());
        assertEquals("小明", ((JSONArray) children.entity).getJSONObject(0).getString("child_name"));
        assertNotEquals(sid, app().getSid());
    }

    @Test
    public void versionAnswerParsesIntoAppInfo() throws Exception {
        File apk = File.createTempFile("sunny", ".apk");
        Files.write(apk.toPath(), new byte[3000]);
        ApiServer.setVersion(7, "2.3", "1", "<p>新功能</p>", apk);
        try {
            AppInfo info = AppInfo.parse((JSONObject) ApiClient.updateApp(app()).entity);
            assertEquals(7, info.getVersionCode());
            assertEquals("2.3", info.getVersion());
            assertEquals("1", info.getRemark());
            assertEquals("<p>新功能</p>", info.getInfo());
            assertEquals(3000, info.getSize(), 0);
            assertTrue(info.getDownload().startsWith(System.getProperty("sunny.api")));
        } finally {
            ApiServer.setVersion(1, "1.0", "0", "", null);
        }
    }
}
