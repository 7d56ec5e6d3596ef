package com.elneto.sunny;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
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
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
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
        photos(2);
        album(post, 2);
        post.send(null);
        waitFor(() -> "成长记发布完成".equals(ShadowToast.getTextOfLatestToast()));
        JSONArray grows = (JSONArray) ApiClient.getGrows(app(), kid, 1).entity;
        GrowDetail g = GrowDetail.parse(grows.getJSONObject(0));
        assertEquals("第一次走路", g.getNote());
        assertEquals(2, g.getImgs().size());
    }

    /** Picks the device's photos through PostGrow's image popup and PhotoPickerActivity; returns the picker. */
    private static PhotoPickerActivity album(PostGrow post, int pick) throws Exception {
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

    /** Takes n photos: the device's media store keeps them as JPEG files. */
    private static void photos(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            ContentValues v = new ContentValues();
            v.put(MediaStore.Images.Media.DISPLAY_NAME, "IMG_" + System.nanoTime() + ".jpg");
            v.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            Uri uri = app().getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
            Cursor c = app().getContentResolver().query(uri, new String[] {MediaStore.Images.Media.DATA}, null, null, null);
            c.moveToFirst();
            File f = new File(c.getString(0));
            c.close();
            f.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(f)) {
                Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
        }
    }

    /** A parent with a child, logged in; returns the child's id. */
    private static String family() throws Exception {
        String phone = register("123456", "妈妈");
        String kid = ApiServer.addChild(phone, "小红", "20200101", "2", "2");
        login(phone, "123456");
        return kid;
    }
}
