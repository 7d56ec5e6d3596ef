package com.elneto.sunny;

import static com.elneto.sunny.TestSupport.app;
import static com.elneto.sunny.TestSupport.login;
import static com.elneto.sunny.TestSupport.newPhone;
import static com.elneto.sunny.TestSupport.next;
import static com.elneto.sunny.TestSupport.register;
import static com.elneto.sunny.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.TextView;

import com.elneto.sunny.activity.AboutActivity;
import com.elneto.sunny.activity.Agreement;
import com.elneto.sunny.activity.GuideCreateChild;
import com.elneto.sunny.activity.LoginActivity;
import com.elneto.sunny.activity.LoginChangeCode2;
import com.elneto.sunny.activity.MainActivity;
import com.elneto.sunny.activity.MeActivity;
import com.elneto.sunny.activity.MiResetPwdActivity2;
import com.elneto.sunny.activity.MiResetpwd4;
import com.elneto.sunny.activity.Register1;
import com.elneto.sunny.activity.Register2;
import com.elneto.sunny.activity.SplashActivity;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.db.SystemUserDao;
import com.elneto.sunny.server.ApiServer;
import com.elneto.sunny.update.Config;
import com.elneto.sunny.update.UpdateService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Properties;
import java.util.concurrent.Executors;

/** Version check and update, login, first login, register, reset password, logout, session renewal, About. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    @Before
    public void setUp() {
        // Same version as the app and no package, so a version check finds nothing newer.
        ApiServer.setVersion(1, "1.0", "0", "", null); // the app's own version
        app().getSharedPreferences("count", Context.MODE_PRIVATE).edit().putInt("count", 1).commit(); // guide seen
    }

    private static void type(Activity a, int id, String text) {
        ((TextView) a.findViewById(id)).setText(text);
    }

    private static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    private static void started(Activity from, Class<?> cls) {
        assertEquals(cls.getName(), shadowOf(from).getNextStartedActivity().getComponent().getClassName());
    }

    /** The latest dialog that asks something: a "检查中..." ProgressDialog is an AlertDialog too, shown while the answer is awaited. */
    private static AlertDialog dialog() throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog d, int which) {
        d.getButton(which).performClick();
        // Runs the work the click posted to the main thread before the test looks at the result.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void toast(String text) throws Exception {
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /** The app's resource package from aapt: a package of this app that nobody signed. */
    private static File unsignedApk() throws Exception {
        Properties p = new Properties();
        p.load(AccountTest.class.getClassLoader().getResourceAsStream("com/android/tools/test_config.properties"));
        return new File(p.getProperty("android_resource_apk"));
    }

    /** Me checks the version and the user presses 升级 on a forced update: the download runs in the app until its dialog closes. */
    private static MeActivity meDownloadsForcedUpdate() throws Exception {
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        // A click on Me with no view starts the version check.
        me.onClick(null);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE); // 升级
        AlertDialog download = ShadowAlertDialog.getLatestAlertDialog();
        // The download dialog closes when the download ends, whether it succeeded or failed.
        waitFor(() -> !download.isShowing());
        return me;
    }

    @Test
    public void meChecksVersionAndUpdateServiceInstallsSignedPackage() throws Exception {
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        me.onClick(null);
        toast("已经是最新版本");
        // The unsigned package is only installed because PackageManager is shadowed below to
        // report a matching signature.
        File apk = unsignedApk();
        ApiServer.setVersion(2, "2.0", "0", "修复问题", apk);
        me.onClick(null);
        AlertDialog d = dialog();
        assertTrue(((TextView) d.findViewById(R.id.update_version)).getText().toString().startsWith("发现新版本2.0"));
        press(d, DialogInterface.BUTTON_NEGATIVE); // 升级
        Intent start = shadowOf(me).getNextStartedService();
        // the package as a release of this app: same package name and signature
        PackageManager pm = app().getPackageManager();
        PackageInfo archive = new PackageInfo();
        archive.packageName = app().getPackageName();
        // Any bytes work here; only equality between the installed app and the archive matters.
        archive.signatures = new Signature[] {new Signature("3082")};
        // The installed app gets the archive's signature, so the package counts as signed by this
        // app.
        shadowOf(pm).getInternalMutablePackageInfo(archive.packageName).signatures = archive.signatures;
        shadowOf(pm).setPackageArchiveInfo(new File(Config.saveFileName).getAbsolutePath(), archive);
        UpdateService service = Robolectric.buildService(UpdateService.class, start).create().startCommand(0, 1).get();
        // The service stops itself once the download and install step has finished.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        assertEquals(apk.length(), new File(Config.saveFileName).length());
        Intent install = shadowOf(app()).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File(Config.saveFileName).getAbsolutePath(), install.getData().getPath());
        NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals("Sunny", shadowOf(shadowOf(nm).getAllNotifications().get(0)).getContentTitle());
    }

    @Test
    public void forcedUpdateDoesNotInstallUnsignedPackage() throws Exception {
        ApiServer.setVersion(3, "3.0", "1", "必须升级", unsignedApk());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE); // 升级: 应用内下载
        // A refused forced update closes the splash without installing or opening anything.
        waitFor(splash::isFinishing);
        // The refused package is not left on disk.
        assertFalse(new File(Config.saveFileName).exists());
        assertNull(shadowOf(splash).getNextStartedActivity());
        MeActivity me = meDownloadsForcedUpdate(); // 我的: 检查更新, 同样应用内下载
        assertFalse(new File(Config.saveFileName).exists());
        assertNull(shadowOf(me).getNextStartedActivity());
    }

    @Test
    public void failedUpdateDownloadIsToldAndItsDialogClosed() throws Exception {
        ApiServer.setVersion(3, "3.0", "1", "必须升级", unsignedApk());
        File apk = new File(Config.saveFileName);
        apk.delete(); // what an earlier download left
        apk.mkdirs(); // the package can't be written
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        press(dialog(), DialogInterface.BUTTON_NEGATIVE); // 升级: 强制升级, 下载失败就关闭
        waitFor(splash::isFinishing);
        // The download dialog is closed on failure, not left showing.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals("网络异常，请稍后重试", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(splash).getNextStartedActivity());
        meDownloadsForcedUpdate();
        // One failure toast from the splash and one from Me.
        assertEquals(2, ShadowToast.shownToastCount());
        // Removes the directory so later tests can write the package.
        apk.delete();
    }

    @Test
    public void loginOpensMainAndSplashLogsInWithSavedPassword() throws Exception {
        String phone = register("abc123", "妈妈");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.mi_login_name, phone);
        type(login, R.id.mi_login_pwd, "abc123");
        click(login, R.id.mi_login_bt_longin);
        waitFor(login::isFinishing);
        started(login, MainActivity.class);
        ApiServer.addChild(phone, "小红", "20210301", "2", "2"); // only a new login can know of it
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> {
            // Advances the clock one second per poll, because the splash waits 2 s before moving
            // on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // the splash shows for 2 s
            return splash.isFinishing();
        });
        started(splash, MainActivity.class);
        assertEquals("小红", app().getCurrentChild().getName());
    }

    @Test
    public void nextStartRestoresTheLastLoggedInAccount() throws Exception {
        login(register("abc123", "妈妈"), "abc123");
        String phone = register("abc123", "爸爸");
        login(phone, "abc123");
        assertEquals(phone, new SystemUserDao(app()).getActiveSystemUser(app()).getId()); // as SunnyApplication.onCreate reads it
    }

    @Test
    public void loginTellsBadPhoneAndWrongPassword() throws Exception {
        String phone = register("abc123", "妈妈");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // Seven digits fail the local check, so no request is sent and the toast is immediate.
        type(login, R.id.mi_login_name, "1380000");
        click(login, R.id.mi_login_bt_longin);
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
        type(login, R.id.mi_login_name, phone);
        type(login, R.id.mi_login_pwd, "abc124");
        click(login, R.id.mi_login_bt_longin);
        toast("手机号或密码错误");
        assertFalse(login.isFinishing());
    }

    @Test
    public void invitedParentSetsPasswordAtFirstLoginAndIsLoggedIn() throws Exception {
        login(register("abc123", "爸爸"), "abc123");
        String phone = newPhone();
        File portrait = File.createTempFile("portrait", ".jpg");
        // Giving her phone when creating the child invites her as a parent.
        assertEquals("10000", ApiClient.createChild(app(), "小明", "1", "20200101", portrait.getPath(), "1", phone, "2").getCode());
        SunnyManager.getInstance().logout(); // the invited mother, on her own phone
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.mi_login_name, phone);
        type(login, R.id.mi_login_pwd, ApiServer.lastCode(phone)); // the invitation's password
        click(login, R.id.mi_login_bt_longin);
        // The invitation password leads to LoginChangeCode2 for a result, not to Main.
        waitFor(() -> shadowOf(login).peekNextStartedActivityForResult() != null);
        ShadowActivity.IntentForResult request = shadowOf(login).getNextStartedActivityForResult();
        LoginChangeCode2 change = Robolectric.buildActivity(LoginChangeCode2.class, request.intent).setup().get();
        type(change, R.id.reset_nick, "妈妈");
        type(change, R.id.reset_pwd, "mama123");
        type(change, R.id.reset_pwd_ok, "mama123");
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // no network
        click(change, R.id.reset_finish_btn);
        // Without a network, finishing only shows a toast and the screen stays.
        toast(change.getString(R.string.net_error));
        shadowOf(cm).setActiveNetworkInfo(online);
        click(change, R.id.reset_finish_btn);
        waitFor(change::isFinishing);
        // The result is handed back by hand because the two activities were built separately.
        shadowOf(login).receiveResult(request.intent, shadowOf(change).getResultCode(), shadowOf(change).getResultIntent());
        waitFor(login::isFinishing);
        started(login, MainActivity.class);
        assertEquals("妈妈", app().getCurrentUser().getName());
    }

    @Test
    public void firstLoginRefusesDifferingPasswords() throws Exception {
        LoginChangeCode2 change = Robolectric.buildActivity(LoginChangeCode2.class,
                new Intent(app(), LoginChangeCode2.class).putExtra("phone", newPhone())).setup().get();
        type(change, R.id.reset_pwd, "mama123");
        type(change, R.id.reset_pwd_ok, "mama124");
        click(change, R.id.reset_finish_btn);
        assertEquals("两次密码不一致,请重新输入", ShadowToast.getTextOfLatestToast());
        assertFalse(change.isFinishing());
    }

    @Test
    public void registerSendsCodeRegistersAndLogsIn() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        click(login, R.id.mi_longin_register);
        Register1 r1 = next(login, Register1.class);
        click(r1, R.id.register_agreement);
        started(r1, Agreement.class);
        String phone = newPhone();
        type(r1, R.id.register_phone, phone);
        click(r1, R.id.register_next);
        // Register1 opens Register2 only after the server has answered.
        waitFor(() -> shadowOf(r1).peekNextStartedActivity() != null);
        Register2 r2 = next(r1, Register2.class);
        waitFor(() -> ((TextView) r2.findViewById(R.id.register2_resend)).getText().toString().startsWith("获取验证码(")); // counts down
        type(r2, R.id.register2_code, ApiServer.lastCode(phone));
        type(r2, R.id.register2_nick, "小明爸爸");
        type(r2, R.id.register2_pwd, "baba123");
        click(r2, R.id.register2_next);
        waitFor(r2::isFinishing);
        started(r2, GuideCreateChild.class); // no child yet
        assertEquals("小明爸爸", app().getCurrentUser().getName());
        assertEquals(phone, app().getUid());
    }

    @Test
    public void registerRefusesRegisteredPhone() throws Exception {
        String phone = register("abc123", "妈妈");
        Register1 r1 = Robolectric.buildActivity(Register1.class).setup().get();
        type(r1, R.id.register_phone, phone);
        click(r1, R.id.register_next);
        toast("该手机号已注册");
        assertNull(shadowOf(r1).getNextStartedActivity());
    }

    @Test
    public void forgottenPasswordIsResetWithCodeAndUserLoggedIn() throws Exception {
        String phone = register("abc123", "妈妈");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        type(login, R.id.mi_login_name, phone);
        click(login, R.id.mi_longin_forget);
        MiResetPwdActivity2 reset = next(login, MiResetPwdActivity2.class);
        assertEquals(phone, ((TextView) reset.findViewById(R.id.reset_phone_edit)).getText().toString());
        assertTrue(reset.findViewById(R.id.reset_next_btn).isEnabled());
        click(reset, R.id.reset_next_btn);
        waitFor(() -> shadowOf(reset).peekNextStartedActivity() != null);
        Register2 r2 = next(reset, Register2.class);
        type(r2, R.id.register2_code, ApiServer.lastCode(phone));
        click(r2, R.id.register2_next);
        waitFor(() -> shadowOf(r2).peekNextStartedActivity() != null);
        MiResetpwd4 pwd = next(r2, MiResetpwd4.class);
        type(pwd, R.id.reset_pwd, "new456");
        type(pwd, R.id.reset_pwd_ok, "new456");
        click(pwd, R.id.reset_finish_btn);
        waitFor(() -> shadowOf(pwd).peekNextStartedActivity() != null);
        started(pwd, GuideCreateChild.class);
        assertTrue(app().isLogined());
        // Checks the new password directly against the server.
        assertEquals("10018", ApiClient.login(app(), phone, "new456", "").getCode());
    }

    @Test
    public void resetRefusesWrongCode() throws Exception {
        Register2 r2 = Robolectric.buildActivity(Register2.class, new Intent(app(), Register2.class)
                .putExtra("phone", newPhone()).putExtra("MiResetPwdActivity2", true)).setup().get();
        type(r2, R.id.register2_code, "000000");
        click(r2, R.id.register2_next);
        toast("验证码错误");
        assertNull(shadowOf(r2).getNextStartedActivity());
    }

    @Test
    public void logoutEndsSessionAndNextStartShowsLogin() throws Exception {
        String phone = register("abc123", "妈妈");
        login(phone, "abc123");
        String sid = app().getSid();
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        me.logout(null);
        press(dialog(), DialogInterface.BUTTON_POSITIVE); // 确认
        waitFor(me::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        // Logout has cleared the saved password.
        assertEquals("", app().getSharedPreferences("sunny_private", Context.MODE_PRIVATE).getString("pwd", ""));
        // Restores the old sid to show that the server no longer accepts it.
        app().setSid(sid);
        assertEquals("10031", ApiClient.updateUserName(app(), "x").getCode()); // the server ended that session
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Without a saved password, the splash goes to Login.
        waitFor(splash::isFinishing);
        started(splash, LoginActivity.class);
    }

    @Test
    public void logoutCancelledKeepsSession() throws Exception {
        login(register("abc123", "妈妈"), "abc123");
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        me.logout(null);
        press(dialog(), DialogInterface.BUTTON_NEGATIVE); // 取消
        // confirming removes the saved password at once (the rest of the logout ends on a worker thread)
        assertNotEquals("", app().getSharedPreferences("sunny_private", Context.MODE_PRIVATE).getString("pwd", ""));
    }

    @Test
    public void lostSessionLogsInAgainAndRepeatsRequest() throws Exception {
        login(register("abc123", "妈妈"), "abc123");
        // An unknown sid makes the client log in again with the saved password and repeat the
        // request. The code is the repeated request's, and a new sid is in place.
        app().setSid("lost");
        assertEquals("21004", ApiClient.updateUserName(app(), "小红妈妈").getCode());
        assertNotEquals("lost", app().getSid());
    }

    @Test
    public void lostSessionWithoutSavedPasswordAsksToLogIn() throws Exception {
        login(register("abc123", "妈妈"), "abc123");
        // Without the saved password, automatic login cannot happen.
        app().getSharedPreferences("sunny_private", Context.MODE_PRIVATE).edit().remove("pwd").commit();
        app().setSid("lost");
        // on a worker thread, as the screens send their requests
        assertEquals("10031", Executors.newSingleThreadExecutor().submit(() -> ApiClient.updateUserName(app(), "小红妈妈")).get().getCode());
        assertFalse(app().isLogined());
        toast("无法自动登录，请重新登录");
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Name and version come from the app itself, not from the server's version set in setUp.
        assertEquals("Sunny", ((TextView) about.findViewById(R.id.about_name)).getText().toString());
        assertEquals("版本 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }
}
