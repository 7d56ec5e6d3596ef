/*
 * Scans MediaStore for JPEG and PNG images and groups them into PhotoFloder objects keyed by
 * parent directory path. A fixed all-images group also receives every kept photo. A first pass
 * maps image ids to thumbnail paths from the thumbnails table. The second pass builds an ImageInfo
 * per image with id, path, orientation and any thumbnail path; for a rotated image it writes the
 * rotation into the thumbnail's EXIF tag when that tag is unset. Both cursors are closed before
 * returning.
 */
package com.elneto.sunny.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

import com.elneto.sunny.bean.ImageInfo;
import com.elneto.sunny.bean.PhotoFloder;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PhotoUtils {
    /**
     * With no matching images the map holds only the all-images group with an empty list.
     */
    public static Map<String, PhotoFloder> getPhotos(Context mContext) {
        Map<String, PhotoFloder> mGruopMap = new HashMap<String, PhotoFloder>();
        Map<String, String> photoTMap = new HashMap<>();
        PhotoFloder allPhotoFloder;
        // The same string serves as map key, group name and group dirPath.
        String allPhotosKey = "所有图片";
        allPhotoFloder = new PhotoFloder();
        allPhotoFloder.setName(allPhotosKey);
        allPhotoFloder.setDirPath(allPhotosKey);
        allPhotoFloder.setPhotoList(new ArrayList<ImageInfo>());
        mGruopMap.put(allPhotosKey, allPhotoFloder);
        ContentResolver mContentResolver = mContext.getContentResolver();
        String[] projection = {MediaStore.Images.Thumbnails._ID, MediaStore.Images.Thumbnails.IMAGE_ID, MediaStore
                .Images.Thumbnails.DATA};
        Cursor mCursor = mContentResolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
                projection, null, null, null);
        if (mCursor.moveToFirst()) {
            int _idColumn = mCursor.getColumnIndex(MediaStore.Images.Thumbnails._ID);
            int image_idColumn = mCursor.getColumnIndex(MediaStore.Images.Thumbnails.IMAGE_ID);
            int dataColumn = mCursor.getColumnIndex(MediaStore.Images.Thumbnails.DATA);
            do {
                int _id = mCursor.getInt(_idColumn);
                int image_id = mCursor.getInt(image_idColumn);
                String image_path = mCursor.getString(dataColumn);
                // Later rows with the same image id overwrite earlier ones, so each image keeps
                // one thumbnail path; ids are stored as strings to match the lookups below.
                photoTMap.put(image_id + "", image_path);
            } while (mCursor.moveToNext());
        }
        Uri imageUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        // The two placeholders match either MIME type, and DATE_MODIFIED desc means each group's
        // list, filled in cursor order, runs newest first.
        Cursor cursor = mContentResolver.query(imageUri, null, MediaStore.Images.Media.MIME_TYPE + "=?" + " or " +
                MediaStore.Images.Media.MIME_TYPE + "=?", new String[]{"image/jpeg", "image/png"}, MediaStore.Images
                .Media.DATE_MODIFIED + " desc");
        if (cursor.moveToFirst()) {
            int photoIDIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID);
            int dataColumn = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
            int orientationColumn = cursor.getColumnIndex(MediaStore.Images.Media.ORIENTATION);
            do {
                int image_id = cursor.getInt(photoIDIndex);
                String image_path_O = cursor.getString(dataColumn);
                int orientation = cursor.getInt(orientationColumn);
                int exifOrientation = 0;
                // MediaStore degrees map to EXIF constants, so 180 becomes ORIENTATION_ROTATE_180;
                // 0 or any other value leaves exifOrientation at 0.
                if (orientation == 90) {
                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_90;
                } else if (orientation == 180) {
                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_180;
                } else if (orientation == 270) {
                    exifOrientation = ExifInterface.ORIENTATION_ROTATE_270;
                }
                // Only then is the image file's own EXIF read; a missing tag yields -1, and an
                // unreadable file leaves 0.
                if (exifOrientation == 0) {
                    try {
                        ExifInterface exifinfo = new ExifInterface(image_path_O);
                        exifOrientation = exifinfo.getAttributeInt(ExifInterface.TAG_ORIENTATION, -1);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                File parentFile = new File(image_path_O);
                if (parentFile == null) {
                    continue;
                }
                try {
                    // Only existing regular files of non-zero size are kept; if getDirSize throws,
                    // the error is printed and the photo is still kept.
                    if (!parentFile.isFile() || FileUtils.getDirSize(parentFile) == 0) {
                        continue;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                String dirPath = parentFile.getParent();
                // The first photo of a directory creates its group and later ones append to it;
                // both branches also append to the all-images list.
                if (mGruopMap.containsKey(dirPath)) {
                    ImageInfo photo = new ImageInfo();
                    photo.setId(String.valueOf(image_id));
                    photo.setLocalPath(image_path_O);
                    // The stored orientation is MediaStore's degree value, not the EXIF constant;
                    // with 0 degrees but a rotated EXIF tag, the thumbnail is tagged while this
                    // stays 0.
                    photo.setOrientation(orientation);
                    String u;
                    if (photoTMap.containsKey(image_id + "")) {
                        u = photoTMap.get(image_id + "");
                        photo.setThumbnailPath(u);
                        // Only a rotated image touches its thumbnail: if the thumbnail's tag reads
                        // NORMAL or UNDEFINED, the image's rotation is written and saved.
                        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 || exifOrientation == ExifInterface
                                .ORIENTATION_ROTATE_180 || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            try {
                                ExifInterface exifinfo = new ExifInterface(u);
                                // The default here is 0, so an untagged thumbnail is rewritten,
                                // as in the branch below.
                                int ori = exifinfo.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                                if (ori == ExifInterface.ORIENTATION_NORMAL || ori == ExifInterface.ORIENTATION_UNDEFINED) {
                                    exifinfo.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
                                    exifinfo.saveAttributes();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    mGruopMap.get(dirPath).getPhotoList().add(photo);
                    mGruopMap.get(allPhotosKey).getPhotoList().add(photo);
                } else {
                    PhotoFloder photoFloder = new PhotoFloder();
                    List<ImageInfo> photoListO = new ArrayList<ImageInfo>();
                    ImageInfo photo = new ImageInfo();
                    photo.setId(String.valueOf(image_id));
                    photo.setLocalPath(image_path_O);
                    photo.setOrientation(orientation);
                    String u;
                    if (photoTMap.containsKey(image_id + "")) {
                        u = photoTMap.get(image_id + "");
                        photo.setThumbnailPath(u);
                        // Same thumbnail tagging as for an existing group.
                        if (exifOrientation == ExifInterface.ORIENTATION_ROTATE_90 || exifOrientation == ExifInterface
                                .ORIENTATION_ROTATE_180 || exifOrientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            try {
                                ExifInterface exifinfo = new ExifInterface(u);
                                int ori = exifinfo.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
                                if (ori == ExifInterface.ORIENTATION_NORMAL || ori == ExifInterface.ORIENTATION_UNDEFINED) {
                                    exifinfo.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(exifOrientation));
                                    exifinfo.saveAttributes();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    photoListO.add(photo);
                    photoFloder.setPhotoList(photoListO);
                    photoFloder.setDirPath(dirPath);
                    // The group name is the last path segment, so /sdcard/DCIM/Camera becomes
                    // Camera.
                    photoFloder.setName(dirPath.substring(dirPath.lastIndexOf(File.separator) + 1, dirPath.length()));
                    mGruopMap.put(dirPath, photoFloder);
                    // The all-images group was put in before the scan, so this lookup finds it.
                    mGruopMap.get(allPhotosKey).getPhotoList().add(photo);
                }
            } while (cursor.moveToNext());
        }
        cursor.close();
        mCursor.close();
        return mGruopMap;
    }

}
