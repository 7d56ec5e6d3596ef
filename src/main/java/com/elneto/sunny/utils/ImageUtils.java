/*
 * Prepares images on disk: it writes the launcher icon once as a PNG, and it shrinks large photos
 * into JPEG files in the app cache. getScaledImage first reads only the bounds, then decodes with
 * a power-of-two sample size. It scales the longest side down to MAX_SIDE, applies the EXIF
 * rotation and saves the result. When no shrinking is needed, or on any failure, it returns the
 * input path, so the returned file may be the caller's own original.
 */
package com.elneto.sunny.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;

import com.elneto.sunny.R;
import com.elneto.sunny.SunnyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

public class ImageUtils {

    // 上传图片的最长边
    private static final int MAX_SIDE = 1280;
    private static final int JPEG_QUALITY = 80;

    /**
     * 把应用图标保存为 IMAGE_DIR/logo.png, 分享时使用
     */
    public static void copySDcardLogo(Context context) {
        File logo = new File(SunnyApplication.IMAGE_DIR, "logo.png");
        // Skips all work once the file exists, so a changed icon is not written again until the
        // file is removed.
        if (logo.exists()) {
            return;
        }
        // FileOutputStream cannot create missing folders, so IMAGE_DIR is created first.
        logo.getParentFile().mkdirs();
        Drawable drawable = context.getResources().getDrawable(R.drawable.ic_launcher);
        // Draws the drawable at its intrinsic size into a new bitmap, so the icon need not be a
        // bitmap resource.
        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        try {
            saveBitmap(bitmap, logo, Bitmap.CompressFormat.PNG, 100);
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Recycled whether or not the save succeeded.
        bitmap.recycle();
    }

    /**
     * 压缩图片到缓存目录, 返回压缩后的路径; 不需要压缩(最长边不超过 MAX_SIDE)或无法读取时返回原路径
     */
    public static String getScaledImage(Context context, String path) {
        BitmapFactory.Options options = decodeBounds(path);
        // If the file cannot be read, the bounds are not positive, so side is at most MAX_SIDE and
        // the path is returned unchanged.
        int side = Math.max(options.outWidth, options.outHeight);
        if (side <= MAX_SIDE) {
            return path;
        }
        int sampleSize = 1;
        // Doubles the sample size only while the halved side still reaches MAX_SIDE, so the
        // decoded side stays at or above it: a 4000 px side gives 2 (2000 px), not 4 (1000 px).
        while (side / (sampleSize * 2) >= MAX_SIDE) {
            sampleSize *= 2;
        }
        options = new BitmapFactory.Options();
        options.inSampleSize = sampleSize;
        Bitmap bitmap = BitmapFactory.decodeFile(path, options);
        if (bitmap == null) {
            return path;
        }
        // Brings the longest decoded side to exactly MAX_SIDE: 2000 px gives 0.64. If the decoded
        // side is already at or below MAX_SIDE, no scaling is added.
        float scale = (float) MAX_SIDE / Math.max(bitmap.getWidth(), bitmap.getHeight());
        Matrix matrix = new Matrix();
        if (scale < 1) {
            matrix.postScale(scale, scale);
        }
        // 压缩后的文件没有 EXIF, 按拍摄方向旋转
        matrix.postRotate(getExifDegrees(path));
        // createBitmap may return the source bitmap itself when no transform is needed, so the
        // finally block recycles scaled only when it is a different object.
        Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        // Each call uses a new random name, so each shrink leaves another file in the cache
        // folder.
        File out = new File(context.getCacheDir(), getTempFileName() + ".jpg");
        try {
            saveBitmap(scaled, out, Bitmap.CompressFormat.JPEG, JPEG_QUALITY);
        } catch (IOException e) {
            e.printStackTrace();
            // The finally block still runs after this return, so both bitmaps are recycled on
            // failure as well.
            return path;
        } finally {
            if (scaled != bitmap) {
                scaled.recycle();
            }
            bitmap.recycle();
        }
        return out.getAbsolutePath();
    }

    /**
     * 同 getScaledImage, 返回文件; 可能就是原文件
     */
    public static File getScaleImage(Context context, String path) throws Exception {
        // getScaledImage handles its own failures and falls back to the original path, so this
        // only wraps the path that comes back.
        return new File(getScaledImage(context, path));
    }

    /**
     * 客户端图片唯一标识
     */
    public static String getTempFileName() {
        // Gives 32 hex characters: a random UUID with its four hyphens removed.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static int getImageWidth(String path) {
        return decodeBounds(path).outWidth;
    }

    public static int getImageHigh(String path) {
        return decodeBounds(path).outHeight;
    }

    /**
     * With inJustDecodeBounds set, only outWidth and outHeight are filled in and no pixels are
     * allocated.
     */
    private static BitmapFactory.Options decodeBounds(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * Only the three plain rotation tags map to degrees; any other orientation value, and any read
     * error, gives 0.
     */
    private static int getExifDegrees(String path) {
        try {
            int orientation = new ExifInterface(path).getAttributeInt(ExifInterface.TAG_ORIENTATION,
                    ExifInterface.ORIENTATION_NORMAL);
            if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * The stream is closed even if compress throws.
     */
    private static void saveBitmap(Bitmap bitmap, File file, Bitmap.CompressFormat format, int quality)
            throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        try {
            bitmap.compress(format, quality, out);
        } finally {
            out.close();
        }
    }
}
