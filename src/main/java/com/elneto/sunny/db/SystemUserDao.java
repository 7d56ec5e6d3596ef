/*
 * Keeps one row for each user who has logged in, with an active flag that marks the current user
 * and holds that user's session id. setCurrentSystemUser writes or updates the given user's row,
 * marks every other row inactive with an empty session, and saves the user's children, all in one
 * transaction. getActiveSystemUser reads the active row back, pushes its session id and current
 * child id into the application object, and loads the children on the same database. The phone
 * column is written from and read into UserInfo's id field, while the row key holds getUserId.
 */
package com.elneto.sunny.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.sunny.SunnyApplication;
import com.elneto.sunny.bean.ChildInfo;
import com.elneto.sunny.bean.ImageInfo;
import com.elneto.sunny.bean.Session;
import com.elneto.sunny.bean.UserInfo;

public class SystemUserDao {
	public static final String TABLE_NAME = "baby_sys_user";

	public static final String COLUMN_NAME_ID = "_id";

	public static final String COLUMN_NAME_USER_NAME = "user_name";
	public static final String COLUMN_NAME_PHONE = "user_phone";
	public static final String COLUMN_NAME_USER_PORTRAIT_URL = "portrait_url";
	public static final String COLUMN_NAME_USER_PORTRAIT_THUMB = "portrait_thumb_url";
	public static final String COLUMN_NAME_USER_ACTIVE = "active";
	public static final String COLUMN_NAME_USER_TYPE = "user_type";
	public static final String COLUMN_NAME_CURRENT_CHILD_ID = "current_child_id";

	public static final String COLUMN_NAME_SESSION_ID = "session_id"; // 使用一个单独的字段保存session

	/**
	 * Stored as text in the active column; queries compare against these exact strings.
	 */
	public static final String USER_ACTIVE = "1";
	public static final String USER_INACTIVE = "0";
	private SunnyDbOpenHelper dbHelper;

	public SystemUserDao(Context context) {
		dbHelper = SunnyDbOpenHelper.getInstance(context);
	}
	

	/**
	 * 获取当前登陆用户
	 */
	public UserInfo getActiveSystemUser(SunnyApplication app) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		UserInfo user = null;
		if (db.isOpen()) {
			// If several rows are active, only the first row the cursor returns is used; if none
			// is active the method returns null and leaves the application object untouched.
			Cursor cursor = db.rawQuery("select * from " + TABLE_NAME
					+ " where " + COLUMN_NAME_USER_ACTIVE + " = ?",
					new String[] { USER_ACTIVE });
			if (cursor.moveToNext()) {
				String userId = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_ID));
				String userPhone = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_PHONE));
				String userName = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_USER_NAME));
				String userPortrait = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_USER_PORTRAIT_URL));

				String sessionId = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_SESSION_ID));
				String currentChildId = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_CURRENT_CHILD_ID));

				String user_type = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_USER_TYPE));

				user = new UserInfo();
				user.setUserId(userId);
				user.setName(userName);
				
				// The phone column goes into the id field, matching how setCurrentSystemUser
				// stores user.getId() as the phone.
				user.setId(userPhone);
				
				user.setUserType(user_type);
				ImageInfo portrait = new ImageInfo();
				portrait.setUrl(userPortrait);
				user.setPortrait(portrait);
				// The application object is changed here, before the children are loaded; the
				// current child is a ChildInfo that holds only its id.
				app.setSid(sessionId);
				ChildInfo child = new ChildInfo();
				child.setId(currentChildId);
				app.setCurrentChild(child);
			}
			cursor.close();
			// Children are read on the same database handle and stored on the user by that call,
			// so the returned user already carries them.
			if(user != null)
				SystemUserChildrenDao.getSystemUserChild(db, user);
		}

		return user;
	}

	/**
	 * Only the user row is removed; child rows with this parent id stay in the children table.
	 */
	public void deleteSystemUser(String userId) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		if (db.isOpen()) {
			db.delete(TABLE_NAME, COLUMN_NAME_ID + " = ?",
					new String[] { userId });
		}
	}

	/**
	 * Writes only the id, phone and name; the active flag and session stay NULL, so this does not
	 * make the user current.
	 */
	public void addSystemUser(UserInfo user) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_ID, user.getUserId());
		values.put(COLUMN_NAME_PHONE, user.getId());
		values.put(COLUMN_NAME_USER_NAME, user.getName());
		if (db.isOpen()) {
			db.replace(TABLE_NAME, null, values);
		}
	}

	public void setCurrentSystemUser(SunnyApplication app, UserInfo user,
			Session sesssion) {

		SQLiteDatabase db = dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(COLUMN_NAME_USER_ACTIVE, USER_ACTIVE);
		values.put(COLUMN_NAME_PHONE, user.getId());
		values.put(COLUMN_NAME_USER_NAME, user.getName());
		values.put(COLUMN_NAME_SESSION_ID, sesssion.getSid());
		values.put(COLUMN_NAME_USER_TYPE, user.getUserType());

		if (user.getPortrait() != null) {
			values.put(COLUMN_NAME_USER_PORTRAIT_THUMB, user.getPortrait()
					.getThumbUrl());
			values.put(COLUMN_NAME_USER_PORTRAIT_URL, user.getPortrait()
					.getUrl());
		}
		if (db.isOpen()) {
			// Looks for an existing row before the transaction starts; the answer decides between
			// the update branch and the insert branch below.
			Cursor cursor = db.rawQuery("select 1 from " + TABLE_NAME
					+ " where " + COLUMN_NAME_ID + " = ?",
					new String[] { user.getUserId() });

			boolean user_exist = false;
			if (cursor.moveToNext()) {
				// 用户已经在表里了
				user_exist = true;
			}
			cursor.close();
			db.beginTransaction();
			try {
				if (user_exist) {

					// The current child id is written only for a user who already has a row, so a
					// first-time user keeps NULL there until a later call.
					if (app.getCurrentChild() != null) {
						values.put(COLUMN_NAME_CURRENT_CHILD_ID, app
								.getCurrentChild().getId());
					}

					db.update(TABLE_NAME, values, COLUMN_NAME_ID + " = ?",
							new String[] { user.getUserId() });

					// The cleared values now hold only the inactive flag and an empty session and
					// are applied to every row with a different id; for example, with rows A and B
					// and user B, B ends up active and A inactive.
					values.clear();
					values.put(COLUMN_NAME_USER_ACTIVE, USER_INACTIVE);
					values.put(COLUMN_NAME_SESSION_ID, "");
					// 把其它用户的登录状态去掉
					db.update(TABLE_NAME, values, COLUMN_NAME_ID + " != ?",
							new String[] { user.getUserId() });

				} else {
					// A new user row gets its id with the values built above.
					values.put(COLUMN_NAME_ID, user.getUserId());

					db.insert(TABLE_NAME, null, values);

					values.clear();
					values.put(COLUMN_NAME_USER_ACTIVE, USER_INACTIVE);
					values.put(COLUMN_NAME_SESSION_ID, "");
					// 把其它用户的登录状态去掉
					db.update(TABLE_NAME, values, COLUMN_NAME_ID + " != ?",
							new String[] { user.getUserId() });

				}

				// Children are saved inside the same transaction, so if this throws,
				// endTransaction runs without setTransactionSuccessful and rolls back the user
				// rows as well.
				SystemUserChildrenDao.saveSystemUserChild(db, user);

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}

	}

}
