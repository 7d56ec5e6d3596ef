// Stand-in for Qupai's EditorResult, read from the camera app's ACTION_VIDEO_CAPTURE result: the video path, a
// JPEG of a frame saved next to it (else in the cache) and the duration in nanoseconds.
package com.duanqu.qupai.editor;

import android.app.ActivityThread;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class EditorResult {

    private final String mPath;
    private String mThumbnail = "";
    private long mDuration;

    public EditorResult(Intent data) {
        mPath = pathOf(data == null ? null : data.getData());
        if (mPath == null) {
            return;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mPath);
            Bitmap frame = retriever.getFrameAtTime();
            if (frame != null) {
                mThumbnail = saveJpeg(frame, new File(mPath));
            }
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            mDuration = Long.parseLong(ms) * 1000000L;
        } catch (RuntimeException e) {
            Log.w("EditorResult", "cannot read " + mPath, e);
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    private static String pathOf(Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // the recorder's Intent comes without a Context, so the application's resolver is used
        Cursor cursor = ActivityThread.currentApplication().getContentResolver().query(uri,
                new String[] { MediaStore.Video.Media.DATA }, null, null, null);
        if (cursor == null) {
            return null;
        }
        try {
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        } finally {
            cursor.close();
        }
    }

    private static String saveJpeg(Bitmap frame, File video) {
        File[] dirs = { video.getParentFile(), ActivityThread.currentApplication().getCacheDir() };
        for (File dir : dirs) {
            File jpg = new File(dir, video.getName() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(jpg)) {
                frame.compress(Bitmap.CompressFormat.JPEG, 90, out);
                return jpg.getPath();
            } catch (IOException e) {
                Log.w("EditorResult", "cannot write " + jpg, e);
            }
        }
        return "";
    }

    public String getPath() {
        return mPath;
    }

    /** The cover images; [0] is "" when no frame could be saved. */
    public String[] getThumbnail() {
        return new String[] { mThumbnail };
    }

    public long getDuration() {
        return mDuration;
    }
}
