/*
 * Owns the SQLite file shared by the DAOs. It builds CREATE TABLE statements from the column
 * constants those DAOs publish, runs all of them when the file is first created, and drops and
 * rebuilds tables when the stored schema version is older than DATABASE_VERSION. One instance is
 * kept in a static field and handed out by getInstance, so every DAO uses the same helper. closeDB
 * closes that helper's database and clears the field, so the next getInstance call builds a new
 * helper.
 */
package com.elneto.sunny.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class SunnyDbOpenHelper extends SQLiteOpenHelper {

	/**
	 * When this number is higher than the version stored in an existing file, the framework calls
	 * onUpgrade the next time the database is opened.
	 */
	private static final int DATABASE_VERSION = 4;

	// baby_sys_user表存储了登录过的所有用户信息，用户切换或者退出之后，被登录过的用户的基本信息会继续保存在表中
	// 对应 SystemUserDao
	private static final String SYS_USER_TABLE_CREATE = "CREATE TABLE "
			+ SystemUserDao.TABLE_NAME + " ("

			+ SystemUserDao.COLUMN_NAME_ID
			+ " TEXT ,"

			+ SystemUserDao.COLUMN_NAME_USER_NAME + " TEXT, "
			+ SystemUserDao.COLUMN_NAME_PHONE + " TEXT, "
			+ SystemUserDao.COLUMN_NAME_USER_PORTRAIT_URL + " TEXT, "
			+ SystemUserDao.COLUMN_NAME_USER_PORTRAIT_THUMB + " TEXT, "

			+ SystemUserDao.COLUMN_NAME_USER_ACTIVE + " TEXT, "

			+ SystemUserDao.COLUMN_NAME_USER_TYPE + " TEXT, "
			+ SystemUserDao.COLUMN_NAME_CURRENT_CHILD_ID + " TEXT, "

			+ SystemUserDao.COLUMN_NAME_SESSION_ID + " TEXT" + ") ";

	/**
	 * Column names come from the DAO constants, so renaming a constant there changes this schema
	 * too; existing files keep their old columns until an upgrade rebuilds the tables.
	 */
	private static final String SYS_USER_CHILDREN_TABLE_CREATE = "CREATE TABLE "
			+ SystemUserChildrenDao.TABLE_NAME
			+ " (" // 用户拥有的孩子信息
			+ SystemUserChildrenDao.COLUMN_NAME_ID
			+ " TEXT , "
			+ SystemUserChildrenDao.COLUMN_NAME_NAME
			+ " TEXT , "
			+ SystemUserChildrenDao.COLUMN_NAME_PARENT_ID + " TEXT , "
			+ SystemUserChildrenDao.COLUMN_NAME_PORTRAIT_URL + " TEXT, "
			+ SystemUserChildrenDao.COLUMN_NAME_PORTRAIT_THUMB + " TEXT, "
			+ SystemUserChildrenDao.COLUMN_NAME_BIRTHDAY + " TEXT, "
			+ SystemUserChildrenDao.COLUMN_NAME_STATUS + " TEXT, "
			+ SystemUserChildrenDao.COLUMN_NAME_BG_URL + " TEXT, "
			+ SystemUserChildrenDao.COLUMN_NAME_IS_CREATOR + " TEXT, "
			+ SystemUserChildrenDao.COLUMN_NAME_GENDER + " TEXT" + ");";

	/**
	 * The upload_image, upload_batch and upload_video tables are written as literals, so their
	 * column names must be kept in step by hand with the code that reads them.
	 */
	private final static String UPLOAD_IMAGE_TABLIE_CREATE = "CREATE TABLE upload_image(image_id TEXT , batch_id TEXT , url TEXT , local_path TEXT , compressed_path TEXT , upload_type INTEGER , entity_id TEXT , upload_state INTEGER , time TEXT , uoload_number INTEGER , name TEXT ,original_md5 TEXT , compressed_md5 TEXT , compressed INTEGER , size INTEGER , height INTEGER , width INTEGER);";
	private final static String UPLOAD_BATCH_TABLE_CREATE = "CREATE TABLE upload_batch(batch_id TEXT , upload_type INTEGER , entity_id TEXT , upload_state INTEGER , class_id TEXT , user TEXT , title TEXT , postType INTEGER , content TEXT , alarmTime TEXT , replyType INTEGER , task_id TEXT , children_ids TEXT , height TEXT , weight TEXT , position TEXT , is_video TEXT , public_time TEXT , is_open TEXT , post_state INTEGER , notice_type INTEGER , is_show INTEGER , time TEXT);";

	private final static String UPLOAD_AUDIO_TABLE_CREATE = "CREATE TABLE "
			+ UploadAudioDao.TABLE_NAME
			+ "("
			+ UploadAudioDao.COLUMN_NAME_ID
			+ " TEXT , "
			+ UploadAudioDao.COLUMN_NAME_TYPE + " INTEGER , "
			+ UploadAudioDao.COLUMN_NAME_ENTITY_ID + " TEXT , "
			+ UploadAudioDao.COLUMN_NAME_BATCH_ID + " TEXT , "
			+ UploadAudioDao.COLUMN_NAME_SIZE + " INTEGER , "
			+ UploadAudioDao.COLUMN_NAME_LENGTH + " INTEGER , "
			+ UploadAudioDao.COLUMN_NAME_FILE + " TEXT);";

	/**
	 * No column is declared as a key, so the same batch id, id and type can appear in several
	 * rows.
	 */
	private final static String UPLOAD_DELETE_TABLE_CREATE = "CREATE TABLE "
			+ DeleteDao.TABLE_NAME
			+ "("
			+ DeleteDao.COLUMN_NAME_BATCH_ID
			+ " TEXT , "
			+ DeleteDao.COLUMN_NAME_DELETE_ID
			+ " TEXT , "
			+ DeleteDao.COLUMN_NAME_TYPE
			+ " TEXT);";

	private final static String UPLOAD_VIDEO_TABLE_CREATE = "CREATE TABLE upload_video(batch_id TEXT , entity_id TEXT , compressed_md5 TEXT , video_id TEXT , image_path TEXT , name TEXT , local_path TEXT , size TEXT , upload_state INTEGER , length TEXT , upload_type INTEGER);";

	/**
	 * Set lazily by getInstance and reset to null by closeDB.
	 */
	private static SunnyDbOpenHelper instance;

	private SunnyDbOpenHelper(Context context) {
		super(context, getMibabyDatabaseName(), null, DATABASE_VERSION);
	}

	/*
	 * 保证只有一个SunnyDbOpenHelper实例
	 */
	public static SunnyDbOpenHelper getInstance(Context context) {
		if (instance == null) {
			// The application context is kept rather than the caller's context, so a helper held
			// in a static field does not keep an activity alive.
			instance = new SunnyDbOpenHelper(context.getApplicationContext());
		}
		return instance;
	}

	private static String getMibabyDatabaseName() {
		return "Sunny.db";
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		Log.d("SunnyDbOpenHelper", "create db table,execSQL!");
		// The statements have no IF NOT EXISTS, so each table must be absent when this runs.
		db.execSQL(SYS_USER_TABLE_CREATE);
		db.execSQL(SYS_USER_CHILDREN_TABLE_CREATE);
		
		db.execSQL(UPLOAD_IMAGE_TABLIE_CREATE);
		db.execSQL(UPLOAD_BATCH_TABLE_CREATE);
		db.execSQL(UPLOAD_AUDIO_TABLE_CREATE);
		db.execSQL(UPLOAD_DELETE_TABLE_CREATE);
		db.execSQL(UPLOAD_VIDEO_TABLE_CREATE);
		
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

		// Each step from oldVersion up runs in turn, so an upgrade from 2 straight to 4 runs both.
		if (oldVersion <= 2) {

			db.execSQL("drop table if exists baby_sys_user");
			db.execSQL("drop table if exists baby_sys_user_child");
			onCreate(db);
		}
		// For any old version of 3 or lower, all seven tables are dropped and recreated, which
		// discards local users, children and pending upload rows; for example, going from version
		// 3 to 4 runs only this block.
		if(oldVersion <= 3){
			db.execSQL("drop table if exists baby_sys_user");
			db.execSQL("drop table if exists baby_sys_user_child");
			db.execSQL("drop table if exists upload_image");
			db.execSQL("drop table if exists upload_batch");
			db.execSQL("drop table if exists upload_audio");
			db.execSQL("drop table if exists upload_delete");
			db.execSQL("drop table if exists upload_video");
			onCreate(db);
		}
	}

	/**
	 * Closes the shared database and forgets the singleton; a helper obtained earlier still holds
	 * its own reference, and the next getInstance call creates a new one. Exceptions are printed
	 * rather than rethrown, and the field is cleared in either case.
	 */
	public void closeDB() {
		if (instance != null) {
			try {
				SQLiteDatabase db = instance.getWritableDatabase();
				db.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			instance = null;
		}
	}

}
