package com.elneto.sunny;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.elneto.sunny.activity.PhotoPickerActivity;
import com.elneto.sunny.activity.PostGrow;
import com.elneto.sunny.api.ApiClient;
import com.elneto.sunny.api.Result;
import com.elneto.sunny.bean.GrowDetail;
import com.elneto.sunny.server.ApiServer;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

import static com.elneto.sunny.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Issue 7: choosing what to post, composing and sending it, the upload, the upload queue, Wi-Fi only. */
@RunWith(RobolectricTestRunner.class)
public class PostingTest {

    @Test
    public void upload() throws Exception {
        String kid = family();
        PostGrow post = Robolectric.buildActivity(PostGrow.class).setup().get();
        ((EditText) post.findViewById(R.id.post_note)).setText("第一次走路");
        album(post, 2, photos(2));
        post.send(null);
        waitFor(() -> "成长记发布完成".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray grows = (JSONArray) ApiClient.getGrows(app(), kid, 1).entity;
        GrowDetail g = GrowDetail.parse(grows.getJSONObject(0));
        assertEquals("第一次走路", g.getNote());
        assertEquals(2, g.getImgs().size());
    }

    /** Picks the device's photos (the media store lists them) through PostGrow's image popup and PhotoPickerActivity. */
    private static PhotoPickerActivity album(PostGrow post, int pick, File... photos) throws Exception {
        RoboCursor thumbs = new RoboCursor(), images = new RoboCursor();
        thumbs.setColumnNames(Arrays.asList("_id", "image_id", "_data"));
        thumbs.setResults(new Object[0][]);
        images.setColumnNames(Arrays.asList("_id", "_data", "orientation"));
        Object[][] rows = new Object[photos.length][];
        for (int i = 0; i < photos.length; i++)
            rows[i] = new Object[] {i + 1, photos[i].getPath(), 0};
        images.setResults(rows);
        shadowOf(app().getContentResolver()).setCursor(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbs);
        shadowOf(app().getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);
        System.out.println("XX " + com.elneto.sunny.utils.PhotoUtils.getPhotos(app()).keySet() + images.getCount() + images.uri);
        shadowOf(app().getContentResolver()).setCursor(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, thumbs);
        shadowOf(app().getContentResolver()).setCursor(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, images);
        post.addImg(null);
        shadowOf(app()).getLatestPopupWindow().getContentView().findViewById(R.id.item_popupwindows_Photo).performClick();
        Intent intent = shadowOf(post).getNextStartedActivity();
        PhotoPickerActivity picker = Robolectric.buildActivity(PhotoPickerActivity.class, intent).setup().get();
        GridView grid = (GridView) picker.findViewById(R.id.photo_grid);
        for (int i = 0; i < pick; i++)
            grid.performItemClick(null, i, i);
        picker.done(null);
        shadowOf(post).receiveResult(intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        return picker;
    }

    private static File[] photos(int n) throws Exception {
        File[] f = new File[n];
        for (int i = 0; i < n; i++)
            f[i] = jpeg(new File(app().getExternalFilesDir(null), "IMG_" + System.nanoTime() + ".jpg"));
        return f;
    }

    private static File jpeg(File f) throws Exception {
        try (FileOutputStream out = new FileOutputStream(f)) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return f;
    }

    /** A parent with a child, logged in; returns the child's id. */
    private static String family() throws Exception {
        String phone = register("123456", "妈妈");
        String kid = ApiServer.addChild(phone, "小红", "20200101", "2", "2");
        login(phone, "123456");
        return kid;
    }
}
