package com.elneto.sunny;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.elneto.sunny.activity.SplashActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README "Start", not part of the test suite): Robolectric creates SunnyApplication and launches the
 * launcher SplashActivity against the stand-in server; each screen the app opens next is followed and written
 * to target/start-<n>-<Activity>.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    /**
     * Numbers the pictures in the order the screens were shown.
     */
    private int n;

    @Test
    public void start() throws Exception {
        Activity screen = Robolectric.buildActivity(SplashActivity.class).setup().get();
        while (screen != null) {
            final Activity shown = screen;
            shot(shown);
            ViewPager pager = (ViewPager) shown.findViewById(R.id.guide_pager);
            if (pager != null) { // the first-run guide: page to its end and press the button shown there, as a person would
                // Returns false on the last page, which ends the paging.
                while (pager.arrowScroll(View.FOCUS_RIGHT)) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)); // let the page scroll in
                    shot(shown);
                }
                for (int i = 0; i < pager.getChildCount(); i++) {
                    View button = pager.getChildAt(i).findViewById(R.id.guide_start);
                    // Only the button on the page shown is pressed.
                    if (button.isShown())
                        button.performClick();
                }
            }
            // follow what the screen starts; the last screen starts nothing within a few seconds
            long end = System.currentTimeMillis() + 5000;
            // The main looper moves on in 100 ms steps, and the sleep lets background threads
            // work, for up to 5 s.
            while (shadowOf(shown).peekNextStartedActivity() == null && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(50);
            }
            Intent next = shadowOf(shown).getNextStartedActivity();
            // A null intent ends the walk; otherwise the started class is built with its intent.
            screen = next == null ? null : Robolectric.buildActivity(
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        }
    }

    private void shot(Activity a) throws Exception {
        View decor = a.getWindow().getDecorView();
        // createBitmap refuses a zero width or height, so the screen must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target", "start-" + (++n) + "-" + a.getClass().getSimpleName() + ".png");
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("start: " + file);
    }
}
