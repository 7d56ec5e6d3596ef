package com.elneto.sunny;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.server.ApiServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** What the tests share: the app, waiting for its background work, fresh accounts, following started screens. */
public final class TestSupport {

    /**
     * Each run starts counting at a different point, so numbers made by an earlier run are
     * unlikely to come up again.
     */
    private static final AtomicInteger PHONES = new AtomicInteger((int) (System.nanoTime() % 1000000));

    private TestSupport() {
    }

    public static SunnyApplication app() {
        return (SunnyApplication) RuntimeEnvironment.getApplication();
    }

    /** Runs the main looper, where the app's background work posts its results, until cond holds; fails after 15 s. */
    public static void waitFor(Callable<Boolean> cond) throws Exception {
        // Wall-clock deadline: background work runs on real threads, not on Robolectric's clock.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs only the tasks already due; the background threads' results arrive as tasks
            // posted here.
            shadowOf(Looper.getMainLooper()).idle();
            if (cond.call())
                return;
            if (System.currentTimeMillis() > end)
                fail("timed out waiting");
            // Gives the background threads real time between rounds.
            Thread.sleep(20);
        }
    }

    /** A phone number no other test uses. */
    public static String newPhone() {
        // Always 11 digits: counter 123456 gives "13900123456"; the modulo keeps the suffix to 8
        // digits.
        return String.format("139%08d", PHONES.incrementAndGet() % 100000000);
    }

    /** Registers a new account through the app's ApiClient, as Register1/Register2 do; returns its phone. */
    public static String register(String pwd, String nick) throws Exception {
        String phone = newPhone();
        // ApiServer.lastCode can only return a code once sendVerifyCode has created one, so this
        // call must come first.
        assertEquals("10000", ApiClient.sendVerifyCode(app(), phone).getCode());
        ApiClient.registerUser(app(), phone, pwd, ApiServer.lastCode(phone), nick);
        return phone;
    }

    /** Logs in through SunnyApplication.login and waits until it has succeeded. */
    public static void login(String phone, String pwd) throws Exception {
        // An array, because the anonymous listener can only change an element and cannot reassign
        // a local.
        final boolean[] done = new boolean[1];
        app().login(phone, pwd, new SunnyApplication.LoginCompletedListener() {
            public void onLoginSuccess(String uid) {
                done[0] = true;
            }

            // Any outcome other than success fails the test, including a first login.
            public void onLoginAppServerFailed(String uid, String code, String message) {
                fail(code + " " + message);
            }

            public void onFailed(String uid, String code, String message) {
                fail(code + " " + message);
            }

            public void onFirstLogin() {
                fail("first login");
            }
        });
        waitFor(() -> done[0]);
    }

    /** Creates and resumes the activity that `from` started last, which must be of class cls. */
    public static <T extends Activity> T next(Activity from, Class<T> cls) {
        // This takes the Intent off the queue, so the next call sees the screen started after it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start, postCreate and resume, as a launch
        // would.
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /**
     * The user taps the portrait row and takes a photo with the camera, and the screen is destroyed while the camera is in
     * front: the recreated screen still sends the photo to the crop screen.
     */
    public static void cameraThenRecreated(ActivityController<? extends Activity> c, int row) throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app().getApplicationInfo().targetSdkVersion = 30; // else Android has the media store scan the camera's file, which Robolectric's can't
        c.get().findViewById(row).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlCamera).performClick();
        // The camera would write the photo to the EXTRA_OUTPUT Uri; creating the file here stands
        // in for that.
        Uri photo = shadowOf(c.get()).getNextStartedActivityForResult().intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertTrue(new File(photo.getPath()).createNewFile());
        // Destroys the screen and builds a new one from its saved state, as Android does while the
        // camera is in front.
        Activity a = c.recreate().get();
        // The result carries no data: the photo exists only as the file whose Uri the screen
        // chose.
        shadowOf(a).callOnActivityResult(2, Activity.RESULT_OK, null);
        // The crop screen has to receive the Uri chosen before the screen was recreated.
        assertEquals(photo, shadowOf(a).getNextStartedActivityForResult().intent.getData());
    }
}
