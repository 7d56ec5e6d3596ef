/*
 * Drives SplashActivity, the first-run guide and MainActivity under Robolectric, with ApiServer
 * answering the app's calls. Each test builds its first activity itself and follows what it starts
 * through TestSupport.next, which reads the started intent and builds that class. sameVersion runs
 * before every test so ApiServer reports the installed version. splash() and TestSupport.login run
 * the main looper until the app's background work has posted its result, so the assertions run
 * only after those callbacks.
 */
package com.elneto.sunny;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;

import com.elneto.sunny.activity.DiscoveryActivity;
import com.elneto.sunny.activity.GrowActivity;
import com.elneto.sunny.activity.GuideCreateChild;
import com.elneto.sunny.activity.GuideViewPage;
import com.elneto.sunny.activity.LoginActivity;
import com.elneto.sunny.activity.MainActivity;
import com.elneto.sunny.activity.MeActivity;
import com.elneto.sunny.activity.SplashActivity;
import com.elneto.sunny.server.ApiServer;
import com.elneto.sunny.update.Config;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTabHost;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static com.elneto.sunny.TestSupport.app;
import static com.elneto.sunny.TestSupport.login;
import static com.elneto.sunny.TestSupport.next;
import static com.elneto.sunny.TestSupport.register;
import static com.elneto.sunny.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start (Splash, the guide, the login screen) and MainActivity's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void sameVersion() {
        // Gives ApiServer the installed versionCode as its version, so the version check at the
        // start finds the two equal; the first-run test then expects no dialog.
        ApiServer.setVersion(app().getPackageInfo().versionCode, "1.0", "0", "", null);
    }

    /** Launches Splash and waits (its login success waits two seconds) until it has started the next screen. */
    private Activity splash() throws Exception {
        // setup() runs create, start and resume. Splash waits two seconds after its login succeeds
        // before it starts anything, so each check moves the looper's clock on by 500 ms.
        final Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            return shadowOf(splash).peekNextStartedActivity() != null;
        });
        // Splash finishes itself when it hands over, but shadowOf(splash) still tells what it
        // started, which the callers pass to next().
        assertTrue(splash.isFinishing());
        return splash;
    }

    @Test
    public void firstRunShowsGuideWhoseLastPageOpensLogin() throws Exception {
        // -1 stands for a server version not yet known. The assertion below proves Splash asked
        // ApiServer, which replies with the versionCode set in sameVersion.
        Config.serverVersion = -1;
        Activity guide = next(splash(), GuideViewPage.class);
        assertEquals(app().getPackageInfo().versionCode, Config.serverVersion); // asked the server
        assertNull(ShadowDialog.getLatestDialog());

        ViewPager pager = (ViewPager) guide.findViewById(R.id.guide_pager);
        // Jumps to the last page (index count - 1, e.g. 3 of 4 pages) and advances the clock a
        // second so the page settles.
        pager.setCurrentItem(pager.getAdapter().getCount() - 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Every child page must hold a guide_start view, or button.isShown() throws; only a shown
        // button is clicked, as a person would.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View button = pager.getChildAt(i).findViewById(R.id.guide_start);
            if (button.isShown())
                button.performClick();
        }
        next(guide, LoginActivity.class);
        assertTrue(guide.isFinishing());
    }

    /** The screen the current tab shows (Robolectric's TabHost keeps the tabs' intents but hosts no screen). */
    private static Intent tab(MainActivity main) {
        // Extracts the shadow of the current TabSpec to read the intent the tab was given; callers
        // compare its component class name.
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(shadowOf(main.getTabHost()).getCurrentTabSpec())).getContentAsIntent();
    }

    @Test
    public void mainShowsTabsAndBackTwiceExits() throws Exception {
        // register() makes a new phone number on each call, so this account has no child yet, and
        // the first tab shows GuideCreateChild.
        String phone = register("secret1", "爸爸");
        login(phone, "secret1");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(GuideCreateChild.class.getName(), tab(main).getComponent().getClassName());
        main.findViewById(R.id.tab_item_me).performClick();
        assertEquals(MeActivity.class.getName(), tab(main).getComponent().getClassName());
        main.findViewById(R.id.tab_item_find).performClick();
        assertEquals(DiscoveryActivity.class.getName(), tab(main).getComponent().getClassName());

        // host the tab's screen as Android would; its finish() reaches MainActivity, its parent, on a device
        Activity find = Robolectric.buildActivity(DiscoveryActivity.class, tab(main)).setup().get();
        // The first Back only shows the toast and finishes nothing; the second, straight after,
        // finishes the hosted tab screen, find.
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(find.isFinishing());
        main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(find.isFinishing());

        // Adds a child on ApiServer, then logs in again and rebuilds MainActivity so it picks the
        // child up; with a child the first tab is GrowActivity.
        ApiServer.addChild(phone, "小明", "20200101", "1", "1");
        login(phone, "secret1");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(GrowActivity.class.getName(), tab(main).getComponent().getClassName());
    }
}
