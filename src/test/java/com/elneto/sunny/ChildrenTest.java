/*
 * Robolectric tests of the child-profile screens. Each test registers and logs in a parent, and
 * seeds or reads ApiServer directly around the UI steps. The screens are driven by clicks, dialog
 * buttons and fed activity results. pickDate confirms a date in a date dialog, and portrait feeds
 * a gallery pick followed by a crop result. App state is checked through app(), and asynchronous
 * effects are awaited with waitFor before any assertion that depends on them.
 */
package com.elneto.sunny;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.elneto.sunny.activity.GuideCreateChild;
import com.elneto.sunny.activity.MainActivity;
import com.elneto.sunny.activity.MiChildList;
import com.elneto.sunny.activity.MiChildPage;
import com.elneto.sunny.activity.MiCreateChildInfo;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.bean.ChildInfo;
import com.elneto.sunny.server.ApiServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

import static com.elneto.sunny.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChildrenTest {

    @Test
    public void createChild() throws Exception {
        // The phone that register returns is the login name used with the same password.
        login(register("123456", "爸爸"), "123456");
        GuideCreateChild guide = Robolectric.buildActivity(GuideCreateChild.class).setup().get();
        guide.findViewById(R.id.toCreateChild).performClick();
        final MiCreateChildInfo a = next(guide, MiCreateChildInfo.class);
        ((EditText) a.findViewById(R.id.create_child_name)).setText("小红");
        ((RadioGroup) a.findViewById(R.id.create_child_gender)).check(R.id.create_child_girl);
        // DatePicker months are zero-based, so 2020, 4, 6 is 6 May 2020, which is expected below
        // as 20200506.
        pickDate(a, R.id.create_child_birthday_row, 2020, 4, 6);
        portrait(a, R.id.create_child_portrait_row);
        String other = newPhone();
        ((EditText) a.findViewById(R.id.create_child_parent_phone)).setText(other);
        a.findViewById(R.id.create_child_save).performClick();
        // The assertions below read app state that saving sets, so the test waits for the screen
        // to finish first.
        waitFor(a::isFinishing);

        ChildInfo child = app().getCurrentChild();
        assertEquals("小红", child.getName());
        assertTrue(child.girl());
        assertEquals("20200506", child.getmBirthday());
        // The new child is current, first in the list and the default, and the list holds the same
        // object as the current child.
        assertSame(child, app().getChildren().get(0));
        assertEquals(child.getId(), app().getDefaultChild());
        assertEquals(other, child.getMother().getId()); // invited as the mother, her password sent by SMS
        assertNotNull(ApiServer.lastCode(other));
    }

    @Test
    public void createChildWithoutName() throws Exception {
        login(register("123456", "爸爸"), "123456");
        MiCreateChildInfo a = Robolectric.buildActivity(MiCreateChildInfo.class).setup().get();
        a.findViewById(R.id.create_child_save).performClick();
        // An empty name is rejected with a toast, the screen stays open and no child is added.
        assertEquals("请输入宝贝的名字", ShadowToast.getTextOfLatestToast());
        assertFalse(a.isFinishing());
        assertFalse(app().hasChild());
    }

    @Test
    public void childList() throws Exception {
        String phone = register("123456", "妈妈");
        ApiServer.addChild(phone, "大宝", "20180101", "1", "2");
        login(phone, "123456");
        final MiChildList a = Robolectric.buildActivity(MiChildList.class).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) a.findViewById(R.id.pull_refresh_list_child);
        ListView list = ptr.getRefreshableView();
        waitFor(() -> list.getAdapter().getCount() == 3); // pull header, 大宝, footer
        // This child exists only on the server until the list is refreshed by the pull gesture
        // below.
        String second = ApiServer.addChild(phone, "二宝", "20210101", "2", "2");
        long t = SystemClock.uptimeMillis();
        // A down at y 10, moves every 50 px down to 400 and an up together make the
        // pull-to-refresh gesture; all events share one timestamp.
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 400; y += 50)
            ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        ptr.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        // Four rows means the refresh brought in the second child.
        waitFor(() -> list.getAdapter().getCount() == 4);

        // Adapter position 2 is the second child because position 0 is the pull header; clicking
        // it makes that child current and default and returns to MainActivity with the click
        // extra.
        list.performItemClick(null, 2, 2);
        assertEquals("二宝", app().getCurrentChild().getName());
        assertEquals(second, app().getDefaultChild());
        Intent home = shadowOf(a).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals("click", home.getStringExtra("click"));
        assertTrue(a.isFinishing());
    }

    @Test
    public void childListWithoutChildren() throws Exception {
        String phone = register("123456", "妈妈");
        String kid = ApiServer.addChild(phone, "大宝", "20180101", "1", "2");
        login(phone, "123456");
        // The list screen's own load must then clear the app's children, which the wait below
        // checks.
        ApiClient.deleteChildInfo(app(), kid); // deleted elsewhere: the app still holds it
        MiChildList a = Robolectric.buildActivity(MiChildList.class).setup().get();
        waitFor(() -> !app().hasChild());
        // With no children the screen shows a dialog, and its button leads to the create screen.
        Dialog guide = ShadowDialog.getLatestDialog();
        assertTrue(guide.isShowing());
        guide.findViewById(R.id.full_dialog_button).performClick();
        next(a, MiCreateChildInfo.class);
    }

    @Test
    public void childPage() throws Exception {
        String phone = register("123456", "老王");
        ApiServer.addChild(phone, "小明", "20200101", "1", "1");
        login(phone, "123456");
        // held is the app's ChildInfo object; each wait below expects an edit to change this same
        // instance.
        final ChildInfo held = app().getCurrentChild();
        final MiChildPage a = Robolectric.buildActivity(MiChildPage.class).setup().get();
        assertEquals("小明", text(a, R.id.child_page_name));
        // The parents row shows the registered name and phone, separated by two spaces.
        assertTrue(text(a, R.id.child_page_parents).contains("爸爸：老王  " + phone));

        a.findViewById(R.id.child_page_name_row).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText("小刚");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> "小刚".equals(held.getName()));
        a.findViewById(R.id.child_page_gender_row).performClick();
        // Item 1 of the gender list picks girl, shown below as 女孩.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        waitFor(held::girl);
        // Month 11 is December, so 24 December 2019 is expected as 20191224.
        pickDate(a, R.id.child_page_birthday_row, 2019, 11, 24);
        waitFor(() -> "20191224".equals(held.getmBirthday()));
        final String before = held.getPortrait().getUrl();
        portrait(a, R.id.child_page_portrait_row);
        // A new portrait upload changes the URL, which is what this wait detects.
        waitFor(() -> !before.equals(held.getPortrait().getUrl()));
        assertEquals("小刚", text(a, R.id.child_page_name));
        assertEquals("女孩", text(a, R.id.child_page_gender));
        // Reads the child back from the server: gender code 2 goes with the girl picked above, and
        // all four fields must match what the app holds.
        JSONObject server = (JSONObject) ApiClient.getChild(app()).entity;
        assertEquals("小刚 2 20191224 " + held.getPortrait().getUrl(), server.getString("child_name") + " "
                + server.getString("child_gender") + " " + server.getString("child_birthday") + " " + server.getString("child_portrait"));

        // Deleting needs the dialog's confirm button; then the screen finishes, the list opens
        // with a deleteChild extra and the app holds no child.
        a.findViewById(R.id.child_page_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(a::isFinishing);
        assertEquals("deleteChild", next(a, MiChildList.class).getIntent().getStringExtra("deleteChild"));
        assertFalse(app().hasChild());
        assertEquals("20005", ApiClient.getChild(app()).getCode());
    }

    @Test
    public void childPageEmptyName() throws Exception {
        String phone = register("123456", "爸爸");
        ApiServer.addChild(phone, "小明", "20200101", "1", "1");
        login(phone, "123456");
        MiChildPage a = Robolectric.buildActivity(MiChildPage.class).setup().get();
        a.findViewById(R.id.child_page_name_row).performClick();
        AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) shadowOf(d).getView()).setText(" ");
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending tasks before the toast is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("名字不能为空", ShadowToast.getTextOfLatestToast());
        assertEquals("小明", app().getCurrentChild().getName());
    }

    @Test
    public void cameraPortraitIsCroppedAfterTheScreenWasRecreated() throws Exception {
        String phone = register("123456", "爸爸");
        ApiServer.addChild(phone, "小明", "20200101", "1", "1");
        login(phone, "123456");
        // The same scenario runs on the create screen and on the child page, each with its own
        // portrait row.
        cameraThenRecreated(Robolectric.buildActivity(MiCreateChildInfo.class).setup(), R.id.create_child_portrait_row);
        cameraThenRecreated(Robolectric.buildActivity(MiChildPage.class).setup(), R.id.child_page_portrait_row);
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /**
     * Opens the date dialog from a row, sets a date with a zero-based month, confirms it and runs
     * pending main-looper work before returning.
     */
    private static void pickDate(Activity a, int row, int year, int month, int day) {
        a.findViewById(row).performClick();
        DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
        d.updateDate(year, month, day);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A portrait from the gallery (a PNG file), then the crop screen's answer: the cropped bitmap under "data". */
    private static void portrait(Activity a, int row) throws Exception {
        a.findViewById(row).performClick();
        // rlPhoto in the chooser dialog picks from the gallery, which must show up as an
        // ACTION_PICK request.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlPhoto).performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // An 8 by 8 PNG written to a temp file gives the pick result a real file URI.
        File png = File.createTempFile("pick", ".png");
        FileOutputStream out = new FileOutputStream(png);
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        Intent crop = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop request must point at the URI of the picked file.
        assertEquals(Uri.fromFile(png), crop.getData());
        shadowOf(a).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
    }
}
