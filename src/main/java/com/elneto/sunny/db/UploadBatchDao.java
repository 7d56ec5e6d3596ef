/*
 * Stores and reads upload batches in the "upload_batch" SQLite table, turning UploadBatch objects
 * into rows and rows back into UploadBatch objects. Every method follows one pattern: take the
 * shared database from DatabaseManager, act only if it reports open, then call closeDatabase, so
 * each open is matched by exactly one close. The constructor must run first, because it hands the
 * helper to DatabaseManager before any method calls getInstance. Rows are found by batch id for
 * updates and deletes, and by user, upload state and visibility for the two list queries.
 */
package com.elneto.sunny.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.elneto.sunny.bean.UploadBatch;

import java.util.ArrayList;

/**
 * 上传批次表的增删改查类
 */
public class UploadBatchDao {
	
    /**
     * Each column is looked up by these exact strings, both when building SQL and in
     * getColumnIndex, so a renamed column must change here and in the table itself.
     */
    public static final String TABLE_NAME = "upload_batch";
    public static final String COLUMN_NAME_ID = "batch_id";
    public static final String COLUMN_NAME_TYPE = "upload_type";
    public static final String COLUMN_NAME_ENTITY_ID = "entity_id";
    public static final String COLUMN_NAME_TIME = "time";
    public static final String COLUMN_NAME_STATE = "upload_state";
    public static final String COLUMN_NAME_CLASS_ID = "class_id";
    public static final String COLUMN_NAME_USER = "user";
    public static final String COLUMN_NAME_TASK_ID = "task_id";
    public static final String COLUMN_NAME_POST_STATE = "post_state";
    public static final String COLUMN_NAME_POST_TYPE = "postType";
    public static final String COLUMN_NAME_DETAIL_CONTENT = "content";
    public static final String COLUMN_NAME_DETAIL_TITLE = "title";
    public static final String COLUMN_NAME_DETAIL_REPLYTYPE = "replyType";
    public static final String COLUMN_NAME_DETAIL_ALARMTIME = "alarmTime";
    public static final String COLUMN_NAME_NOTICE_TYPE = "notice_type";
    public static final String COLUMN_NAME_ISOPEN = "is_open";
    public static final String COLUMN_NAME_CHILDRENIDS = "children_ids";
    public static final String COLUMN_NAME_HEIGHT = "height";
    public static final String COLUMN_NAME_WEIGHT = "weight";
    public static final String COLUMN_NAME_POSITION = "position";
    public static final String COLUMN_NAME_ISVIDEO = "is_video";
    public static final String COLUMN_NAME_PUBLIC_TIME = "public_time";
    public static final String COLUMN_NAME_IS_SHOW = "is_show";
    
    /**
     * Kept only so it can be handed to DatabaseManager; the methods reach the database through
     * DatabaseManager, not through this field.
     */
    private SunnyDbOpenHelper dbHelper;

	/**
	 * Registers the shared helper with DatabaseManager, which the later getInstance calls depend
	 * on.
	 */
	public UploadBatchDao(Context context) {
		dbHelper = SunnyDbOpenHelper.getInstance(context);
		DatabaseManager.initializeInstance(dbHelper);
	}

	/** 
	 * 创建一条批次
	 * @param batch 批次
	 */
	public synchronized void addBatch(UploadBatch batch) {
		 // The database is released at the end even if it was not open, which keeps opens and
		 // closes paired.
		 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 ContentValues values = new ContentValues();
		 if (db.isOpen()) {
				values.put(COLUMN_NAME_ID, batch.getId());
				values.put(COLUMN_NAME_TYPE, batch.getType());
				values.put(COLUMN_NAME_ENTITY_ID, batch.getEntityId());
				values.put(COLUMN_NAME_TIME, batch.getTime());
				values.put(COLUMN_NAME_CLASS_ID, batch.getClassId());
				// A new batch always starts with upload state 0, whatever state the passed batch
				// carries.
				values.put(COLUMN_NAME_STATE, 0);
				values.put(COLUMN_NAME_USER, batch.getUser());
				values.put(COLUMN_NAME_TASK_ID, batch.getTaskId());
				values.put(COLUMN_NAME_POST_STATE, batch.getPostState());
				values.put(COLUMN_NAME_POST_TYPE, batch.getPostType());
				values.put(COLUMN_NAME_DETAIL_TITLE, batch.getTitle());
				values.put(COLUMN_NAME_DETAIL_CONTENT, batch.getContent());
				values.put(COLUMN_NAME_DETAIL_REPLYTYPE, batch.getReplyType());
				values.put(COLUMN_NAME_DETAIL_ALARMTIME, batch.getAlarmTime());
				values.put(COLUMN_NAME_NOTICE_TYPE, batch.getNoticeType());
				values.put(COLUMN_NAME_IS_SHOW, batch.getIsShow());
				values.put(COLUMN_NAME_CHILDRENIDS, batch.getChildrenIds());
				values.put(COLUMN_NAME_HEIGHT, batch.getHeight());
				values.put(COLUMN_NAME_WEIGHT, batch.getWeight());
				values.put(COLUMN_NAME_POSITION, batch.getPosition());
				values.put(COLUMN_NAME_ISVIDEO, batch.getIsVideo());
				values.put(COLUMN_NAME_PUBLIC_TIME, batch.getPublicTime());
				values.put(COLUMN_NAME_ISOPEN, batch.getIsOpen());
				// Logs every insert at error level with the batch id and type.
				Log.e("addBatch", batch.getId() + " " + batch.getType());
				// SQLiteDatabase.insert returns -1 rather than throwing when the row is rejected,
				// and that result is not checked, so a failed insert is silent.
				db.insert(TABLE_NAME, null, values);
				values.clear();
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	

	/**
	 * 删除批次id对应的批次
	 * @param batchId 批次id
	 */
	public void deleteBatch(String batchId) {
		 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 if (db.isOpen()) {
			 // The id is passed as a bound argument, so quotes or other special characters in it
			 // are not read as SQL.
			 db.execSQL("DELETE FROM " + TABLE_NAME + " WHERE " + COLUMN_NAME_ID
					 + " = ?", new String[]{batchId});
		 }
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * 查询该用户上传状态为3且显示的批次
	 * @param user 用户
	 */
	public synchronized ArrayList<UploadBatch> getFinishedBatchs(String user) {
		 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 ArrayList<UploadBatch> upLoadBatchs = new ArrayList<>();
		 if (db.isOpen()) {
			// Only rows matching all three conditions are returned: the finished-state constant,
			// the given user, and is_show equal to 1. Numbers are bound as strings, e.g. user "u1"
			// gives the arguments { finish state, "u1", "1" }.
			Cursor c = db.query(TABLE_NAME, null, COLUMN_NAME_STATE 
					+ " = ? and " + COLUMN_NAME_USER + " = ? and " + 
					COLUMN_NAME_IS_SHOW + " = ?",
					new String[] { UploadBatch.UPLOAD_STATE_FINISH + "", user , 1 + "" }, null, null, null);
			// An empty cursor skips the loop, so a user with no finished batches gets an empty
			// list, not null.
			if (c.moveToFirst()) {
				do {
					// Only id, entity id, type, time, state, class id, user, post type and the
					// video flag are copied. Title, content and the other fields keep whatever a
					// new UploadBatch holds.
					UploadBatch batch = new UploadBatch();
					//获取批次id
					String id = c.getString(c.getColumnIndex(COLUMN_NAME_ID)); 
					batch.setId(id);
					String entityId = c.getString(c.getColumnIndex(COLUMN_NAME_ENTITY_ID));
					batch.setEntityId(entityId);
					int type = c.getInt(c.getColumnIndex(COLUMN_NAME_TYPE));
					batch.setType(type);
					String time = c.getString(c.getColumnIndex(COLUMN_NAME_TIME));
					batch.setTime(time);
					int state = c.getInt(c.getColumnIndex(COLUMN_NAME_STATE));
					batch.setUpLoadState(state);
					String classId = c.getString(c.getColumnIndex(COLUMN_NAME_CLASS_ID));
					batch.setClassId(classId);
					String userc = c.getString(c.getColumnIndex(COLUMN_NAME_USER));
					batch.setUser(userc);
					int postType = c.getInt(c.getColumnIndex(COLUMN_NAME_POST_TYPE));
					batch.setPostType(postType);
					String video = c.getString(c.getColumnIndex(COLUMN_NAME_ISVIDEO));
					batch.setIsVideo(video);
					upLoadBatchs.add(batch);
				} while (c.moveToNext());
			}
			c.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return upLoadBatchs;
	}
	
	/**
	 * 查询该用户上传状态为0、1或2且显示的批次
	 * @param user 用户
	 */
	public synchronized ArrayList<UploadBatch> getUpLoadBatchs(String user) {
		 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 ArrayList<UploadBatch> upLoadBatchs = new ArrayList<>();
		 if (db.isOpen()) {
			// The parentheses matter because AND binds tighter than OR in SQL. Without them, a row
			// in the wait or uploading state would match for any user and any is_show value.
			Cursor c = db.query(TABLE_NAME, null, "(" + COLUMN_NAME_STATE 
					+ " = ? or " + COLUMN_NAME_STATE + " = ? or " 
					+ COLUMN_NAME_STATE + " = ?) and " + COLUMN_NAME_USER  
					+ " = ? and " + COLUMN_NAME_IS_SHOW + " = ?",
					new String[] { UploadBatch.UPLOAD_STATE_WAIT + "", UploadBatch.UPLOAD_STATE_UPLOADING + "", UploadBatch.UPLOAD_STATE_PAUSE + "", user, 1 + "" }, null, null, null);
			if (c.moveToFirst()) {
				do {
					// Every stored column except is_show is copied here, so these batches carry
					// enough to resume or re-send the post.
					UploadBatch batch = new UploadBatch();
					String id = c.getString(c.getColumnIndex(COLUMN_NAME_ID)); 
					batch.setId(id);
					String entityId = c.getString(c.getColumnIndex(COLUMN_NAME_ENTITY_ID));
					batch.setEntityId(entityId);
					int type = c.getInt(c.getColumnIndex(COLUMN_NAME_TYPE));
					batch.setType(type);
					String time = c.getString(c.getColumnIndex(COLUMN_NAME_TIME));
					batch.setTime(time);
					int state = c.getInt(c.getColumnIndex(COLUMN_NAME_STATE));
					batch.setUpLoadState(state);
					String classId = c.getString(c.getColumnIndex(COLUMN_NAME_CLASS_ID));
					batch.setClassId(classId);
					String userc = c.getString(c.getColumnIndex(COLUMN_NAME_USER));
					batch.setUser(userc);
					String title = c.getString(c.getColumnIndex(COLUMN_NAME_DETAIL_TITLE));
					batch.setTitle(title);
					String content = c.getString(c.getColumnIndex(COLUMN_NAME_DETAIL_CONTENT));
					batch.setContent(content);
					int replyType = c.getInt(c.getColumnIndex(COLUMN_NAME_DETAIL_REPLYTYPE));
					batch.setReplyType(replyType);
					String alarmTime = c.getString(c.getColumnIndex(COLUMN_NAME_DETAIL_ALARMTIME));
					batch.setAlarmTime(alarmTime);
					int postType = c.getInt(c.getColumnIndex(COLUMN_NAME_POST_TYPE));
					batch.setPostType(postType);
					String taskId = c.getString(c.getColumnIndex(COLUMN_NAME_TASK_ID));
					batch.setTaskId(taskId);
					int postState = c.getInt(c.getColumnIndex(COLUMN_NAME_POST_STATE));
					batch.setPostState(postState);
					int noticeType = c.getInt(c.getColumnIndex(COLUMN_NAME_NOTICE_TYPE));
					batch.setNoticeType(noticeType);
					String childrenIds = c.getString(c.getColumnIndex(COLUMN_NAME_CHILDRENIDS));
					batch.setChildrenIds(childrenIds);
					String height = c.getString(c.getColumnIndex(COLUMN_NAME_HEIGHT));
					batch.setHeight(height);
					String weight = c.getString(c.getColumnIndex(COLUMN_NAME_WEIGHT));
					batch.setWeight(weight);
					String position = c.getString(c.getColumnIndex(COLUMN_NAME_POSITION));
					batch.setPosition(position);
					String video = c.getString(c.getColumnIndex(COLUMN_NAME_ISVIDEO));
					batch.setIsVideo(video);
					String publicTime = c.getString(c.getColumnIndex(COLUMN_NAME_PUBLIC_TIME));
					batch.setPublicTime(publicTime);
					String isOpen = c.getString(c.getColumnIndex(COLUMN_NAME_ISOPEN));
					batch.setIsOpen(isOpen);
					upLoadBatchs.add(batch);
				} while (c.moveToNext());
			}
			// The cursor is closed before closeDatabase so that nothing reads a released database.
			c.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return upLoadBatchs;
	}
	
	/**
	 * 更新原有的批次id为新的id，并设置实体id
	 * @param oldId 原批次id
	 * @param newId 新批次id
	 * @param entityId 实体id
	 */
	public synchronized void changeBatchId(String oldId, String newId, String entityId) {
		 // Replaces the batch id and sets the entity id on the row that had oldId.
		 // UploadImageDao.changeBatchId applies the same rename to image rows, so both must be
		 // called to keep images found by the new id.
		 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 if (db.isOpen()) {
			 ContentValues values = new ContentValues();
			 values.put(COLUMN_NAME_ID, newId);
			 values.put(COLUMN_NAME_ENTITY_ID, entityId);
			 // If no row has oldId, the update affects zero rows and nothing is reported.
			 db.update(TABLE_NAME, values, COLUMN_NAME_ID + " = ?", new String[]{oldId});
		 }
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * 修改批次的状态
	 * @param id 批次id
	 * @param upLoadState 批次状态
	 */
	public synchronized void changeBatchState(String id, int upLoadState) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			// Only the upload state column is written, and the row is matched by batch id.
			values.put(COLUMN_NAME_STATE, upLoadState);
		    db.update(TABLE_NAME, values, COLUMN_NAME_ID + " = ?", new String[]{id});
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * Sets only the post_state column of the batch with this id, and does nothing if no such batch
	 * exists.
	 */
	public synchronized void changePostState(String id, int postState) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			ContentValues values = new ContentValues();
			values.put(COLUMN_NAME_POST_STATE, postState);
		    db.update(TABLE_NAME, values, COLUMN_NAME_ID + " = ?", new String[]{id});
		}
		DatabaseManager.getInstance().closeDatabase();
	}
}
