/*
 * Exercises the growth-record screens (the GrowActivity timeline, the ViewGrow detail, ShowImage3
 * and MeActivity sharing) under Robolectric, with the server reached at URLs.URL_API_HOST. Each
 * test builds its data with family() and publish(), which post multipart requests through call()
 * under the logged-in sid. The tests then open activities and drive them by clicking views,
 * calling scroll listeners, dispatching touch events and feeding activity results. waitFor blocks
 * until background work shows in the views or in app state. row(), header() and scrollToEnd()
 * encode the list layout: position 0 is the pull-to-refresh header, position 1 the list's own
 * header, so item i sits at position 2+i, with two footer positions at the end.
 */
package com.elneto.sunny;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.elneto.sunny.activity.GrowActivity;
import com.elneto.sunny.activity.MeActivity;
import com.elneto.sunny.activity.ShowImage3;
import com.elneto.sunny.activity.ViewGrow;
import com.elneto.sunny.adapter.AudioAdapter;
import com.elneto.sunny.api.URLs;
import com.elneto.sunny.server.ApiServer;
import com.elneto.sunny.tools.ImageCache;
import com.elneto.sunny.utils.KeyboardUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static android.widget.AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
import static com.elneto.sunny.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The timeline, likes, sharing, the record detail, comments and deleting, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class GrowthTest {

    @After
    public void stopPlayback() {
        AudioAdapter.onPause(); // a clip a test left playing stops, as its screen would
    }

    @Before
    public void touchMode() {
        // the user works the screens by touch: lists keep no selection (else a list sits below its pull header)
        ShadowInstrumentation.getInstrumentation().setInTouchMode(true);
    }

    @Test
    public void timelineShowsNewestFirstPagesAndRefreshes() throws Exception {
        String kid = family();
        for (int i = 1; i <= 11; i++)
            publish(kid, "第" + i + "条", 0);
        GrowActivity a = Robolectric.buildActivity(GrowActivity.class).setup().get();
        ListView list = list(a, R.id.pull_refresh_list_notice);
        // A page holds ten records, so of the eleven published only the oldest, 第1条, is left for
        // page 2; the newest, 第11条, comes first.
        waitFor(() -> app().getGrows().size() == 10);
        assertEquals("第11条", text(row(list, 0), R.id.note));
        // Position 1 is the list header, which shows the current child's name and formatted age.
        View header = list.getAdapter().getView(1, null, list);
        assertEquals("小明", text(header, R.id.tvBabyName));
        assertEquals(app().getCurrentChild().getFormatAge(), text(header, R.id.tvBabyAge));
        scrollToEnd(list);
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, SCROLL_STATE_IDLE); // stops again before page 2 is in
        waitFor(() -> app().getGrows().size() == 11);
        assertEquals("第1条", app().getGrows().get(10).getNote());
        scrollToEnd(list); // page 3 is empty: no more
        // The load-more footer is at count-2, just before the last position; its finish_load view
        // appears once a page comes back empty.
        View footer = list.getAdapter().getView(list.getCount() - 2, null, list);
        waitFor(() -> footer.findViewById(R.id.finish_load).getVisibility() == View.VISIBLE);
        assertEquals(11, app().getGrows().size()); // page 2 came once

        publish(kid, "第12条", 0);
        // The list must be at its top for the pull gesture to start a refresh.
        list.setSelection(0);
        pull(a.findViewById(R.id.pull_refresh_list_notice));
        // Refreshing reloads only the first page, so twelve records on the server still give ten
        // in the list, with the new 第12条 in front.
        waitFor(() -> app().getGrows().size() == 10 && "第12条".equals(app().getGrows().get(0).getNote()));
    }

    @Test
    public void emptyTimelineAndCover() throws Exception {
        String kid = family();
        GrowActivity a = Robolectric.buildActivity(GrowActivity.class).setup().get();
        ListView list = list(a, R.id.pull_refresh_list_notice);
        // With no records, row 0 is the add-photo placeholder rather than a record row.
        waitFor(() -> row(list, 0) != null && row(list, 0).findViewById(R.id.grow_imgadd) != null);

        File photo = file("my photo");
        pickCover(a, list, Uri.fromFile(photo));
        // The toast only appears after the upload has finished, and the child's detail then
        // carries a cover URL under the server's files/ path.
        waitFor(() -> "更新成功".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(call("child/getDetailed", "child_id", kid).getJSONObject("entity").getString("child_background")
                .startsWith(URLs.URL_API_HOST + "files/"));
        assertTrue("the user's own photo is kept", photo.exists());
    }

    @Test
    public void coverFromMissingFile() throws Exception {
        family();
        GrowActivity a = Robolectric.buildActivity(GrowActivity.class).setup().get();
        // A file URI to a file that does not exist in the cache dir.
        pickCover(a, list(a, R.id.pull_refresh_list_notice), Uri.fromFile(new File(app().getCacheDir(), "gone.jpg")));
        waitFor(() -> "找不到图片".equals(ShadowToast.getTextOfLatestToast()));
        // Clearing the toasts keeps the second check from passing on the first case's toast.
        ShadowToast.reset();
        pickCover(a, list(a, R.id.pull_refresh_list_notice), // a gallery photo deleted since
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 999999));
        assertEquals("找不到图片", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void likeFromListAndDetail() throws Exception {
        String kid = family();
        String first = publish(kid, "会走路了", 0);
        publish(kid, "会说话了", 0);
        GrowActivity a = Robolectric.buildActivity(GrowActivity.class).setup().get();
        ListView list = list(a, R.id.pull_refresh_list_notice);
        waitFor(() -> app().getGrows().size() == 2);
        // The list is newest first, so row 1 is the older record, first.
        View row = row(list, 1);
        popup(row).findViewById(R.id.btn_like).performClick();
        waitFor(() -> row.findViewById(R.id.ll_like).getVisibility() == View.VISIBLE);
        // The like row names the liker, the logged-in parent.
        assertEquals("爸爸", text(row, R.id.like_name));

        ViewGrow g = detail(first);
        View head = header(g);
        assertEquals("1", text(head, R.id.likeCount)); // the like made from the list
        // getGrows().get(0) is the newer record, not liked yet, so the like this time comes from
        // the detail header.
        ViewGrow g2 = detail(app().getGrows().get(0).getId());
        View head2 = header(g2);
        head2.findViewById(R.id.vg_like).performClick();
        waitFor(() -> "1".equals(text(head2, R.id.likeCount)));
        assertEquals(1, ((AdapterView<?>) head2.findViewById(R.id.like_user_grid)).getAdapter().getCount());
        // A second like by the same user is refused with a toast and leaves the count at 1.
        head2.findViewById(R.id.vg_like).performClick();
        waitFor(() -> "您已赞过！".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareRecordAndInvite() throws Exception {
        String kid = family();
        String id = publish(kid, "第一次笑", 0);
        GrowActivity a = Robolectric.buildActivity(GrowActivity.class).setup().get();
        ListView list = list(a, R.id.pull_refresh_list_notice);
        waitFor(() -> app().getGrows().size() == 1);
        popup(row(list, 0)).findViewById(R.id.btn_share).performClick();
        // The chooser wraps the send intent; its subject is built from the child's name and its
        // text is the note, a newline and the record's share URL.
        Intent send = chooser(a);
        assertEquals("小明的新变化 | 成长记", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("第一次笑\n" + URLs.URL_API_HOST + "share/" + id, send.getStringExtra(Intent.EXTRA_TEXT));

        // Passing null as the view works because the handler does not use it; the invite text ends
        // with the user's id.
        a.invate(null);
        assertTrue(chooser(a).getStringExtra(Intent.EXTRA_TEXT)
                .endsWith("/inviteUser/" + app().getCurrentUser().getId()));
        MeActivity me = Robolectric.buildActivity(MeActivity.class).setup().get();
        me.toShare(null);
        assertTrue(chooser(me).getStringExtra(Intent.EXTRA_TEXT).endsWith("/DownloadSunny"));
    }

    @Test
    public void recordDetail() throws Exception {
        String kid = family();
        // Two images, the measurements, a place and one clip named audio1, whose part is the
        // uploaded file listed in the audios JSON.
        String id = publish(kid, "去公园[ee_1]", 2, "height", "80", "weight", "11", "position", "人民公园",
                "audios", "[{\"name\":\"audio1\",\"length\":3}]", "audio1", file("voice"));
        for (int i = 1; i <= 12; i++)
            call("growth/reply", "growth_id", id, "user_id_reply", "null", "content", "评论" + i);
        GrowActivity a = Robolectric.buildActivity(GrowActivity.class).setup().get();
        ListView list = list(a, R.id.pull_refresh_list_notice);
        waitFor(() -> app().getGrows().size() == 1);
        row(list, 0).findViewById(R.id.grow_container).performClick();
        ViewGrow g = next(a, ViewGrow.class);
        ListView comments = list(g, R.id.lvNotice_comments);
        // The pull header and record header, the first ten comments, and the two footers.
        waitFor(() -> comments.getCount() == 2 + 10 + 2);
        View head = header(g);
        // The expression code comes back unchanged as the view's text.
        assertEquals("去公园[ee_1]", text(head, R.id.tvNote));
        assertEquals("80(cm)", text(head, R.id.growview_height));
        assertEquals("11(kg)", text(head, R.id.growview_weight));
        assertEquals("人民公园", text(head, R.id.growview_location));
        assertEquals("发自 爸爸", text(head, R.id.tvSenderName));
        assertEquals("宝宝 小明", text(head, R.id.child_name));
        scrollToEnd(comments);
        shadowOf(comments).getOnScrollListener().onScrollStateChanged(comments, SCROLL_STATE_IDLE); // stops again before page 2 is in
        waitFor(() -> comments.getCount() == 2 + 12 + 2);

        GridView images = (GridView) head.findViewById(R.id.gvGrowPhotos);
        // Tapping the second image opens the viewer on page index 1, labelled as the second of
        // two.
        images.getAdapter().getView(1, null, images).performClick();
        ShowImage3 show = next(g, ShowImage3.class);
        assertEquals(1, ((ViewPager) show.findViewById(R.id.show_image_pager)).getCurrentItem());
        assertEquals("2/2", text(show.getWindow().getDecorView(), R.id.show_image_index));

        // Registers a 3000 ms clip for any source, so the shadow player can prepare the downloaded
        // file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        GridView audios = (GridView) head.findViewById(R.id.gvGrowAudios);
        View clip = audios.getAdapter().getView(0, null, audios);
        clip.findViewById(R.id.frame).performClick();
        // The clip's button switches to the audio_end drawable once playback is under way.
        waitFor(() -> shadowOf(((ImageView) clip.findViewById(R.id.comm_btn)).getDrawable())
                .getCreatedFromResId() == R.drawable.audio_end);
        assertEquals(2 + 12 + 2, comments.getCount()); // page 2 came once
    }

    @Test
    public void failedClipsAreNotKeptNorLeftOpen() throws Exception {
        String kid = family();
        String id = publish(kid, "唱歌", 0, "audios", "[{\"name\":\"a1\"},{\"name\":\"a2\"},{\"name\":\"a3\"}]",
                "a1", file("lost"), "a2", file("noise"), "a3", file("voice"));
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Records every MediaPlayer the clips create, so the later checks can count them and see
        // their state.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        GridView audios = (GridView) header(detail(id)).findViewById(R.id.gvGrowAudios);
        // The first clip's server URL, whose last path segment names the stored file.
        String lost = call("growth/getDetailed", "growth_id", id).getJSONObject("entity").getJSONArray("audio")
                .getJSONObject(0).getString("audio_url");
        // ApiServer is loaded again through the system class loader, so its static dir is read
        // from that copy rather than from the one in the test's sandbox.
        File files = ReflectionHelpers.getStaticField(ClassLoader.getSystemClassLoader().loadClass(ApiServer.class.getName()), "dir");
        assertTrue(new File(files, lost.substring(lost.lastIndexOf('/') + 1)).delete()); // the server loses it
        tapClip(audios, 0, 1); // nothing is kept, so a later tap asks again
        // The audio cache names files by ImageCache.hashKeyForDisk of the URL; no such file may
        // remain after the failed download.
        assertFalse(new File(SunnyApplication.AUDIO_DIR, ImageCache.hashKeyForDisk(lost)).exists());
        tapClip(audios, 1, 1); // the device can't read it
        // Clip 0 created no player (there are two in all at the end), so player 0 belongs to the
        // unreadable clip, and it must have been released.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        tapClip(audios, 2, 2); // tapped again while it downloads
        // Two taps during one download create a single player, bringing the total to two.
        assertEquals(2, players.size());
    }

    /** Taps the clip of row i that many times, then waits until its downloads have ended and the app has handled them. */
    private static void tapClip(GridView audios, int i, int taps) throws Exception {
        View clip = audios.getAdapter().getView(i, null, audios);
        for (int t = 0; t < taps; t++)
            clip.findViewById(R.id.frame).performClick();
        // Waits until no AudioAdapter download thread is alive, matched by its class name, then
        // runs the main looper so the results those threads posted are handled.
        waitFor(() -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(thread -> thread.getClass().getName().endsWith("AudioAdapter$DownLoadTask")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void closingTheKeyboardHidesIt() {
        EditText edit = new EditText(Robolectric.buildActivity(Activity.class).setup().get());
        new KeyboardUtils().openTheIme(app(), edit);
        new KeyboardUtils().closeTheIme(app(), edit); // a context that is no activity
        assertFalse(shadowOf((InputMethodManager) app().getSystemService(Context.INPUT_METHOD_SERVICE)).isSoftInputVisible());
    }

    @Test
    public void detailOfDeletedRecord() throws Exception {
        family();
        // Id "0" matches no record, so loading fails and the error view replaces the content.
        ViewGrow g = Robolectric.buildActivity(ViewGrow.class, new Intent().putExtra("com.elneto.sunny.GROW_ID", "0"))
                .setup().get();
        waitFor(() -> g.findViewById(R.id.rlError).getVisibility() == View.VISIBLE);
        assertEquals("没有获取到数据，该成长记可能已被删除", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void commentWithExpressionsAndReply() throws Exception {
        String kid = family();
        String id = publish(kid, "学会叫妈妈", 0);
        ViewGrow g = detail(id);
        ListView comments = list(g, R.id.lvNotice_comments);
        g.findViewById(R.id.smile_face).performClick();
        // Gives the expression panel 100 ms to lay out its pager before the grid is tapped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ViewPager pager = (ViewPager) g.findViewById(R.id.vPager);
        ((AdapterView<?>) pager.getChildAt(0).findViewById(R.id.gridview)).performItemClick(null, 0, 0);
        ((EditText) g.findViewById(R.id.reply_msg)).append("好棒");
        g.findViewById(R.id.btn_send_comment).performClick();
        waitFor(() -> comments.getCount() == 2 + 1 + 2);
        JSONArray replies = call("growth/getDetailed", "growth_id", id).getJSONObject("entity").getJSONArray("reply");
        assertEquals("[ee_1]好棒", replies.getJSONObject(0).getString("content"));

        comments.performItemClick(null, 1, 1); // the record itself and the load-more footer are no comment
        // The last position is the pull footer and must not start a reply either.
        comments.performItemClick(null, comments.getCount() - 1, 0);
        // A long click on the record row is not handled, so no delete dialog appears.
        assertFalse(comments.getOnItemLongClickListener().onItemLongClick(comments, null, 1, 1));
        assertEquals("回复信息", ((EditText) g.findViewById(R.id.reply_msg)).getHint().toString());
        // Position 2 is the first comment; tapping it turns the input into a reply to its author.
        comments.performItemClick(null, 2, 2); // reply to that comment
        assertEquals("回复爸爸", ((EditText) g.findViewById(R.id.reply_msg)).getHint().toString());
        ((EditText) g.findViewById(R.id.reply_msg)).append("谢谢");
        g.findViewById(R.id.btn_send_comment).performClick();
        waitFor(() -> comments.getCount() == 2 + 2 + 2);
        JSONObject reply = call("growth/getReply", "growth_id", id, "page", "1").getJSONArray("entity").getJSONObject(0);
        assertEquals("谢谢", reply.getString("content"));
        // The reply names the author of the comment it answers.
        assertEquals("爸爸", reply.getString("user_name_reply"));
    }

    @Test
    public void emptyCommentIsNotSent() throws Exception {
        String kid = family();
        String id = publish(kid, "睡午觉", 0);
        ViewGrow g = detail(id);
        // The input is empty, so sending must do nothing.
        g.findViewById(R.id.btn_send_comment).performClick();
        assertNull(ShadowDialog.getLatestDialog()); // no "正在回复...": nothing was sent
    }

    @Test
    public void failedReplyIsShownAndKept() throws Exception {
        String kid = family();
        String id = publish(kid, "吃饭了", 0);
        ViewGrow g = detail(id);
        call("growth/delete", "growth_id", id); // deleted meanwhile, from another phone
        ((EditText) g.findViewById(R.id.reply_msg)).append("真乖");
        g.findViewById(R.id.btn_send_comment).performClick();
        waitFor(() -> "该成长记不存在".equals(ShadowToast.getTextOfLatestToast()));
        // After the failure the typed text stays in the input, so it can be sent again.
        assertEquals("真乖", ((EditText) g.findViewById(R.id.reply_msg)).getText().toString());
    }

    @Test
    public void deleteCommentAndRecord() throws Exception {
        String kid = family();
        String id = publish(kid, "要删除的", 0);
        call("growth/reply", "growth_id", id, "user_id_reply", "null", "content", "删掉我");
        GrowActivity a = Robolectric.buildActivity(GrowActivity.class).setup().get();
        ListView list = list(a, R.id.pull_refresh_list_notice);
        waitFor(() -> app().getGrows().size() == 1);
        row(list, 0).findViewById(R.id.grow_container).performClick();
        ViewGrow g = next(a, ViewGrow.class);
        ListView comments = list(g, R.id.lvNotice_comments);
        waitFor(() -> comments.getCount() == 2 + 1 + 2);
        // Position 2 is the only comment; the positive button confirms the delete.
        comments.getOnItemLongClickListener().onItemLongClick(comments, null, 2, 2);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the two headers and two footers remain.
        waitFor(() -> comments.getCount() == 2 + 2);
        assertEquals(0, call("growth/getReply", "growth_id", id, "page", "1").getJSONArray("entity").length());

        // Tapping the record opens a popup whose delete item asks for confirmation and then closes
        // the screen.
        g.findViewById(R.id.container_publish).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(g::isFinishing);
        // Hands ViewGrow's result to GrowActivity as the system would, and it then drops the
        // record from app().getGrows().
        shadowOf(a).receiveResult(new Intent(a, ViewGrow.class), shadowOf(g).getResultCode(), shadowOf(g).getResultIntent());
        assertTrue(app().getGrows().isEmpty());
        // The server side is checked as well: the child's first page answers with code 20005.
        assertEquals("20005", call("growth/get", "child_id", kid, "page", "1").getString("code"));
    }

    /** A parent with a boy, logged in; returns the child's id. */
    private static String family() throws Exception {
        String phone = register("123456", "爸爸");
        // Returns the new child's id, which publish() sends in children_ids.
        String kid = ApiServer.addChild(phone, "小明", "20200101", "1", "1");
        login(phone, "123456");
        return kid;
    }

    /** Publishes a record of the child as the app does (growth/new, growth/addImage, growth/end); returns its growth_id. */
    private static String publish(String kid, String title, int images, Object... more) throws Exception {
        // Each image is listed under the name imageN with an empty md5; the upload further down
        // uses the same names.
        JSONArray imgs = new JSONArray();
        for (int i = 1; i <= images; i++)
            imgs.put(new JSONObject().put("name", "image" + i).put("md5", ""));
        List<Object> f = new ArrayList<Object>(Arrays.asList("children_ids", "[\"" + kid + "\"]", "title", title,
                "is_open", "0", "is_video", "0", "images", imgs.toString()));
        // Extra key-value pairs go into growth/new after the base fields; File values among them
        // are sent as file parts.
        f.addAll(Arrays.asList(more));
        JSONObject ids = call("growth/new", f.toArray()).getJSONObject("entity");
        // growth/new answers with the record id and an upload batch id, and each image is then
        // sent under that batch.
        String id = ids.getString("growth_id"), batch = ids.getString("batch_id");
        for (int i = 1; i <= images; i++)
            call("growth/addImage", "item_id", id, "batch_id", batch, "name", "image" + i, "image", file(title + i));
        // growth/end closes the batch; the record is only complete after this call.
        call("growth/end", "children_ids", "[\"" + kid + "\"]", "item_id", id, "batch_id", batch);
        return id;
    }

    private static File file(String content) throws Exception {
        // A temporary .jpg that holds the given text as UTF-8 rather than image data.
        File f = File.createTempFile("growth", ".jpg");
        Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    /** A multipart POST as the logged-in user; returns the answer. */
    private static JSONObject call(String path, Object... kv) throws Exception {
        List<Part> parts = new ArrayList<Part>();
        // The session id goes first, so every request is made as the user who logged in last.
        parts.add(new StringPart("sid", app().getSid(), "UTF-8"));
        // kv alternates name and value, for example ("growth_id", id, "page", "1") gives the parts
        // sid, growth_id and page; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < kv.length; i += 2)
            parts.add(kv[i + 1] instanceof File ? new FilePart((String) kv[i], (File) kv[i + 1])
                    : new StringPart((String) kv[i], String.valueOf(kv[i + 1]), "UTF-8"));
        PostMethod post = new PostMethod(URLs.URL_API_HOST + path);
        post.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), post.getParams()));
        new HttpClient().executeMethod(post);
        // The HTTP status is not checked; a body that is not JSON throws JSONException here.
        return new JSONObject(post.getResponseBodyAsString());
    }

    private static ViewGrow detail(String id) throws Exception {
        ViewGrow g = Robolectric.buildActivity(ViewGrow.class, new Intent().putExtra("com.elneto.sunny.GROW_ID", id))
                .setup().get();
        // rlContent becomes visible only once the record has loaded.
        waitFor(() -> g.findViewById(R.id.rlContent).getVisibility() == View.VISIBLE);
        return g;
    }

    private static ListView list(Activity a, int id) {
        // Unwraps the pull-to-refresh view to the ListView inside it, whose positions include the
        // pull header.
        return ((PullToRefreshListView) a.findViewById(id)).getRefreshableView();
    }

    /** The detail's header view (row 1, after the pull header). */
    private static View header(ViewGrow g) {
        ListView list = list(g, R.id.lvNotice_comments);
        return list.getAdapter().getView(1, null, list);
    }

    /** The laid-out row of the i-th list item (after the pull header and the list's header). */
    private static View row(ListView list, int i) {
        // Child index is adapter position minus the first visible position: with position 0 on
        // screen, item 0 is child 2. It is null when that row is not laid out.
        return list.getChildAt(2 + i - list.getFirstVisiblePosition());
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** The row's like/share popup. */
    private static View popup(View row) {
        // The row's comment icon opens the popup, which is then taken as the app's latest popup
        // window.
        row.findViewById(R.id.comment_icon).performClick();
        return shadowOf(app()).getLatestPopupWindow().getContentView();
    }

    /** The share intent inside the chooser that the activity starts. */
    private static Intent chooser(Activity a) throws Exception {
        // A one-element array lets the lambda store the intent it finds.
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = shadowOf(a).getNextStartedActivity()) != null);
        assertEquals(Intent.ACTION_CHOOSER, started[0].getAction());
        return started[0].getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** Scrolls to the last row and stops there, which loads the next page. */
    private static void scrollToEnd(ListView list) {
        // count-2 is the load-more footer; idling 100 ms lets the list lay out before the idle
        // scroll state triggers the load.
        list.setSelection(list.getCount() - 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        shadowOf(list).getOnScrollListener().onScrollStateChanged(list, SCROLL_STATE_IDLE);
    }

    /** Drags the list down by 300 pixels and lets go. */
    private static void pull(View v) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        long t = SystemClock.uptimeMillis();
        // One gesture that shares a single down time, at x 100: pressed at y 10, dragged through
        // 100 to 310, then released, 300 pixels in all.
        int[] actions = {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP};
        float[] ys = {10, 100, 310, 310};
        for (int i = 0; i < actions.length; i++)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t, actions[i], 100, ys[i], 0));
    }

    /** The creator taps the cover and picks a photo from the gallery. */
    private static void pickCover(GrowActivity a, ListView list, Uri photo) {
        // The cover is on the list header at position 1; its popup's gallery item starts a picker,
        // which is answered with RESULT_OK and the given URI as if the user had chosen it.
        list.getAdapter().getView(1, null, list).findViewById(R.id.cover_image).performClick();
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(photo));
    }
}
