/*
 * Stores audio files queued for upload, one row per audio with its batch, entity, type, size,
 * length and file, and reads them back per batch. Like DeleteDao, it registers the shared helper
 * with DatabaseManager in its constructor and pairs openDatabase with closeDatabase in each
 * method. changeBatchId moves rows saved under a temporary batch id to a new batch id and entity
 * id.
 */
package com.elneto.sunny.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.sunny.bean.AudioInfo;

import java.util.ArrayList;
import java.util.List;

public class UploadAudioDao {
	
	public static final String TABLE_NAME = "upload_audio";
	
	public static final String COLUMN_NAME_ID = "audio_id";
	public static final String COLUMN_NAME_TYPE = "upload_type";
	public static final String COLUMN_NAME_ENTITY_ID = "entity_id";
	public static final String COLUMN_NAME_BATCH_ID = "batch_id";
	public static final String COLUMN_NAME_SIZE = "size";
	public static final String COLUMN_NAME_LENGTH = "length";
	public static final String COLUMN_NAME_FILE = "file";
	
	private SunnyDbOpenHelper dbHelper;
	
	public UploadAudioDao(Context context){
		dbHelper = SunnyDbOpenHelper.getInstance(context);
		// Must run before the other methods, because they get the database only through
		// DatabaseManager.
		DatabaseManager.initializeInstance(dbHelper);
	}
	
	public void addAudios (List<AudioInfo> audioInfos){
		
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		// Reused for every row and cleared after each insert, so no value carries over from the
		// previous audio.
		ContentValues values = new ContentValues();
		if (db.isOpen()) {
			for (int i = 0;i < audioInfos.size(); i++) {
				AudioInfo audioInfo = audioInfos.get(i);
				values.put(COLUMN_NAME_ID, audioInfo.getId());
				values.put(COLUMN_NAME_BATCH_ID, audioInfo.getBatchId());
				values.put(COLUMN_NAME_TYPE, audioInfo.getUploadType());
				values.put(COLUMN_NAME_ENTITY_ID, audioInfo.getEntityId());
				values.put(COLUMN_NAME_SIZE, audioInfo.getM_size());
				values.put(COLUMN_NAME_LENGTH, audioInfo.getLength());
				values.put(COLUMN_NAME_FILE, audioInfo.getFile());
				// Rows are inserted without a key, so saving the same audio twice gives two rows.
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
			Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_BATCH_ID
					+ " = ?", new String[] { batchId }, null, null, null);
			// When there are no rows moveToFirst returns false, so the method returns an empty
			// list rather than null.
			if (cursor.moveToFirst()) {
				do {
					AudioInfo audioInfo = new AudioInfo();
					audioInfo.setId(cursor.getString(cursor
							.getColumnIndex(COLUMN_NAME_ID)));
					audioInfo.setBatchId(cursor.getString(cursor
							.getColumnIndex(COLUMN_NAME_BATCH_ID)));
					// Type, size and length are read with getInt, matching the INTEGER columns
					// they were written to.
					audioInfo.setUploadType(cursor.getInt(cursor
							.getColumnIndex(COLUMN_NAME_TYPE)));
					audioInfo.setEntityId(cursor.getString(cursor
							.getColumnIndex(COLUMN_NAME_ENTITY_ID)));
					audioInfo.setM_size(cursor.getInt(cursor
							.getColumnIndex(COLUMN_NAME_SIZE)));
					audioInfo.setLength(cursor.getInt(cursor
							.getColumnIndex(COLUMN_NAME_LENGTH)));
					audioInfo.setFile(cursor.getString(cursor
							.getColumnIndex(COLUMN_NAME_FILE)));
					audioInfos.add(audioInfo);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return audioInfos;
	}
	
	/**
	 * Every row with the temporary batch id gets both new values in a single update, and an
	 * unknown temporary id changes nothing; for example, three audios saved under one temporary id
	 * all move to newBatchId together.
	 */
	public void changeBatchId(String temporaryId, String newBatchId, String entityId) {
		
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME_BATCH_ID, newBatchId);
			values.put(COLUMN_NAME_ENTITY_ID, entityId);
			db.update(TABLE_NAME, values, COLUMN_NAME_BATCH_ID + " = ?",
					new String[] { temporaryId });
		}
		DatabaseManager.getInstance().closeDatabase();
	}
}
