/*
 * Covers posting growth records: the publish popup on GrowActivity, composing in PostGrow (note,
 * measurements, children, album photos, voice clips, place, video), and the upload engine behind
 * SyncManager with its queue persisted through UploadBatchDao. The queue is driven through pause
 * and resume, offline refusal, lost files and the Wi-Fi-only setting. Network state is faked per
 * connection type by network(), and media by writing JPEGs into the media store and registering
 * video metadata with Robolectric's shadows. Each test starts with family, which logs in a parent
 * and resets static state left by earlier tests. Screens opened through open are torn down by
 * leave only after the shared engine is idle.
 */
package com.elneto.sunny;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.baidu.mapapi.search.core.PoiInfo;
import com.elneto.sunny.activity.ChoosePlaceActivity;
import com.elneto.sunny.activity.FeedBackActivity;
import com.elneto.sunny.activity.GrowActivity;
import com.elneto.sunny.activity.MainActivity;
import com.elneto.sunny.activity.PhotoPickerActivity;
import com.elneto.sunny.activity.PostGrow;
import com.elneto.sunny.activity.TransmissionActivity;
import com.elneto.sunny.activity.TransmissionSetting;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.bean.AudioInfo;
import com.elneto.sunny.bean.GrowDetail;
import com.elneto.sunny.bean.UploadBatch;
import com.elneto.sunny.db.SyncManager;
import com.elneto.sunny.db.UploadBatchDao;
import com.elneto.sunny.db.UploadImageDao;
import com.elneto.sunny.media.ArrayUtils;
import com.elneto.sunny.media.MediaItem;
import com.elneto.sunny.server.ApiServer;
import com.elneto.sunny.utils.AudioRecorder;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import static com.elneto.sunny.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Choosing what to post, composing and sending it, the upload, the upload queue, Wi-Fi only. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {
    /**
     * Controllers of screens opened through open, which leave destroys; screens built directly
     * with buildActivity are not tracked here.
     */
    private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

    /**
     * Leaves the screens a test opened, as the user would (the transfer screen's fragments are shared while it lives), once the
     * upload engine (one per process) is idle: an upload ends in the test that started it, toast included, not in the next one.
     */
    @After
    public void leave() throws Exception {
        SyncManager sm = SyncManager.getInstance();
        // exes and taskQ are private fields of the single SyncManager, read by reflection. Idle
        // means no task is queued, no pool thread is running and the executor queue is empty.
        ThreadPoolExecutor pool = ReflectionHelpers.getField(sm, "exes");
        waitFor(() -> ReflectionHelpers.<Collection<?>>getField(sm, "taskQ").isEmpty() && pool.getActiveCount() == 0 && pool.getQueue().isEmpty());
        // The screens are destroyed only after the engine is idle, so no upload callback or toast
        // from this test reaches a torn-down screen or the next test.
        for (ActivityController<?> c : screens)
            c.pause().stop().destroy();
    }

    private <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setup runs the screen through create, start and resume, so it is visible and live before
        // the test acts on it.
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        screens.add(c);
        return c.get();
    }

    @Test
    public void chooseWhatToPostAndUploadVideo() throws Exception {
        family();
        GrowActivity grow = open(GrowActivity.class, null);
        grow.findViewById(R.id.publish_grow).performClick();
        // The photo entry opens PostGrow directly, while the video entry starts a capture for a
        // result.
        popup().findViewById(R.id.photo).performClick();
        next(grow, PostGrow.class);
        grow.findViewById(R.id.publish_grow).performClick();
        popup().findViewById(R.id.video).performClick();
        Intent record = shadowOf(grow).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.getAction());
        File video = video(3000);
        shadowOf(grow).receiveResult(record, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(video)));
        PostGrow post = next(grow, PostGrow.class);
        // A 3000 ms video reaches PostGrow as the string "3" (3000 / 1000 seconds), and a video
        // post hides the add-image button.
        assertEquals("3", post.getIntent().getStringExtra("videoTime"));
        assertEquals(View.VISIBLE, post.findViewById(R.id.post_video).getVisibility());
        assertEquals(View.GONE, post.findViewById(R.id.post_add_img).getVisibility());

        ((EditText) post.findViewById(R.id.post_note)).setText("会叫妈妈了");
        post.send(null);
        // The wait ends once the newest record carries the note. The video is then downloaded and
        // compared byte for byte with the recorded file.
        waitFor(() -> !app().getGrows().isEmpty() && "会叫妈妈了".equals(app().getGrows().get(0).getNote()));
        GrowDetail g = app().getGrows().get(0);
        assertEquals(1, g.getIsVideo());
        assertArrayEquals(Files.readAllBytes(video.toPath()), get(g.getVideoPath()));
        assertEquals("成长记发布完成", ShadowToast.getTextOfLatestToast());
        assertEquals(1, new UploadBatchDao(app()).getFinishedBatchs(app().getCurrentUser().getUserId()).size());
    }

    @Test
    public void cancelledRecordingOpensNothing() throws Exception {
        family();
        GrowActivity grow = open(GrowActivity.class, null);
        grow.findViewById(R.id.publish_grow).performClick();
        popup().findViewById(R.id.video).performClick();
        // getNextStartedActivity consumes the capture intent, so after a cancelled result nothing
        // else may have been started.
        shadowOf(grow).receiveResult(shadowOf(grow).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(grow).getNextStartedActivity());
    }

    @Test
    public void composeAndSend() throws Exception {
        // The extra child gives PostGrow two child checkboxes; after ticking the second, the
        // record is expected to name both children.
        String kid = family("小刚");
        photos(2);
        PostGrow post = Robolectric.buildActivity(PostGrow.class).setup().get();
        ((EditText) post.findViewById(R.id.post_note)).setText("第一次走路");
        ((EditText) post.findViewById(R.id.post_height)).setText("80");
        ((EditText) post.findViewById(R.id.post_weight)).setText("11.5");
        ((CheckBox) post.findViewById(R.id.post_public)).setChecked(true);
        ViewGroup kids = (ViewGroup) post.findViewById(R.id.post_children);
        assertEquals(2, kids.getChildCount());
        ((CheckBox) kids.getChildAt(1)).setChecked(true);
        album(post, 2);
        assertEquals(2, ((ViewGroup) post.findViewById(R.id.post_imgs)).getChildCount());
        // Two 1100 ms clips are recorded and completed, so the audio grid holds 2 before one is
        // deleted.
        record(post, 1100);
        record(post, 1100);
        GridView clips = (GridView) post.findViewById(R.id.post_audios);
        assertEquals(2, clips.getCount());
        clips.performItemClick(null, 0, 0); // play the first clip
        // Tapping a clip opens its popup, whose private audios list gives the clip file.
        // Registering 1000 ms of media info for that file lets the shadow player start it.
        String clip = ((AudioInfo) ReflectionHelpers.<List<?>>getField(popupWindow(), "audios").get(0)).getFile();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(clip), new ShadowMediaPlayer.MediaInfo(1000, 0));
        popup().findViewById(R.id.cordAudio).performClick();
        MediaPlayer player = ReflectionHelpers.getField(popupWindow(), "mediaPlayer");
        assertTrue(player.isPlaying());
        popup().findViewById(R.id.complete).performClick();
        // Completing closes the popup and releases its player, which the shadow reports as END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState()); // released with the window
        clips.performItemClick(null, 1, 1); // delete the second
        popup().findViewById(R.id.del).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deleting needs the dialog's positive button; idling the main looper runs the posted work
        // so the grid shrinks to 1.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, clips.getCount());
        String place = place(post);
        post.send(null);
        // send marks MainActivity.isPost and finishes at once, while the upload continues in the
        // background until the finished batch and its toast appear.
        assertTrue(MainActivity.isPost);
        assertTrue(post.isFinishing());
        waitFor(() -> new UploadBatchDao(app()).getFinishedBatchs(app().getCurrentUser().getUserId()).size() == 1
                && "成长记发布完成".equals(ShadowToast.getTextOfLatestToast()));
        GrowDetail g = timeline(kid).get(0);
        assertEquals("第一次走路", g.getNote());
        assertEquals("80", g.getHeight());
        assertEquals("11.5", g.getWeight());
        assertEquals(place, g.getPosition());
        assertTrue(g.isPublic());
        assertEquals(2, g.getChildren().size());
        assertEquals(1, g.getAudios().size());
        assertEquals(2, g.getImgs().size());
        byte[] img = get(g.getImgs().get(0).getUrl()); // compressed: the long side is at most 1280
        // The photos are 1600x1200, so compressing the long side to at most 1280 gives a width of
        // exactly 1280.
        assertEquals(1280, BitmapFactory.decodeByteArray(img, 0, img.length).getWidth());
    }

    @Test
    public void placeWithNothingNearby() throws Exception {
        family();
        System.setProperty("sunny.lat", "30"); // out on the Pacific
        System.setProperty("sunny.lng", "-140");
        // The coordinates are set as system properties and cleared in finally, so later tests do
        // not inherit them; with nothing nearby, the list holds only the current-position entry.
        try {
            ChoosePlaceActivity choose = open(ChoosePlaceActivity.class, null);
            ListView places = (ListView) choose.findViewById(R.id.location_list);
            waitFor(() -> places.getCount() == 1);
            assertEquals("[当前位置]", ((PoiInfo) places.getItemAtPosition(0)).name);
        } finally {
            System.clearProperty("sunny.lat");
            System.clearProperty("sunny.lng");
        }
    }

    @Test
    public void playerIsReleasedWhenPlayingFailsOrTheClipGoes() throws Exception {
        family();
        PostGrow post = Robolectric.buildActivity(PostGrow.class).setup().get();
        List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every MediaPlayer created from here on is collected, so the first one can be checked
        // after the popup has dropped its reference.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        record(post, 1100);
        GridView clips = (GridView) post.findViewById(R.id.post_audios);
        clips.performItemClick(null, 0, 0);
        // No media info is registered for this clip, so playing fails, and the player must still
        // be released.
        popup().findViewById(R.id.cordAudio).performClick(); // the device can't read the clip
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // From here on every source reports 5000 ms, so playback starts. Deleting a playing clip,
        // and cancelling a just-recorded clip while it plays, must each release the player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        clips.performItemClick(null, 0, 0);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playThen(popup(), R.id.del)).getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(playThen(recorded(post, 1100), R.id.cencal)).getState());
    }

    /** Plays the popup's clip, then taps that button and confirms; returns the player. */
    private static MediaPlayer playThen(View v, int button) {
        v.findViewById(R.id.cordAudio).performClick();
        MediaPlayer player = ReflectionHelpers.getField(popupWindow(), "mediaPlayer");
        assertTrue(player.isPlaying());
        v.findViewById(button).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return player;
    }

    @Test
    public void intersectionFindsItemsPastTheTable() {
        // The list holds four items with even hashes, then a null entry, then last the item with
        // hash 1. The intersection of a one-item list with it, using a 2-element scratch array,
        // must still contain that item.
        ArrayList<MediaItem> another = new ArrayList<MediaItem>();
        for (int hash : new int[] {0, 2, 4, 6})
            another.add(item(hash));
        another.add(null);
        MediaItem late = item(1); // its slot in a table of 2 stays empty
        another.add(late);
        ArrayList<MediaItem> result = new ArrayList<MediaItem>();
        ArrayUtils.computeSortedIntersection(new ArrayList<MediaItem>(Arrays.asList(late)), another, 0, result, new MediaItem[2]);
        assertEquals(Arrays.asList(late), result);
    }

    private static MediaItem item(final int hash) {
        // Overrides hashCode so the test decides which value the intersection code hashes; mId is
        // set to the same number.
        MediaItem m = new MediaItem() {
            public int hashCode() {
                return hash;
            }
        };
        m.mId = hash;
        return m;
    }

    @Test
    public void pickerStopsAtMaxpic() throws Exception {
        family();
        photos(4);
        FeedBackActivity f = Robolectric.buildActivity(FeedBackActivity.class).setup().get();
        ((GridView) f.findViewById(R.id.gvGrowPhotos)).performItemClick(null, 0, 0);
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class,
                shadowOf(f).getNextStartedActivityForResult().intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.photo_grid);
        for (int i = 0; i < 4; i++)
            grid.performItemClick(null, i, i);
        assertEquals("最多只能选择3张图片", ShadowToast.getTextOfLatestToast());
        assertEquals("3/3", ((TextView) picker.findViewById(R.id.photo_count)).getText().toString());
    }

    @Test
    public void tooShortClipIsRefused() throws Exception {
        family();
        PostGrow post = Robolectric.buildActivity(PostGrow.class).setup().get();
        // A zero-length recording is refused with a toast, and because record completes only when
        // the complete button is visible, no clip reaches the grid.
        record(post, 0);
        assertEquals("录音时间太短", ShadowToast.getTextOfLatestToast());
        assertEquals(0, ((GridView) post.findViewById(R.id.post_audios)).getAdapter().getCount());
    }

    @Test
    public void uploadQueue() throws Exception {
        String kid = family();
        photos(1);
        // Both posts are sent while offline, so each stays queued and paused (state 2). Both pick
        // the device's first and only photo.
        network(-1);
        String a = offlinePost("照片一"), b = offlinePost("同一张照片"); // b reuses a's compressed photo
        network(ConnectivityManager.TYPE_MOBILE);
        GrowActivity grow = open(GrowActivity.class, null);
        // On a mobile network, GrowActivity shows the upload indicator once it sees the queued
        // batches.
        waitFor(() -> grow.findViewById(R.id.ivUpLoad).getVisibility() == View.VISIBLE);
        TransmissionActivity t = open(TransmissionActivity.class, null);
        ListView uploading = list(t, 0);
        assertEquals(2, uploading.getCount());
        View row = row(uploading, b);
        assertEquals("暂停上传", ((TextView) row.findViewById(R.id.tvState)).getText().toString());
        assertEquals(" 已上传0/1", ((TextView) row.findViewById(R.id.tvProgress)).getText().toString());
        row.findViewById(R.id.ivBegin).performClick();
        // Beginning and then at once pausing must leave b paused. After 1.5 s both batches are
        // still pending, which shows that the pause held.
        row.findViewById(R.id.ivPause).performClick();
        assertEquals("暂停上传", ((TextView) row.findViewById(R.id.tvState)).getText().toString());
        Thread.sleep(1500);
        assertEquals(2, pending().size());
        row(list(t, 0), b).findViewById(R.id.ivBegin).performClick();
        // After resuming b, it moves to the finished page (page 1), leaving one row uploading.
        waitFor(() -> list(t, 1).getCount() == 1 && uploading.getCount() == 1);
        GrowDetail g = timeline(kid).get(0);
        assertEquals("同一张照片", g.getNote());
        assertEquals(1, g.getImgs().size());
        // publish and then tvCheck switch the list into selection mode. Ticking a and deleting
        // must empty both the list and the stored queue, and the upload indicator then disappears.
        t.publish(t.findViewById(R.id.container_publish));
        popup().findViewById(R.id.tvCheck).performClick();
        ((CheckBox) row(list(t, 0), a).findViewById(R.id.cbChoose)).setChecked(true);
        t.findViewById(R.id.btDelete).performClick();
        assertEquals(0, uploading.getCount());
        assertEquals(0, pending().size());
        waitFor(() -> grow.findViewById(R.id.ivUpLoad).getVisibility() == View.GONE);
    }

    @Test
    public void resumeOfflineIsRefused() throws Exception {
        family();
        network(-1);
        photos(1);
        String a = offlinePost("照片");
        TransmissionActivity t = open(TransmissionActivity.class, null);
        // Resuming without a network is refused with a toast, and the batch keeps state 2.
        row(list(t, 0), a).findViewById(R.id.ivBegin).performClick();
        assertEquals("网络错误，请链接网络", ShadowToast.getTextOfLatestToast());
        assertEquals(2, pending().get(0).getUpLoadState());
    }

    @Test
    public void transferScreenRecreated() throws Exception {
        family();
        network(-1);
        photos(1);
        String a = offlinePost("照片");
        ActivityController<TransmissionActivity> c = Robolectric.buildActivity(TransmissionActivity.class).setup();
        screens.add(c);
        // recreate replaces the activity in the tracked controller, so leave destroys the new one.
        // Selecting a row on the recreated screen must update its selection count.
        TransmissionActivity t = c.recreate().get(); // the screen turned
        t.publish(t.findViewById(R.id.container_publish));
        popup().findViewById(R.id.tvCheck).performClick();
        ((CheckBox) row(list(t, 0), a).findViewById(R.id.cbChoose)).setChecked(true);
        assertEquals("已选中1个", ((TextView) t.findViewById(R.id.choose_count)).getText().toString());
    }

    @Test
    public void lostPhotoFailsItsBatch() throws Exception {
        family();
        network(-1);
        photos(1, 800, 600); // small enough to be sent as it is
        String a = offlinePost("照片");
        // The deleted file is the batch's compressPath, so the stored image is gone before the
        // upload starts.
        assertTrue(new File(new UploadImageDao(app()).getImagesByBatchId(a).get(0).getCompressPath()).delete()); // deleted from the gallery
        network(ConnectivityManager.TYPE_WIFI);
        TransmissionActivity t = open(TransmissionActivity.class, null);
        // With Wi-Fi on and the transfer screen open, the connectivity broadcast resumes the
        // queue. The wait ends when the first queued batch has an id other than a, is paused, and
        // shows the failure count.
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !pending().get(0).getId().equals(a) && pending().get(0).getUpLoadState() == 2
                && "暂停上传".equals(((TextView) list(t, 0).getChildAt(0).findViewById(R.id.tvState)).getText().toString()));
        assertEquals("1 张上传失败，请重试", ((TextView) list(t, 0).getChildAt(0).findViewById(R.id.tvError)).getText().toString());
    }

    @Test
    public void lostClipFailsItsBatch() throws Exception {
        family();
        GrowActivity grow = open(GrowActivity.class, null);
        grow.findViewById(R.id.publish_grow).performClick();
        popup().findViewById(R.id.video).performClick();
        File clip = video(3000);
        shadowOf(grow).receiveResult(shadowOf(grow).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(clip)));
        PostGrow post = next(grow, PostGrow.class);
        network(-1);
        post.send(null);
        waitFor(() -> pending().size() == 1 && pending().get(0).getUpLoadState() == 2);
        String a = pending().get(0).getId();
        // The clip file is removed after the offline send, so the resumed batch cannot find it;
        // the same wait as for a lost photo follows.
        assertTrue(clip.delete()); // the user deleted the clip
        network(ConnectivityManager.TYPE_WIFI);
        open(MainActivity.class, null); // resumes the batch on Wi-Fi
        waitFor(() -> !pending().get(0).getId().equals(a) && pending().get(0).getUpLoadState() == 2);
    }

    @Test
    public void wifiOnly() throws Exception {
        String kid = family();
        CheckBox wifi = (CheckBox) Robolectric.buildActivity(TransmissionSetting.class).setup().get().findViewById(R.id.wife_btn);
        // Wi-Fi only is on by default, and each toggle writes the application setting at once.
        assertTrue(wifi.isChecked());
        wifi.setChecked(false);
        assertFalse(app().getWifiUpload());
        wifi.setChecked(true);
        assertTrue(app().getWifiUpload());
        network(-1);
        photos(1);
        offlinePost("在家");
        network(ConnectivityManager.TYPE_MOBILE);
        open(MainActivity.class, null);
        open(TransmissionActivity.class, null);
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // On a mobile network the broadcast, given 1.5 s and an idle looper, must leave the batch
        // paused.
        Thread.sleep(1500);
        shadowOf(Looper.getMainLooper()).idle(); // the broadcast reaches the receiver
        assertEquals(2, pending().get(0).getUpLoadState());
        network(ConnectivityManager.TYPE_WIFI);
        // Removing the mobile entry leaves Wi-Fi as the only known network. The next broadcast
        // must upload the batch until the queue is empty and the note is on the child's timeline.
        shadowOf((ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null); // a Wi-Fi-only tablet
        app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> pending().isEmpty());
        assertEquals("在家", timeline(kid).get(0).getNote());
    }

    /** Sends a record of the device's first photo from PostGrow while the device is offline: it stays in the queue, paused; returns its batch id. */
    private static String offlinePost(String note) throws Exception {
        PostGrow post = Robolectric.buildActivity(PostGrow.class).setup().get();
        ((EditText) post.findViewById(R.id.post_note)).setText(note);
        album(post, 1);
        // The new batch is expected at index before, which assumes that the stored list is ordered
        // with new batches appended at the end.
        int before = pending().size();
        post.send(null);
        waitFor(() -> pending().size() == before + 1 && pending().get(before).getUpLoadState() == 2);
        return pending().get(before).getId();
    }

    private static List<UploadBatch> pending() {
        // The current user's batches still in the upload table; finished ones are read through
        // getFinishedBatchs instead.
        return new UploadBatchDao(app()).getUpLoadBatchs(app().getCurrentUser().getUserId());
    }

    /** -1: no network, else the type of the one connected network. */
    private static void network(int type) {
        // Both the mobile and the Wi-Fi entries are replaced on each call. Only the matching type
        // is connected and active; for example, TYPE_WIFI makes Wi-Fi CONNECTED and active with
        // mobile DISCONNECTED, while -1 matches neither, leaving both disconnected and the active
        // network null.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo active = null;
        for (int t : new int[] {ConnectivityManager.TYPE_MOBILE, ConnectivityManager.TYPE_WIFI}) {
            NetworkInfo n = ShadowNetworkInfo.newInstance(t == type ? NetworkInfo.DetailedState.CONNECTED
                    : NetworkInfo.DetailedState.DISCONNECTED, t, 0, true, t == type);
            shadowOf(cm).setNetworkInfo(t, n);
            if (t == type)
                active = n;
        }
        shadowOf(cm).setActiveNetworkInfo(active);
    }

    /** The list of the transfer screen's page 0 (uploading) or 1 (finished), laid out. */
    private static ListView list(TransmissionActivity t, int page) {
        // fragmentList is private and read by reflection. Measuring and laying out at 480x4000
        // creates the row views, since getChildAt returns nothing on a list that has not been laid
        // out.
        ListView l = (ListView) ((Fragment) ReflectionHelpers.<List<?>>getField(t, "fragmentList").get(page))
                .getView().findViewById(R.id.transmissionList);
        l.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        l.layout(0, 0, 480, 4000);
        return l;
    }

    /** The row of that batch. */
    private static View row(ListView l, String batchId) {
        // Matching position i to getChildAt(i) holds only because the tall layout fits every row
        // without scrolling.
        for (int i = 0; i < l.getCount(); i++)
            if (((UploadBatch) l.getItemAtPosition(i)).getId().equals(batchId))
                return l.getChildAt(i);
        throw new AssertionError("no row for " + batchId);
    }

    private static PopupWindow popupWindow() {
        // The latest popup the application shadow saw; each helper reads it right after the click
        // that opened it.
        return shadowOf(app()).getLatestPopupWindow();
    }

    private static View popup() {
        return popupWindow().getContentView();
    }

    /** Picks the first photos the device holds through PostGrow's image popup and PhotoPickerActivity. */
    private static void album(PostGrow post, int pick) throws Exception {
        // addImg(null) opens the image popup, whose Photo entry starts the picker. The picker's
        // result code and intent are fed back to PostGrow with the same intent that started it.
        post.addImg(null);
        popup().findViewById(R.id.item_popupwindows_Photo).performClick();
        Intent intent = shadowOf(post).getNextStartedActivity();
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.photo_grid);
        for (int i = 0; i < pick; i++)
            grid.performItemClick(null, i, i);
        picker.done(null);
        shadowOf(post).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Records a clip of about that many milliseconds in PostGrow's audio popup (the microphone writes its file) and completes it. */
    private static void record(PostGrow post, long millis) throws Exception {
        View v = recorded(post, millis);
        // The complete button is clicked only when visible, so a clip refused as too short is left
        // as it is.
        if (v.findViewById(R.id.complete).getVisibility() == View.VISIBLE)
            v.findViewById(R.id.complete).performClick();
    }

    /** Records a clip of about that many milliseconds in PostGrow's audio popup and stops; returns the popup. */
    private static View recorded(PostGrow post, long millis) throws Exception {
        post.findViewById(R.id.post_audio).performClick();
        View v = popup();
        // The first click starts recording. The written header makes the recorder's file
        // non-empty, since no microphone writes it.
        v.findViewById(R.id.cordAudio).performClick();
        AudioRecorder recorder = ReflectionHelpers.getField(popupWindow(), "audioRecorder");
        Files.write(recorder.getFile().toPath(), "#!AMR\n".getBytes("UTF-8"));
        Thread.sleep(millis); // the recorder's clock
        // Sleeping advances the real time the recorder measures, while idling advances
        // Robolectric's clock by millis plus 1000 so the next clip gets a different name; the
        // second click then stops recording.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis + 1000)); // the device's clock names the next clip
        v.findViewById(R.id.cordAudio).performClick();
        return v;
    }

    /** Chooses the first place near the device's location in ChoosePlaceActivity; returns its name. */
    private static String place(PostGrow post) throws Exception {
        post.findViewById(R.id.post_place).performClick();
        Intent intent = shadowOf(post).getNextStartedActivity();
        ChoosePlaceActivity choose = Robolectric.buildActivity(ChoosePlaceActivity.class, intent).setup().get();
        ListView places = (ListView) choose.findViewById(R.id.location_list);
        // More than one entry means real places have arrived; position 1 is the first of them, and
        // its name must show on PostGrow.
        waitFor(() -> places.getCount() > 1);
        places.performItemClick(null, 1, 1);
        shadowOf(post).receiveResult(intent, shadowOf(choose).getResultCode(), shadowOf(choose).getResultIntent());
        String name = ((TextView) post.findViewById(R.id.post_place)).getText().toString();
        assertFalse(name.isEmpty());
        return name;
    }

    /**
     * Counts every photo taken in this class, so each gets its own colour: shot 1 gives 0xff0a0b0c
     * and shot 2 gives 0xff141618.
     */
    private static int shots;

    /** Takes n photos, each a picture of its own: the device's media store keeps them as JPEG files. */
    private static void photos(int n) throws Exception {
        photos(n, 1600, 1200);
    }

    private static void photos(int n, int width, int height) throws Exception {
        for (int i = 0; i < n; i++) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.nanoTime() + ".jpg");
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            // Inserting into the media store yields the DATA path where the JPEG is then written,
            // after its folders have been created.
            Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            Cursor c = app().getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            c.moveToFirst();
            File f = new File(c.getString(0));
            c.close();
            f.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(f)) {
                Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                b.eraseColor(0xff000000 | ++shots * 0x0a0b0c);
                b.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    /** A video the camera recorded: its file, and what the media framework reads from it (length, a frame). */
    private static File video(long millis) throws Exception {
        File f = new File(app().getExternalFilesDir(null), "VID_" + System.nanoTime() + ".mp4");
        // The file holds only text. The duration and a frame at time 1 are registered with the
        // shadow retriever, which is what the app reads back from the video.
        Files.write(f.toPath(), ("video " + f.getName()).getBytes("UTF-8"));
        ShadowMediaMetadataRetriever.addMetadata(f.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        ShadowMediaMetadataRetriever.addFrame(f.getPath(), 1, Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888));
        return f;
    }

    private static List<GrowDetail> timeline(String kid) throws Exception {
        // The first page of the child's records as the server returns them, newest first as the
        // tests read index 0.
        return new ArrayList<GrowDetail>(GrowDetail.parse((JSONArray) ApiClient.getGrows(app(), kid, 1).entity));
    }

    private static byte[] get(String url) throws Exception {
        try (java.io.InputStream in = new java.net.URL(url).openStream()) {
            // readAllBytes needs Java 9 or later.
            return in.readAllBytes();
        }
    }

    /** A parent with a child (and more children so named), logged in; returns the first child's id. */
    private static String family(String... more) throws Exception {
        String phone = register("123456", "妈妈");
        String kid = ApiServer.addChild(phone, "小红", "20200101", "2", "2");
        for (String name : more)
            ApiServer.addChild(phone, name, "20210101", "1", "2");
        login(phone, "123456");
        // send sets isPost, and an earlier test may have left it set, so it is cleared before each
        // test acts.
        MainActivity.isPost = false;
        SyncManager.getInstance().listener = null; // the transfer screen of an earlier test is gone
        return kid;
    }
}
