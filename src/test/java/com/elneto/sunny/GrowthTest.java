package com.elneto.sunny;

import android.widget.ListView;

import com.elneto.sunny.activity.GrowActivity;
import com.elneto.sunny.api.URLs;
import com.elneto.sunny.server.ApiServer;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static com.elneto.sunny.TestSupport.*;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class GrowthTest {

    @Test
    public void timeline() throws Exception {
        String kid = family();
        for (int i = 1; i <= 11; i++)
            publish(kid, "第" + i + "条", 0);
        GrowActivity a = Robolectric.buildActivity(GrowActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) a.findViewById(R.id.pull_refresh_list_notice)).getRefreshableView();
        waitFor(() -> app().getGrows().size() == 10);
        System.out.println("XX children " + list.getChildCount() + " count " + list.getCount() + " last " + list.getLastVisiblePosition());
        System.out.println("XX h " + list.getHeight() + " req " + list.isLayoutRequested() + " attached " + list.isAttachedToWindow());
        list.setSelection(list.getCount() - 2);
        System.out.println("XX h " + list.getHeight() + " req " + list.isLayoutRequested() + " root " + list.getRootView().isLayoutRequested());
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        System.out.println("XX children " + list.getChildCount() + " count " + list.getCount() + " last " + list.getLastVisiblePosition());
    }

    /** A parent with a child, logged in; returns the child's id. */
    private static String family() throws Exception {
        String phone = register("123456", "爸爸");
        String kid = ApiServer.addChild(phone, "小明", "20200101", "1", "1");
        login(phone, "123456");
        return kid;
    }

    /** Publishes a record of the child the way the app does (growth/new, addImage, end); returns its growth_id. */
    private static String publish(String kid, String title, int images, Object... more) throws Exception {
        JSONArray imgs = new JSONArray();
        for (int i = 1; i <= images; i++)
            imgs.put(new JSONObject().put("name", "image" + i).put("md5", ""));
        List<Object> f = new ArrayList<Object>(java.util.Arrays.asList("children_ids", "[\"" + kid + "\"]", "title", title,
                "is_open", "0", "is_video", "0", "images", imgs.toString()));
        f.addAll(java.util.Arrays.asList(more));
        JSONObject ids = call("growth/new", f.toArray()).getJSONObject("entity");
        String id = ids.getString("growth_id"), batch = ids.getString("batch_id");
        for (int i = 1; i <= images; i++)
            call("growth/addImage", "item_id", id, "batch_id", batch, "name", "image" + i, "image", file(title + i));
        call("growth/end", "item_id", id, "batch_id", batch);
        return id;
    }

    private static File file(String content) throws Exception {
        File f = File.createTempFile("growth", ".jpg");
        java.nio.file.Files.write(f.toPath(), content.getBytes("UTF-8"));
        return f;
    }

    /** A multipart POST as the logged-in user; returns the answer. */
    private static JSONObject call(String path, Object... kv) throws Exception {
        List<Part> parts = new ArrayList<Part>();
        parts.add(new StringPart("sid", app().getSid(), "UTF-8"));
        for (int i = 0; i < kv.length; i += 2)
            parts.add(kv[i + 1] instanceof File ? new FilePart((String) kv[i], (File) kv[i + 1])
                    : new StringPart((String) kv[i], String.valueOf(kv[i + 1]), "UTF-8"));
        PostMethod post = new PostMethod(URLs.URL_API_HOST + path);
        post.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), post.getParams()));
        new HttpClient().executeMethod(post);
        return new JSONObject(post.getResponseBodyAsString());
    }
}
