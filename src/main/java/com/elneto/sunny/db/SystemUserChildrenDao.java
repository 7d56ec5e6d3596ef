/*
 * Stores each user's children in one table keyed by a parent id column and loads them back as
 * ChildInfo objects. Each operation comes in two forms. The instance method takes a database from
 * the shared helper. The static method takes a database handle, so SystemUserDao can save or load
 * children inside its own transaction or on a database it already has open. Saving replaces the
 * user's whole set of children: rows for that parent are deleted before the current list is
 * written.
 */
package com.elneto.sunny.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.elneto.sunny.bean.ChildInfo;
import com.elneto.sunny.bean.ImageInfo;
import com.elneto.sunny.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;

public class SystemUserChildrenDao {

	public static final String TABLE_NAME = "baby_sys_user_child";
	public static final String COLUMN_NAME_ID = "_id";
	public static final String COLUMN_NAME_NAME = "child_name";
	public static final String COLUMN_NAME_PARENT_ID = "parent_id";
	public static final String COLUMN_NAME_PORTRAIT_URL = "portrait_url";
	public static final String COLUMN_NAME_PORTRAIT_THUMB = "portrait_thumb_url";
	public static final String COLUMN_NAME_BIRTHDAY = "birthday";
	public static final String COLUMN_NAME_STATUS = "status";
	public static final String COLUMN_NAME_BG_URL = "bg_url";
	public static final String COLUMN_NAME_IS_CREATOR = "user_is_creator";
	public static final String COLUMN_NAME_GENDER = "gender";
	private SunnyDbOpenHelper dbHelper;

	/**
	 * Unlike the upload DAOs, this one does not register with DatabaseManager; it uses the
	 * helper's readable and writable databases directly.
	 */
	public SystemUserChildrenDao(Context context) {
		dbHelper = SunnyDbOpenHelper.getInstance(context);
	}

	// 保存用户拥有的孩子信息
	public void saveSystemUserChild(UserInfo user) {
		SQLiteDatabase db = dbHelper.getWritableDatabase();
		saveSystemUserChild(db, user);
	}

	static public void saveSystemUserChild(SQLiteDatabase db, UserInfo user) {
		if (db.isOpen()) {
			// Deleting first means any child missing from the new list disappears. The delete and
			// the writes are not wrapped in a transaction here, so they are atomic only when the
			// caller supplies one, as setCurrentSystemUser does.
			db.delete(TABLE_NAME, COLUMN_NAME_PARENT_ID + " = ?",
					new String[] { user.getUserId() });
			// getChildren must not return null, because the enhanced for loop would throw.
			for (ChildInfo child : user.getChildren()) {
				ContentValues values = new ContentValues();
				values.put(COLUMN_NAME_ID, child.getId());
				values.put(COLUMN_NAME_NAME, child.getName());
				values.put(COLUMN_NAME_BIRTHDAY, child.getmBirthday());
				// When there is no portrait or background, the column is left out and the row
				// stores NULL there; the reader then builds an ImageInfo with a null url instead
				// of leaving the image unset.
				if (child.getPortrait() != null)
					values.put(COLUMN_NAME_PORTRAIT_URL, child.getPortrait()
							.getUrl());
				values.put(COLUMN_NAME_GENDER, child.getGender());
				values.put(COLUMN_NAME_STATUS, child.getStatus());
				values.put(COLUMN_NAME_PARENT_ID, user.getUserId());
				if (child.getBGImage() != null) {
					values.put(COLUMN_NAME_BG_URL, child.getBGImage().getUrl());
				}

				values.put(COLUMN_NAME_IS_CREATOR, child.getIsCreator());
				// The table declares no unique column, so replace has nothing to conflict with and
				// each call adds a row.
				db.replace(TABLE_NAME, null, values);
			}

		}

	}

	/**
	 * Uses the readable database, and like the static form it overwrites the user's children list
	 * as a side effect.
	 */
	public List<ChildInfo> getSystemUserChild(UserInfo user) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		return getSystemUserChild(db, user);
	}

	// 注意同时更新user的children变量
	static public List<ChildInfo> getSystemUserChild(SQLiteDatabase db,
			UserInfo user) {
		List<ChildInfo> children = new ArrayList<ChildInfo>();
		if (db.isOpen()) {
			// The query has no ORDER BY, so the children come back in no guaranteed order.
			Cursor cursor = db.rawQuery("select * from " + TABLE_NAME
					+ " where " + COLUMN_NAME_PARENT_ID + " = ?",
					new String[] { user.getUserId() });
			while (cursor.moveToNext()) {
				String id = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_ID));
				String name = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_NAME));
				String gender = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_GENDER));
				String birthday = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_BIRTHDAY));
				String portrait = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_PORTRAIT_URL));
				String status = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_STATUS));
				String iscreator = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_IS_CREATOR));
				String bgUrl = cursor.getString(cursor
						.getColumnIndex(COLUMN_NAME_BG_URL));
				ChildInfo childInfo = new ChildInfo();
				childInfo.setId(id);
				childInfo.setName(name);
				childInfo.setStatus(status);
				childInfo.setIsCreator(iscreator);
				// An ImageInfo is always attached, even when the stored url is NULL, so callers
				// must test the url, not the object, to know whether a portrait exists.
				ImageInfo portraitImg = new ImageInfo();
				portraitImg.setUrl(portrait);
				childInfo.setPortrait(portraitImg);

				ImageInfo bgImage = new ImageInfo();
				bgImage.setUrl(bgUrl);
				childInfo.setBG(bgImage);
				childInfo.setGender(gender);
				childInfo.setBirthday(birthday);
				children.add(childInfo);
			}
			cursor.close();
		}
		// Also runs when the database is not open, in which case the user's list is set to an
		// empty list.
		user.setChildren(children);
		return children;
	}

}
