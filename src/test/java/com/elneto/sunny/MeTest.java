/*
 * Drives the Me tab, the profile screens, feedback, messages, the Find tab and the parents' tab
 * under Robolectric, against the server that ApiClient calls and that ApiServer seeds. The static
 * TestSupport helpers (register, login, waitFor, next, app) do the shared work. Each test
 * registers and logs in a fresh account, opens its screen with Robolectric.buildActivity, and acts
 * on views or calls public click handlers directly. It then checks toasts and views, and often
 * logs in again so the current user reflects what the server stored. Background work is awaited
 * with waitFor on a condition instead of being assumed finished.
 */
package com.elneto.sunny;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.sunny.activity.ChangeNameActivity;
import com.elneto.sunny.activity.ChangePasswordActivity;
import com.elneto.sunny.activity.ChangePhoneActivity;
import com.elneto.sunny.activity.DiscoveryActivity;
import com.elneto.sunny.activity.FeedBackActivity;
import com.elneto.sunny.activity.LoginActivity;
import com.elneto.sunny.activity.MeActivity;
import com.elneto.sunny.activity.MessageActivity;
import com.elneto.sunny.activity.ParentalCircle;
import com.elneto.sunny.activity.PhotoPickerActivity;
import com.elneto.sunny.activity.ShowImage;
import com.elneto.sunny.activity.UserInfoActivity;
import com.elneto.sunny.activity.ViewGrow;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.URLs;
import com.elneto.sunny.bean.GrowDetail;
import com.elneto.sunny.bean.ImageInfo;
import com.elneto.sunny.bean.UploadBatch;
import com.elneto.sunny.server.ApiServer;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.MemoryCacheUtils;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Map;

import javax.imageio.ImageIO;

import static com.elneto.sunny.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The Me tab and profile, feedback, messages, the Find and parents' tabs. */
@RunWith(RobolectricTestRunner.class)
public class MeTest {

    /** A new account with password 123456, logged in; returns its phone. */
    private static String user(String nick) throws Exception {
        // The password is fixed so any test can log in again later with the same "123456".
        String phone = register("123456", nick);
        login(phone, "123456");
        return phone;
    }

    /**
     * Only the most recent toast is visible here, so checks after several toasts see only the last
     * one; the waitFor calls compare against it until the expected text becomes the latest.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /**
     * The id must name a TextView or a subclass, otherwise the cast throws ClassCastException.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static File png() throws Exception {
        // Each call creates a distinct temp file holding a real 8x8 RGB PNG, so it can be
        // uploaded, picked or cropped as an image, or placed where a folder is expected.
        File f = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", f);
        return f;
    }

    /** Waits for the logout that a screen started and returns the login screen it opened. */
    private static LoginActivity loggedOut() throws Exception {
        // Peeking does not consume the intent, so after the wait getNextStartedActivity can still
        // take it and check that it targets LoginActivity.
        waitFor(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // The login screen is built from the exact intent the logout started, so its extras reach
        // it; callers then read the phone number shown in mi_login_name.
        return Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
    }

    @Test
    public void meShowsNameAvatarAndCacheAndClearsIt() throws Exception {
        String phone = user("大熊");
        // The portrait is uploaded first and the login repeated so the current user carries the
        // portrait URL that MeActivity loads.
        ApiClient.updateUserPortrait(app(), png().getPath());
        login(phone, "123456");
        File cached = new File(app().getExternalFilesDir(""), "cached.bin");
        // 2048 zero bytes in the external files directory make the cache size non-zero, which the
        // next assertions rely on ("0B" would mean nothing to clear).
        Files.write(cached.toPath(), new byte[2048]);

        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        assertEquals("大熊", text(me, R.id.me_user_name));
        assertNotEquals("0B", text(me, R.id.tvCache));
        final String url = app().getCurrentUser().getPortrait().getUrl();
        final ImageView img = (ImageView) me.findViewById(R.id.me_user_img);
        // The avatar counts as shown only when the image loader's memory cache holds a bitmap for
        // the portrait URL and the ImageView draws that very bitmap instance; the reference
        // comparison rules out a placeholder or a different decode.
        waitFor(() -> !MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).isEmpty()
                && img.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) img.getDrawable()).getBitmap()
                == MemoryCacheUtils.findCachedBitmapsForImageUri(url, ImageLoader.getInstance().getMemoryCache()).get(0));

        // toClean is the click handler called directly with a null view; afterwards the cache file
        // must be gone and the size label hidden.
        me.toClean(null);
        assertEquals("缓存已清空", toast());
        assertFalse(cached.exists());
        assertEquals(View.GONE, me.findViewById(R.id.tvCache).getVisibility());
    }

    @Test
    public void portraitFromGalleryIsCroppedUploadedAndShown() throws Exception {
        String phone = user("小熊");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        // Tapping the title opens a dialog whose rlPhoto entry starts the gallery pick for a
        // result; returning a file URI makes the screen start the crop intent checked next.
        info.findViewById(R.id.user_info_title).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getWindow().findViewById(R.id.rlPhoto).performClick();
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png())));
        Intent crop = shadowOf(info).getNextStartedActivityForResult().intent;
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        String dir = SunnyApplication.IMAGE_DIR;
        // With IMAGE_DIR pointing at a regular file, the cropped bitmap cannot be saved, and the
        // screen must report net_error instead of uploading. The directory is restored before the
        // same crop intent is replayed, so the second attempt goes through.
        SunnyApplication.IMAGE_DIR = png().getPath(); // storage not writable: a file where the folder should be
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));
        waitFor(() -> info.getString(R.string.net_error).equals(toast()));
        SunnyApplication.IMAGE_DIR = dir;
        shadowOf(info).receiveResult(crop, Activity.RESULT_OK,
                new Intent().putExtra("data", Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888)));

        waitFor(() -> "更新成功".equals(toast()));
        String url = app().getCurrentUser().getPortrait().getUrl();
        // The stored URL must sit under the API host's files/ path, and logging in again must
        // return the same URL, which shows that the server kept it.
        assertTrue(url.startsWith(URLs.URL_API_HOST + "files/"));
        login(phone, "123456");
        assertEquals(url, app().getCurrentUser().getPortrait().getUrl());
    }

    @Test
    public void cameraPhotoIsCroppedAfterTheScreenWasRecreated() throws Exception {
        user("小熊");
        cameraThenRecreated(Robolectric.buildActivity(UserInfoActivity.class).setup(), R.id.user_info_title);
    }

    @Test
    public void changeNameIsSaved() throws Exception {
        String phone = user("小熊");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        info.findViewById(R.id.user_name).performClick();
        ChangeNameActivity c = next(info, ChangeNameActivity.class);
        ((EditText) c.findViewById(R.id.user_info_dialog_name)).setText("熊大");
        // The current NetworkInfo is kept so it can be restored after the offline attempt.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null); // no network
        // Without an active network the save fails with net_error, and the local name stays
        // unchanged.
        c.save(null);
        waitFor(() -> c.getString(R.string.net_error).equals(toast()));
        assertEquals("小熊", app().getCurrentUser().getName());
        shadowOf(cm).setActiveNetworkInfo(online);
        c.save(null);
        // The screen finishing is the sign of a successful save; logging in again confirms the
        // server holds the new name.
        waitFor(c::isFinishing);
        assertEquals("更新成功", toast());
        login(phone, "123456");
        assertEquals("熊大", app().getCurrentUser().getName());
    }

    @Test
    public void nameAgainstTheRuleIsNotSent() throws Exception {
        String phone = user("小熊");
        ChangeNameActivity c = Robolectric.buildActivity(ChangeNameActivity.class).setup().get();
        ((EditText) c.findViewById(R.id.user_info_dialog_name)).setText("熊 大!");
        c.save(null);
        assertEquals("姓名只能包含文字，字母，数字", toast());
        login(phone, "123456");
        assertEquals("小熊", app().getCurrentUser().getName());
    }

    @Test
    public void changePasswordChecksTheOldOneAndLogsOut() throws Exception {
        String phone = user("小熊");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        info.findViewById(R.id.user_pwd).performClick();
        // The started intent is kept, because the same intent is later passed to receiveResult so
        // UserInfoActivity matches it to its request.
        Intent request = shadowOf(info).getNextStartedActivity();
        ChangePasswordActivity c = Robolectric.buildActivity(ChangePasswordActivity.class, request).setup().get();
        View save = c.findViewById(R.id.tvSavePwd);
        // Save stays unclickable until the old password matches. The check runs as text is
        // entered: "654321" shows the error and keeps save disabled, while "123456" enables it.
        assertFalse(save.isClickable());
        EditText old = (EditText) c.findViewById(R.id.etOldPassword);
        old.setText("654321");
        assertEquals("密码错误", text(c, R.id.tvIcon));
        assertFalse(save.isClickable());
        old.setText("123456");
        assertTrue(save.isClickable());
        ((EditText) c.findViewById(R.id.user_info_pwd1)).setText("abc888");
        ((EditText) c.findViewById(R.id.user_info_pwd2)).setText("abc888");
        save.performClick();
        waitFor(c::isFinishing);
        // The password screen reports RESULT_OK and finishes; handing that result back to
        // UserInfoActivity is what triggers the logout.
        assertEquals(Activity.RESULT_OK, shadowOf(c).getResultCode());

        shadowOf(info).receiveResult(request, Activity.RESULT_OK, null);
        assertEquals(phone, text(loggedOut(), R.id.mi_login_name));
        // Logging in with "abc888" checks that the server took the new password.
        login(phone, "abc888");
    }

    @Test
    public void changePhoneWithAWrongCodeThenTheRightOne() throws Exception {
        user("小熊");
        UserInfoActivity info = Robolectric.buildActivity(UserInfoActivity.class).setup().get();
        info.findViewById(R.id.user_phone).performClick();
        ChangePhoneActivity c = next(info, ChangePhoneActivity.class);
        c.findViewById(R.id.changePhoneNum).performClick();
        String phone = newPhone();
        ((EditText) c.findViewById(R.id.etPhoneNum)).setText(phone);
        final TextView get = (TextView) c.findViewById(R.id.getCodeNum);
        get.performClick();
        // After a code is requested, the button is disabled and its text gains a countdown suffix.
        waitFor(() -> get.getText().toString().startsWith("获取验证码(") && !get.isEnabled());

        String code = ApiServer.lastCode(phone);
        EditText et = (EditText) c.findViewById(R.id.code_num);
        // Builds a code that can never match: the real code plus one, modulo 1,000,000, padded to
        // six digits. For example, "123456" becomes "123457" and "999999" wraps to "000000".
        et.setText(String.format("%06d", (Integer.parseInt(code) + 1) % 1000000));
        c.binding(null);
        waitFor(() -> "验证码错误".equals(toast()));
        et.setText(code);
        c.binding(null);
        waitFor(() -> "成功绑定手机号".equals(toast()));
        // A successful binding logs the user out, and the login screen shows the new phone;
        // logging in with it and the old password follows.
        assertEquals(phone, text(loggedOut(), R.id.mi_login_name));
        login(phone, "123456");
    }

    @Test
    public void feedbackWithPicturesIsSentThenTooFrequent() throws Exception {
        user("小熊");
        FeedBackActivity f = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        GridView grid = (GridView) f.findViewById(R.id.gvGrowPhotos);
        // Position 0 of the empty photo grid opens PhotoPickerActivity, limited to 3 pictures
        // through the maxpic extra.
        grid.performItemClick(null, 0, 0);
        Intent pick = shadowOf(f).getNextStartedActivityForResult().intent;
        assertEquals(PhotoPickerActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(3, pick.getIntExtra("maxpic", 0));
        ArrayList<ImageInfo> picked = new ArrayList<ImageInfo>();
        for (int i = 0; i < 2; i++) {
            picked.add(new ImageInfo());
            picked.get(i).setLocalPath(png().getPath());
        }
        // Two picked images come back as selectedImgs, so the label shows that 3 - 2 = 1 more can
        // be added.
        shadowOf(f).receiveResult(pick, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selectedImgs", picked));
        assertEquals("可添加1张图片", text(f, R.id.tvPicNums));
        grid.performItemClick(null, 1, 1);
        // Tapping position 1 opens ShowImage on the second of two images, hence "2/2".
        assertEquals("2/2", text(next(f, ShowImage.class), R.id.show_image_index));

        ((EditText) f.findViewById(R.id.etContactWay)).setText("13900000000");
        ((EditText) f.findViewById(R.id.etContent)).setText("希望能导出相册");
        f.send(null);
        waitFor(f::isFinishing);
        assertEquals("发送成功", toast());

        // A second feedback from the same account right after the first is refused as too
        // frequent, and that screen stays open.
        FeedBackActivity again = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) again.findViewById(R.id.etContactWay)).setText("13900000000");
        ((EditText) again.findViewById(R.id.etContent)).setText("再提一条");
        again.send(null);
        waitFor(() -> "反馈太频繁，请稍后再试".equals(toast()));
        assertFalse(again.isFinishing());
    }

    @Test
    public void feedbackWithoutContactIsNotSent() throws Exception {
        user("小熊");
        FeedBackActivity f = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((EditText) f.findViewById(R.id.etContent)).setText("希望能导出相册");
        // With the contact field empty, send refuses at once with a toast and the screen does not
        // finish.
        f.send(null);
        assertEquals("联系方式不能为空", toast());
        assertFalse(f.isFinishing());
    }

    @Test
    public void messagesAreListedAndOpenTheRecord() throws Exception {
        String mom = register("123456", "妈妈");
        String kid = ApiServer.addChild(mom, "小明", "20200101", "1", "2");
        login(mom, "123456");
        UploadBatch batch = new UploadBatch();
        // Children ids travel as a JSON array string, here with the single child.
        batch.setChildrenIds("[\"" + kid + "\"]");
        batch.setTitle("第一次走路");
        batch.setIsOpen("1");
        batch.setIsVideo("0");
        batch.setNeedUploadImgs(new ArrayList<ImageInfo>());
        // postGrowNew returns both a growth_id and a batch_id, and postGrowEnd needs both to close
        // the record, which has no images.
        JSONObject ids = (JSONObject) ApiClient.postGrowNew(app(), batch).entity;
        String growthId = ids.getString("growth_id");
        ApiClient.postGrowEnd(app(), batch.getChildrenIds(), ids.getString("batch_id"), growthId);

        // Registering and logging in a second account switches the current user; the like and the
        // reply then come from that account.
        user("姥姥");
        ApiClient.likeGrows(app(), growthId, "1");
        GrowDetail record = new GrowDetail();
        record.setId(growthId);
        GrowDetail.GrowComment comment = new GrowDetail.GrowComment();
        comment.setContent("真棒");
        ApiClient.replyGrow(app(), comment, record);

        login(mom, "123456");
        MessageActivity m = Robolectric.buildActivity(MessageActivity.class).setup().get();
        final ListView list = (ListView) m.findViewById(R.id.message_list);
        // The mother's list must reach exactly two entries: the reply at position 0 and the like
        // at position 1.
        waitFor(() -> list.getAdapter().getCount() == 2);
        View newest = list.getAdapter().getView(0, null, list);
        assertEquals("姥姥", ((TextView) newest.findViewById(R.id.message_name)).getText().toString());
        assertEquals("真棒", ((TextView) newest.findViewById(R.id.message_content)).getText().toString());
        assertEquals("赞了你的成长记", ((TextView) list.getAdapter().getView(1, null, list)
                .findViewById(R.id.message_content)).getText().toString());

        // Tapping a row opens ViewGrow on the record with fromWhere 1, while the row's reply
        // button opens it with fromWhere 2.
        list.performItemClick(null, 1, 1);
        Intent view = shadowOf(m).getNextStartedActivity();
        assertEquals(ViewGrow.class.getName(), view.getComponent().getClassName());
        assertEquals(1, view.getIntExtra("fromWhere", 0));
        assertEquals(growthId, view.getStringExtra("growthId"));
        newest.findViewById(R.id.message_reply).performClick();
        Intent reply = shadowOf(m).getNextStartedActivity();
        assertEquals(2, reply.getIntExtra("fromWhere", 0));
        assertEquals(growthId, reply.getStringExtra("growthId"));
    }

    @Test
    public void findTabListsTheEntries() throws Exception {
        user("小熊");
        DiscoveryActivity find = Robolectric.buildActivity(DiscoveryActivity.class).setup().get();
        final ListView list = (ListView) find.findViewById(R.id.discovery_list);
        waitFor(() -> list.getAdapter() != null);
        // Compares against the stub server's data file, read relative to the working directory:
        // the same entry count, and the first entry's title in the adapter's first item, which is
        // a Map.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(
                Paths.get("stubs/server/com/elneto/sunny/server/dizigui.json")), "UTF-8"));
        assertEquals(data.getJSONArray("entries").length(), list.getAdapter().getCount());
        assertEquals(data.getJSONArray("entries").getJSONObject(0).getString("title"),
                ((Map<?, ?>) list.getAdapter().getItem(0)).get("title"));
    }

    @Test
    public void parentsTabShowsItsLayout() throws Exception {
        String phone = register("123456", "爸爸");
        ApiServer.addChild(phone, "小明", "20200101", "1", "1");
        login(phone, "123456");
        ParentalCircle circle = Robolectric.buildActivity(ParentalCircle.class).setup().get();
        ArrayList<View> found = new ArrayList<View>();
        // findViewsWithText collects every view whose text contains the notice, so exactly one
        // match means the placeholder layout is shown once.
        circle.getWindow().getDecorView().findViewsWithText(found, "家长圈暂未开放", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());
    }
}
