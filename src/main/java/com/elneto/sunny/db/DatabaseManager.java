package com.elneto.sunny.db;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Shares one database between threads: every openDatabase is paired with one closeDatabase, and
 * the database is closed when the last user closes it. SystemUserDao works on the same helper
 * directly, so its callers hold an open count around it (see SunnyApplication).
 */
public class DatabaseManager {

	private static DatabaseManager instance;

	private final SQLiteOpenHelper mHelper;
	private SQLiteDatabase mDatabase;
	private int mOpenCounter;

	private DatabaseManager(SQLiteOpenHelper helper) {
		mHelper = helper;
	}

	/**
	 * Called by every DAO constructor; keeps the manager unless a different helper is given.
	 */
	public static synchronized void initializeInstance(SQLiteOpenHelper helper) {
		// A different helper starts a new manager with an open count of 0.
		if (instance == null || instance.mHelper != helper) {
			instance = new DatabaseManager(helper);
		}
	}

	public static synchronized DatabaseManager getInstance() {
		if (instance == null) {
			throw new IllegalStateException(DatabaseManager.class.getSimpleName()
					+ " is not initialized, call initializeInstance(..) method first.");
		}
		return instance;
	}

	public synchronized SQLiteDatabase openDatabase() {
		// Every call must be matched by one closeDatabase.
		mOpenCounter++;
		// the helper hands back the same database while it is open
		mDatabase = mHelper.getWritableDatabase();
		return mDatabase;
	}

	public synchronized void closeDatabase() {
		mOpenCounter--;
		// Only the close that brings the count back to 0 closes the database. An unmatched close
		// takes the count below 0, and the database then stays open.
		if (mOpenCounter == 0) {
			try {
				mDatabase.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
}
