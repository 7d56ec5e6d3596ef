/*
 * Records audio and image ids against an upload batch id in one table, using a type column to tell
 * the two kinds apart, and reads each kind back per batch. The constructor fetches the shared
 * helper and hands it to DatabaseManager. Every method then gets its database from DatabaseManager
 * and pairs each openDatabase call with a closeDatabase call. The readers return beans that carry
 * only the id and the batch id, because no other fields are stored here.
 */
package com.elneto.sunny.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.sunny.bean.AudioInfo;
import com.elneto.sunny.bean.ImageInfo;

import java.util.ArrayList;
import java.util.List;

public class DeleteDao {
	public static final String TABLE_NAME = "upload_delete";
	public static final String COLUMN_NAME_BATCH_ID = "batch_id";
	public static final String COLUMN_NAME_DELETE_ID = "delete_id";
	public static final String COLUMN_NAME_TYPE = "delete_type"; // 1-音频 2-图片

	private SunnyDbOpenHelper dbHelper;

	/**
	 * Must run before any other method, because they all reach the database through
	 * DatabaseManager, and this call initializes it with the shared helper.
	 */
	public DeleteDao(Context context) {
		dbHelper = SunnyDbOpenHelper.getInstance(context);
		DatabaseManager.initializeInstance(dbHelper);
	}

	public void addAudios (List<AudioInfo> audioInfos){
		
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// One ContentValues object is reused for every row and cleared after each insert, so no
		// key from one row carries over into the next.
		ContentValues values = new ContentValues();
		if (db.isOpen()) {
			for (int i = 0;i < audioInfos.size(); i++) {
				AudioInfo audioInfo = audioInfos.get(i);
				values.put(COLUMN_NAME_BATCH_ID, audioInfo.getBatchId());
				// The type is stored as the text "1", which is the value the audio reader binds in
				// its query; images use "2".
				values.put(COLUMN_NAME_TYPE, "1");
				values.put(COLUMN_NAME_DELETE_ID, audioInfo.getId());
				// Each item becomes a new row and nothing checks for an existing one, so adding
				// the same list twice gives duplicate rows that the readers then return twice.
				db.insert(TABLE_NAME, null, values);
				values.clear();
			}
		}
		// Runs even when the database was not open, so every openDatabase call is still matched by
		// a close.
		DatabaseManager.getInstance().closeDatabase();
	}

	public void addImgs (List<ImageInfo> ImageInfos){

		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		ContentValues values = new ContentValues();
		if (db.isOpen()) {
			for (int i = 0;i < ImageInfos.size(); i++) {
				ImageInfo imageInfo = ImageInfos.get(i);
				values.put(COLUMN_NAME_BATCH_ID, imageInfo.getBatchId());
				values.put(COLUMN_NAME_TYPE, "2");
				values.put(COLUMN_NAME_DELETE_ID, imageInfo.getId());
				db.insert(TABLE_NAME, null, values);
				values.clear();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	
	public ArrayList<AudioInfo> getAudiosByBatchId(String batchId){
		ArrayList<AudioInfo> audioInfos = new ArrayList<AudioInfo>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			// Both the batch id and the type are bound as parameters, so an unknown batch id gives
			// an empty list rather than null.
			Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_BATCH_ID
					+ " = ?" +" and " + COLUMN_NAME_TYPE + " = ?", new String[] { batchId,"1" }, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					AudioInfo audioInfo = new AudioInfo();
					audioInfo.setId(cursor.getString(cursor
							.getColumnIndex(COLUMN_NAME_DELETE_ID)));
					audioInfo.setBatchId(cursor.getString(cursor
							.getColumnIndex(COLUMN_NAME_BATCH_ID)));

					audioInfos.add(audioInfo);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return audioInfos;
	}

	public ArrayList<ImageInfo> getImgsByBatchId(String batchId){
		ArrayList<ImageInfo> imageInfos = new ArrayList<ImageInfo>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			// Same query as the audio reader but with type "2" bound, so audio rows from the same
			// batch are left out.
			Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_BATCH_ID
					+ " = ?" +" and " + COLUMN_NAME_TYPE + " = ?", new String[] { batchId,"2" }, null, null, null);
			if (cursor.moveToFirst()) {
				do {
					ImageInfo imageInfo = new ImageInfo();
					imageInfo.setId(cursor.getString(cursor
							.getColumnIndex(COLUMN_NAME_DELETE_ID)));
					imageInfo.setBatchId(cursor.getString(cursor
							.getColumnIndex(COLUMN_NAME_BATCH_ID)));

					imageInfos.add(imageInfo);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return imageInfos;
	}


}
