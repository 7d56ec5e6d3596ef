/*
 * Stores the images of upload batches in the "upload_image" SQLite table, one row per image tied
 * to a batch through batch_id. Images are added in bulk. They are listed by batch or by upload
 * state, their state and compressed path are changed by local path plus batch id, and they are
 * moved to a new batch id together with the batch row. getImgByMd5 looks up earlier rows with the
 * same original md5 and copies their compression results into new images, so an image already
 * compressed for the same upload type is not compressed again. Each method opens the shared
 * database through DatabaseManager and closes it once at the end.
 */
package com.elneto.sunny.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.sunny.bean.ImageInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * 上传图片表的增删改查类
 */
public class UploadImageDao {
    /**
     * These strings are used as written in SQL and in getColumnIndex, so they must match the
     * table's real column names.
     */
    public static final String TABLE_NAME = "upload_image";
    public static final String COLUMN_NAME_ID = "image_id";
    public static final String COLUMN_NAME_BATCH_ID = "batch_id";
    public static final String COLUMN_NAME_LOCALPATH = "local_path";
    public static final String COLUMN_NAME_TYPE = "upload_type";
    public static final String COLUMN_NAME_ENTITY_ID = "entity_id";
    public static final String COLUMN_NAME_STATE = "upload_state";
    public static final String COLUMN_NAME_TIME = "time";
    public static final String COLUMN_NAME_NUMBER = "uoload_number";
    public static final String COLUMN_NAME_URL = "url";
    public static final String COLUMN_NAME_NAME = "name";
    public static final String COLUMN_NAME_ORIGINAL_MD5 = "original_md5";
    public static final String COLUMN_NAME_COMPRESSED_MD5 = "compressed_md5";
    public static final String COLUMN_NAME_SIZE = "size";
    public static final String COLUMN_NAME_COMPRESSED = "compressed";
    public static final String COLUMN_NAME_WIDTH = "width";
    public static final String COLUMN_NAME_HEIGHT = "height";
    public static final String COLUMN_NAME_COMPRESSED_PATH = "compressed_path";
 
    
    /**
     * Only handed to DatabaseManager; database access goes through DatabaseManager.
     */
    private SunnyDbOpenHelper dbHelper;

	/**
	 * Must be constructed before any method runs, since it registers the helper that
	 * DatabaseManager.getInstance returns.
	 */
	public UploadImageDao(Context context) {
		dbHelper = SunnyDbOpenHelper.getInstance(context);
		DatabaseManager.initializeInstance(dbHelper);
	}	

	/** 
	 * 将这些照片的信息添进数据库
	 * @param images 待上传文件
	 */
	public void addImages(List<ImageInfo> images) {
		 // One open and one close cover the whole list, and each image becomes its own insert. An
		 // empty list inserts nothing.
		 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 ContentValues values = new ContentValues();
		 if (db.isOpen()) {
			for (int i = 0; i < images.size(); i++) {
				ImageInfo image = images.get(i);
				values.put(COLUMN_NAME_ID, image.getId());                //图片id
				values.put(COLUMN_NAME_BATCH_ID, image.getBatchId());
				values.put(COLUMN_NAME_URL, image.getUrl()); 
				values.put(COLUMN_NAME_LOCALPATH, image.getLocalPath());
				values.put(COLUMN_NAME_TYPE, image.getUploadType()); 
				values.put(COLUMN_NAME_ENTITY_ID, image.getEntityId());
				values.put(COLUMN_NAME_STATE, image.getUpLoadState());
				values.put(COLUMN_NAME_TIME, image.getTime());
				// The upload count column always starts at 0 for a new row.
				values.put(COLUMN_NAME_NUMBER, 0);
				values.put(COLUMN_NAME_NAME, image.getName());
				values.put(COLUMN_NAME_ORIGINAL_MD5, image.getOriginalMd5());
				values.put(COLUMN_NAME_COMPRESSED_MD5, image.getCompressedMd5());
				values.put(COLUMN_NAME_SIZE, image.getSize());
				// The boolean is stored as 1 or 0; the readers treat only 1 as compressed.
				values.put(COLUMN_NAME_COMPRESSED, image.isCompressed() ? 1 : 0);
				values.put(COLUMN_NAME_WIDTH, image.getWidth());
				values.put(COLUMN_NAME_HEIGHT, image.getHeight());
				values.put(COLUMN_NAME_COMPRESSED_PATH, image.getCompressPath());
				db.insert(TABLE_NAME, null, values);
				// Clearing the shared ContentValues after each insert keeps one image's values
				// from carrying into the next row.
				values.clear();
			}
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	/**
	 * 删除指定批次中的指定图片
	 * @param imageId 图片id
	 * @param batchId 批次id
	 */
	public void deleteImageById(String imageId, String batchId) {
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 if (db.isOpen()) {
			 // Both the image id and the batch id must match, so an image id that appears in
			 // several batches is removed only from the given one.
			 db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ? and " + COLUMN_NAME_BATCH_ID + " = ?", 
					 new String[]{imageId, batchId});
		 }
		 DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * 根据批次id删除该批次对应的图片信息
	 * @param batchId 批次id
	 */
	public void deleteByTemporaryId(String batchId) {
		 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 if (db.isOpen()) {
			 // Removes every image row of the batch; a batch with no images removes nothing.
			 db.delete(TABLE_NAME, COLUMN_NAME_BATCH_ID + " = ?", 
					 new String[]{batchId});
		 }
		 DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * 根据批次id查询该批次的所有图片
	 * @param batchId 批次id
	 */
	public synchronized ArrayList<ImageInfo> getImagesByBatchId(String 
			batchId) {
		ArrayList<ImageInfo> images = new ArrayList<>();
		 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 if (db.isOpen()) {
			    // Every column is selected, and each row is copied field by field into a new
			    // ImageInfo; a batch with no images gives an empty list.
			    Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_BATCH_ID + " = ?",
				        new String[] {batchId}, null, null,  null);
				if (cursor.moveToFirst()) {
					do {
						ImageInfo image = new ImageInfo();
						String id = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID));                //图片id
						image.setId(id);
						String batchIds = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BATCH_ID));
						image.setBatchId(batchIds);
						String localpath = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LOCALPATH));
						image.setLocalPath(localpath);
						int type = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TYPE));
						image.setUploadType(type);
						String entityId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ENTITY_ID));
						image.setEntityId(entityId);
						int state = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_STATE));
						image.setUpLoadState(state);
						String time = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TIME));
						image.setTime(time);
						String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME));
						image.setName(name);
						String originalMd5 = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ORIGINAL_MD5));
						image.setOriginalMd5(originalMd5);
						String compressMd5 = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED_MD5));
						image.setCompressedMd5(compressMd5);
						int size = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SIZE));
						image.setSize(size);
						int isCompressed = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED));
						// Any stored value other than 1, including 0, is read as not compressed.
						image.setCompressed(isCompressed == 1 ? true : false);
						int width = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_WIDTH));
						image.setWidth(width);
						int height = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEIGHT));
						image.setHeight(height);
						String compressedPath = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED_PATH));
						image.setCompressPath(compressedPath);
						images.add(image);
					} while (cursor.moveToNext());
				}
				cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return images;
	}
	
	/**
	 * 查询上传状态为0或2的图片
	 */
	public synchronized ArrayList<ImageInfo> getImages() {
		ArrayList<ImageInfo> images = new ArrayList<>();
		SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		if (db.isOpen()) {
			// State 0 rows are queried first and state 2 rows second, and both go into the same
			// list. With rows in states 0, 2, 0, the result holds the two state-0 images and then
			// the state-2 one; all other states are left out.
			Cursor cursor = db.query(TABLE_NAME, null, COLUMN_NAME_STATE + " = ?",
					new String[] {String.valueOf(0) }, null, null,  null);
			if (cursor.moveToFirst()) {
				do {
					ImageInfo image = new ImageInfo();
					String id = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID));                //图片id
					image.setId(id);
					String batchIds = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BATCH_ID));
					image.setBatchId(batchIds);
					String localpath = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LOCALPATH));
					image.setLocalPath(localpath);
					int type = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TYPE));
					image.setUploadType(type);
					String entityId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ENTITY_ID));
					image.setEntityId(entityId);
					int state = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_STATE));
					image.setUpLoadState(state);
					String time = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TIME));
					image.setTime(time);
					String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME));
					image.setName(name);
					String originalMd5 = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ORIGINAL_MD5));
					image.setOriginalMd5(originalMd5);
					String compressMd5 = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED_MD5));
					image.setCompressedMd5(compressMd5);
					int size = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SIZE));
					image.setSize(size);
					int isCompressed = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED));
					image.setCompressed(isCompressed == 1 ? true : false);
					int width = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_WIDTH));
					image.setWidth(width);
					int height = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEIGHT));
					image.setHeight(height);
					String compressedPath = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED_PATH));
					image.setCompressPath(compressedPath);
					images.add(image);
				} while (cursor.moveToNext());
			}
			cursor.close();
			// The first cursor is already closed, so the variable can be reused for the state-2
			// query.
			cursor = db.query(TABLE_NAME, null, COLUMN_NAME_STATE + " = ?",
					new String[] {String.valueOf(2) }, null, null,  null);
			if (cursor.moveToFirst()) {
				do {
					ImageInfo image = new ImageInfo();
					String id = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID));                //图片id
					image.setId(id);
					String batchIds = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_BATCH_ID));
					image.setBatchId(batchIds);
					String localpath = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_LOCALPATH));
					image.setLocalPath(localpath);
					int type = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TYPE));
					image.setUploadType(type);
					String entityId = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ENTITY_ID));
					image.setEntityId(entityId);
					int state = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_STATE));
					image.setUpLoadState(state);
					String time = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_TIME));
					image.setTime(time);
					String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME));
					image.setName(name);
					String originalMd5 = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ORIGINAL_MD5));
					image.setOriginalMd5(originalMd5);
					String compressMd5 = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED_MD5));
					image.setCompressedMd5(compressMd5);
					int size = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SIZE));
					image.setSize(size);
					int isCompressed = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED));
					image.setCompressed(isCompressed == 1 ? true : false);
					int width = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_WIDTH));
					image.setWidth(width);
					int height = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEIGHT));
					image.setHeight(height);
					String compressedPath = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED_PATH));
					image.setCompressPath(compressedPath);
					images.add(image);
				} while (cursor.moveToNext());
			}
			cursor.close();
		}
		DatabaseManager.getInstance().closeDatabase();
		return images;
	}
	
	/**
	 * 更新原有的批次id为新的id，并设置实体id
	 * @param oldId 原批次id
	 * @param newId 新批次id
	 * @param entityId 实体id
	 */
	public synchronized void changeBatchId(String oldId, String newId, String entityId) {
		 // Moves every image of oldId to newId and gives all of them the new entity id. This pairs
		 // with UploadBatchDao.changeBatchId so that getImagesByBatchId still finds them under the
		 // new id.
		 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 if (db.isOpen()) {
			 ContentValues values = new ContentValues();
			 values.put(COLUMN_NAME_BATCH_ID, newId);
			 values.put(COLUMN_NAME_ENTITY_ID, entityId);
			 db.update(TABLE_NAME, values, COLUMN_NAME_BATCH_ID + " = ?", new String[]{oldId});
		 }
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * 改变文件上传状态
	 * @param path 文件路径
	 * @param temporaryId 批次id
	 * @param upLoadState 上传状态
	 */
	public synchronized void changeUpLoadState(String path, String temporaryId, int upLoadState) {
		 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 if (db.isOpen()) {
			 ContentValues values = new ContentValues();
			 values.put(COLUMN_NAME_STATE, upLoadState);
			 // Rows are matched by local path and batch id, not by image id, so every row in the
			 // batch with that path gets the new state.
			 db.update(TABLE_NAME, values, COLUMN_NAME_LOCALPATH + " = ? and " 
					 + COLUMN_NAME_BATCH_ID + " = ?", new String[]{path, temporaryId});
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * 改变文件压缩路径
	 * @param path 文件路径
	 * @param temporaryId 批次id
	 * @param compressPath 压缩路径
	 */
	public void changeCompressPath(String path, String temporaryId, String compressPath) {
		 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 if (db.isOpen()) {
			 ContentValues values = new ContentValues();
			 values.put(COLUMN_NAME_COMPRESSED_PATH, compressPath);
			 // Uses the same path plus batch id match as changeUpLoadState and writes only the
			 // compressed path.
			 db.update(TABLE_NAME, values, COLUMN_NAME_LOCALPATH + " = ? and " 
					 + COLUMN_NAME_BATCH_ID + " = ?", new String[]{path, temporaryId});
		}
		DatabaseManager.getInstance().closeDatabase();
	}
	
	/**
	 * 匹配md5：原图md5相同且已压缩、上传类型相同的记录，复用其压缩信息
	 * @param imgs 待匹配的图片
	 * @param type 上传类型
	 */
	public synchronized ArrayList<ImageInfo> getImgByMd5(ArrayList<ImageInfo> imgs, int type) {
		 // Each image runs its own query, and the passed list is changed in place and returned.
		 // Images with no usable match come back unchanged.
		 SQLiteDatabase db = DatabaseManager.getInstance().openDatabase();
		 if (db.isOpen()) {
			for (int i = 0; i < imgs.size(); i++) {
				ImageInfo img = imgs.get(i);
				String originalMd5 = img.getOriginalMd5();
				// Only the first row with this original md5 is checked. If that row fails the
				// compressed or type test, later rows with the same md5 are not tried.
				Cursor cursor = db.rawQuery("select * from " + TABLE_NAME + " where " + COLUMN_NAME_ORIGINAL_MD5 + " = ?",
				new String[] { originalMd5 });
				if (cursor.moveToFirst()) {
					int ifCompressed = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED));
					int uploadType = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_TYPE));
					// Both tests must pass. For example, a row with compressed 1 and upload type 2
					// is reused only when type is 2.
					if (ifCompressed == 1 && uploadType == type) {
						String id = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_ID));             
						img.setId(id);
						// The stored name is copied into the image name.
						String name = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_NAME));             
						img.setName(name);
						// On a match, the id, name, compressed file, compressed md5, size, width and
						// height are taken over from the earlier row. The local path and batch id
						// of the passed image are kept.
						img.setCompressed(true);
						img.setCompressPath(cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED_PATH)));
						String md5 = cursor.getString(cursor.getColumnIndex(COLUMN_NAME_COMPRESSED_MD5));             
						img.setCompressedMd5(md5);
						int size = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_SIZE));             
						img.setSize(size);
						int width = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_WIDTH));             
						img.setWidth(width);
						int height = cursor.getInt(cursor.getColumnIndex(COLUMN_NAME_HEIGHT));             
						img.setHeight(height);
					} 
				} 
				// Closed on every pass, whether or not the row matched, so no cursor is left open
				// across the loop.
				cursor.close();
			} 
		} 
		DatabaseManager.getInstance().closeDatabase();
		// This is the same list object that was passed in, now carrying any reused compression
		// data.
		return imgs;
	}
}
