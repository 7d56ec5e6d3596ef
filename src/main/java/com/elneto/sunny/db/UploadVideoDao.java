/*
 * Stores and reads rows of the upload_video table through the shared SQLite handle that
 * DatabaseManager hands out. The constructor registers the singleton SunnyDbOpenHelper with
 * DatabaseManager, so it must run before any other method. Each method pairs openDatabase with
 * closeDatabase and does its work only while the handle reports open. Rows are inserted under a
 * batch id, looked up by batch id, moved from one batch id to another together with their entity
 * id, and have their upload state changed by local path plus batch id.
 */
package com.elneto.sunny.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.sunny.bean.VideoInfo;

public class UploadVideoDao {

	private SunnyDbOpenHelper dbHelper;

	public UploadVideoDao(Context context) {
		// The constructor registers the helper with DatabaseManager every time a DAO is built; the
		// methods below fetch the handle through DatabaseManager.getInstance() and depend on that
		// registration.
		this.dbHelper = SunnyDbOpenHelper.getInstance(context);
		DatabaseManager.initializeInstance(dbHelper);
	}

	/**
	 * 小视频数据表
	 */
	public static final String TABLE_NAME = "upload_video";

	public static final String COLUMN_NAME_ID = "video_id";
	public static final String COLUMN_NAME_BATCH_ID = "batch_id";
	public static final String COLUMN_NAME_LOCALPATH = "local_path";
	public static final String COLUMN_NAME_TYPE = "upload_type";
	public static final String COLUMN_NAME_ENTITY_ID = "entity_id";// 上传批次所属的故事或者成长记id
	public static final String COLUMN_NAME_STATE = "upload_state";
	public static final String COLUMN_NAME_NAME = "name";
	public static final String COLUMN_NAME_COMPRESSED_MD5 = "compressed_md5";// 压缩后的md5
	public static final String COLUMN_NAME_SIZE = "size";
	public static final String COLUMN_NAME_IMAGEPATH = "image_path";
	public static final String COLUMN_NAME_LENGTH= "length";
	
	/**
	 * 保存小视频数据
	 * @param videoInfo
	 */
	public void addVideo(VideoInfo videoInfo) {
		// Each call inserts one row holding every VideoInfo field. The closeDatabase call sits
		// outside the isOpen check, so it balances the openDatabase above even when nothing is
		// written.
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = new ContentValues();

		if (db.isOpen()) {
			values.put(UploadVideoDao.COLUMN_NAME_ID, videoInfo.getVideoId());
			values.put(UploadVideoDao.COLUMN_NAME_BATCH_ID, videoInfo.getBatchId());
			values.put(UploadVideoDao.COLUMN_NAME_LOCALPATH, videoInfo.getLocalPath());
			values.put(UploadVideoDao.COLUMN_NAME_TYPE, videoInfo.getUploadType());
			values.put(UploadVideoDao.COLUMN_NAME_ENTITY_ID, videoInfo.getItemId());
			values.put(UploadVideoDao.COLUMN_NAME_STATE, videoInfo.getUpLoadState());
			values.put(UploadVideoDao.COLUMN_NAME_NAME, videoInfo.getVideoName());
			values.put(UploadVideoDao.COLUMN_NAME_COMPRESSED_MD5, videoInfo.getMd5());
			values.put(UploadVideoDao.COLUMN_NAME_SIZE,videoInfo.getSize());
			values.put(UploadVideoDao.COLUMN_NAME_IMAGEPATH, videoInfo.getImagePath());
			values.put(UploadVideoDao.COLUMN_NAME_LENGTH, videoInfo.getLength());

			db.insert(UploadVideoDao.TABLE_NAME, null, values);

			values.clear();
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * 获取批次对应的小视频
	 * 
	 * @param batchId
	 * @return
	 */
	public synchronized VideoInfo getVideoByBatchId(String batchId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// This method always returns a VideoInfo and never null; when no row matches, the fields
		// stay as the default constructor left them.
		VideoInfo videoInfo = new VideoInfo();

		if (db.isOpen()) {
			Cursor cursor = db.query(UploadVideoDao.TABLE_NAME, null, UploadVideoDao.COLUMN_NAME_BATCH_ID + " = ?", new String[] { batchId },
					null, null, null);

			if (cursor.moveToFirst()) {
				// Each matching row overwrites the same object, so if one batch has two rows, the
				// caller gets the second row read.
				do {
					videoInfo.setVideoId(cursor.getString(cursor.getColumnIndex(UploadVideoDao.COLUMN_NAME_ID)));
					videoInfo.setBatchId(cursor.getString(cursor.getColumnIndex(UploadVideoDao.COLUMN_NAME_BATCH_ID)));
					videoInfo.setLocalPath(cursor.getString(cursor.getColumnIndex(UploadVideoDao.COLUMN_NAME_LOCALPATH)));
					// upload_type and upload_state are read as ints, while size and length come
					// back as strings, to match the setters' parameter types.
					videoInfo.setUploadType(cursor.getInt(cursor.getColumnIndex(UploadVideoDao.COLUMN_NAME_TYPE)));
					videoInfo.setItemId(cursor.getString(cursor.getColumnIndex(UploadVideoDao.COLUMN_NAME_ENTITY_ID)));
					videoInfo.setUpLoadState(cursor.getInt(cursor.getColumnIndex(UploadVideoDao.COLUMN_NAME_STATE)));
					videoInfo.setVideoName(cursor.getString(cursor.getColumnIndex(UploadVideoDao.COLUMN_NAME_NAME)));
					videoInfo.setMd5(cursor.getString(cursor.getColumnIndex(UploadVideoDao.COLUMN_NAME_COMPRESSED_MD5)));
					videoInfo.setSize(cursor.getString(cursor.getColumnIndex(UploadVideoDao.COLUMN_NAME_SIZE)));
					videoInfo.setLength(cursor.getString(cursor.getColumnIndex(UploadVideoDao.COLUMN_NAME_LENGTH)));
					videoInfo.setImagePath(cursor.getString(cursor.getColumnIndex(UploadVideoDao.COLUMN_NAME_IMAGEPATH)));
				} while (cursor.moveToNext());
			}

			// The cursor is closed before closeDatabase, so no cursor is left open on the shared
			// handle.
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return videoInfo;
	}

	/**
	 * 修改本地数据库小视频表的上传批次id及所属id
	 * @param local_batchId
	 * @param server_batchId
	 * @param item_id
	 */
	public synchronized void changeBatchId(String local_batchId, String server_batchId ,String item_id){
		// Every row whose batch_id equals local_batchId gets both batch_id and entity_id
		// rewritten. For example, rows under "L1" become rows under server_batchId "S9" with
		// entity_id set to item_id, and later lookups by batch id must then use "S9".
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		
		if (db.isOpen()) {

			ContentValues values = new ContentValues();
			values.put(UploadVideoDao.COLUMN_NAME_BATCH_ID, server_batchId);
			values.put(UploadVideoDao.COLUMN_NAME_ENTITY_ID, item_id);
			db.update(UploadVideoDao.TABLE_NAME, values,
					UploadVideoDao.COLUMN_NAME_BATCH_ID + " = ?", new String[] { local_batchId });
		}
		DatabaseManager.getInstance().closeDatabase();
	}

	/**
	 * 更新小视频上传状态
	 */
	public synchronized void changeUpLoadState(String localPath, String batchId, int upLoadState) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();

		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put(UploadVideoDao.COLUMN_NAME_STATE, upLoadState);

			// Both local_path and batch_id must match, so the same file in two batches keeps a
			// separate state in each; if no row matches, nothing changes.
			db.update(UploadVideoDao.TABLE_NAME, values,
					UploadVideoDao.COLUMN_NAME_LOCALPATH + " = ? and " + UploadVideoDao.COLUMN_NAME_BATCH_ID + " = ?", new String[] {
							localPath, batchId });
		}

		DatabaseManager.getInstance().closeDatabase();
	}
}
