/*
 * Drives SunnyApplication.login through a recording listener and checks what each case leads to. A
 * successful login stores the uid and an encoded password in the "sunny_private" preferences.
 * Login still succeeds after the database file is swapped for a version-2 schema. A disconnected
 * network ends in onFailed. Each test registers a user through TestSupport.register first, then
 * login() blocks until a callback has set Outcome.what.
 */
package com.elneto.sunny;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elneto.sunny.db.DatabaseManager;
import com.elneto.sunny.db.SunnyDbOpenHelper;
import com.elneto.sunny.db.SystemUserDao;
import com.elneto.sunny.db.UploadBatchDao;
import com.elneto.sunny.utils.CryptoUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;

import static com.elneto.sunny.TestSupport.app;
import static com.elneto.sunny.TestSupport.register;
import static com.elneto.sunny.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Login and its outcomes. */
@RunWith(RobolectricTestRunner.class)
public class CoreTest {

    /** Records which LoginCompletedListener method was called. */
    static class Outcome implements SunnyApplication.LoginCompletedListener {
        /**
         * Stays null until a callback runs. login() waits for it to become non-null, so whichever
         * callback comes first ends the wait, and a later one would overwrite it.
         */
        String what;

        public void onLoginSuccess(String uid) {
            what = "success";
        }

        public void onLoginAppServerFailed(String uid, String code, String message) {
            what = "server";
        }

        public void onFailed(String uid, String code, String message) {
            what = "failed";
        }

        public void onFirstLogin() {
            what = "first";
        }
    }

    /**
     * Returns with what set to "success", "server", "failed" or "first", depending on which
     * listener method the application called first.
     */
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
        // The stored password must differ from the plain text, yet decoding it with the key passed
        // here must give the plain text back.
        assertNotEquals("secret1", prefs.getString("pwd", ""));
        assertEquals("secret1", CryptoUtils.decode("CRYPTO_KEY_PLACEHOLDER", prefs.getString("pwd", "")));
        assertEquals("妈妈", app().getCurrentUser().getName());
    }

    @Test
    public void loginAfterUpgradeFromVersion2() throws Exception {
        String phone = register("secret1", "妈妈");
        SunnyDbOpenHelper helper = SunnyDbOpenHelper.getInstance(app());
        File file = new File(helper.getWritableDatabase().getPath());
        // Closing the helper first means the file is not held open while it is deleted and
        // rebuilt.
        helper.close();
        SQLiteDatabase.deleteDatabase(file);
        // The rebuilt file is at version 2 and holds only baby_sys_user, so the next open must run
        // the upgrade before login can store the user.
        SQLiteDatabase v2 = SQLiteDatabase.openOrCreateDatabase(file, null);
        v2.execSQL("CREATE TABLE baby_sys_user (_id TEXT, user_name TEXT, user_phone TEXT)"); // no upload tables before 3
        v2.setVersion(2);
        v2.close();
        assertEquals("success", login(phone, "secret1").what);
        DatabaseManager.getInstance().openDatabase(); // as the app does: no other thread closes it meanwhile
        try {
            // After the upgrade, the active user row is the one the login just wrote.
            assertEquals(phone, new SystemUserDao(app()).getActiveSystemUser(app()).getId());
        } finally {
            DatabaseManager.getInstance().closeDatabase();
        }
        // The upload tables now exist and hold no batch for this user; the query would fail if the
        // upgrade had not created them.
        assertTrue(new UploadBatchDao(app()).getUpLoadBatchs(app().getCurrentUser().getUserId()).isEmpty());
    }

    @Test
    public void loginWithoutNetworkFails() throws Exception {
        String phone = register("secret1", "爸爸");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // The shadow network reports Wi-Fi as disconnected, so login must end in onFailed.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        assertEquals("failed", login(phone, "secret1").what);
    }
}
