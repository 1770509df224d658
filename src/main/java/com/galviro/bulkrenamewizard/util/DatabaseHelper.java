package com.galviro.bulkrenamewizard.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.Date;
import java.util.Locale;

@SuppressWarnings("WeakerAccess")
public class DatabaseHelper {

	public class ColumnIndex {

		// @formatter:off
		public static final int COL_RTASK_ID             = 0x000;
		public static final int COL_RTASK_NAME           = 0x001;
		public static final int COL_RTASK_XML_FILENAME   = 0x002;
		public static final int COL_RTASK_CRITERIA_COUNT = 0x003;
		public static final int COL_RTASK_CREATED        = 0x004;
		public static final int COL_RTASK_MODIFIED       = 0x005;

		public static final int COL_FHISTORY_ID           = 0x000;
		public static final int COL_FHISTORY_PATH         = 0x001;
		public static final int COL_FHISTORY_STARED       = 0x002;
		public static final int COL_FHISTORY_LAST_VISITED = 0x003;
		public static final int COL_FHISTORY_CREATED      = 0x004;
		// @formatter:on
	}

	///////////////////////////////////////////////////////////////////////////////////////

	@SuppressWarnings("FieldCanBeLocal")
	public class BaseDatabaseHelper extends SQLiteOpenHelper {

		public BaseDatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// @formatter:off
			db.execSQL(String.format(Locale.US,
					"CREATE TABLE IF NOT EXISTS %s " +
							"(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL, %s TEXT NOT NULL, " +
							"%s INTEGER NOT NULL, %s TEXT NOT NULL, %s TEXT NOT NULL)",
					TABLE_RENAME_TASK,
					COL_RTASK_ID, COL_RTASK_NAME, COL_RTASK_XML_FILENAME,
					COL_RTASK_CRITERIA_COUNT, COL_RTASK_CREATED, COL_RTASK_MODIFIED
			));

			db.execSQL(String.format(Locale.US,
					"CREATE TABLE IF NOT EXISTS %s " +
							"(%s INTEGER PRIMARY KEY AUTOINCREMENT, %s TEXT NOT NULL, %s INTEGER, " +
							"%s INTEGER NOT NULL, %s TEXT NOT NULL)",
					TABLE_FILE_PICKER_HISTORY,
					COL_FHISTORY_ID, COL_FHISTORY_PATH, COL_FHISTORY_STARED,
					COL_FHISTORY_LAST_VISITED, COL_FHISTORY_CREATED
			));
			// @formatter:on
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			onCreate(db);
		}
	}

	///////////////////////////////////////////////////////////////////////////////////////

	private final int DATABASE_VERSION = 2;

	private final String DATABASE_NAME = "db_lazyfilerenamer";

	private final String TABLE_RENAME_TASK = "tbl_rename_task";

	private final String TABLE_FILE_PICKER_HISTORY = "tbl_file_picker_history";

	// Rename task column names
	private final String COL_RTASK_ID             = "_id";
	private final String COL_RTASK_NAME           = "name";
	private final String COL_RTASK_XML_FILENAME   = "xml_filename";
	private final String COL_RTASK_CRITERIA_COUNT = "criteria_count";
	private final String COL_RTASK_CREATED        = "created";
	private final String COL_RTASK_MODIFIED       = "modified";

	// File picker history column names
	private final String COL_FHISTORY_ID           = "_id";
	private final String COL_FHISTORY_PATH         = "folder_path";
	private final String COL_FHISTORY_STARED       = "is_stared";
	private final String COL_FHISTORY_LAST_VISITED = "last_visited";
	private final String COL_FHISTORY_CREATED      = "created";

	///////////////////////////////////////////////////////////////////////////////////////

	private BaseDatabaseHelper mDBHelper;

	public DatabaseHelper(Context context) {
		mDBHelper = new BaseDatabaseHelper(context);
	}

	///////////////////////////////////////////////////////////////////////////////////////

	// Add a new task
	public boolean addRenameTask(String name, String xmlFilename, int criteriaCount) {
		// Get the data repository in write mode
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		try {
			// Create a new map of values, where column names are the keys
			String date = C.getReadableDateTime(new Date());
			ContentValues values = new ContentValues();
			// @formatter:off
			values.put(COL_RTASK_NAME, name);
			values.put(COL_RTASK_XML_FILENAME, xmlFilename);
			values.put(COL_RTASK_CRITERIA_COUNT, criteriaCount);
			values.put(COL_RTASK_CREATED, date);
			values.put(COL_RTASK_MODIFIED, date);
			// @formatter:on

			// Insert the new row, returning the primary key value of the new row
			long rowId = db.insert(TABLE_RENAME_TASK, null, values);
			return rowId > 0;
		} catch (Exception e) {
			C.log(e);
		} finally {
			close();
		}

		return false;
	}

	// Get all tasks
	public Cursor getRenameTasks() {
		// Get the data repository in read mode
		SQLiteDatabase db = mDBHelper.getReadableDatabase();

		// @formatter:off
		String sql = String.format(Locale.US, "SELECT %s, %s, %s, %s, %s, %s FROM %s",
				COL_RTASK_ID, COL_RTASK_NAME, COL_RTASK_XML_FILENAME, COL_RTASK_CRITERIA_COUNT,
				COL_RTASK_CREATED, COL_RTASK_MODIFIED, TABLE_RENAME_TASK
		);
		// @formatter:on

		Cursor cursor = db.rawQuery(sql, null);

		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor;
				}
			}
		} catch (Exception e) {
			C.log(e);
		} finally {
			// You must not close the cursor here
		}

		// Not handed out, so it is closed here
		if (cursor != null) cursor.close();
		return null;
	}

	// Get a particular task
	public Cursor getRenameTask(long taskId) {
		// Get the data repository in read mode
		SQLiteDatabase db = mDBHelper.getReadableDatabase();

		// @formatter:off
		String sql = String.format(Locale.US, "SELECT %s, %s, %s, %s, %s, %s FROM %s WHERE %s = ?",
				COL_RTASK_ID, COL_RTASK_NAME, COL_RTASK_XML_FILENAME, COL_RTASK_CRITERIA_COUNT,
				COL_RTASK_CREATED, COL_RTASK_MODIFIED, TABLE_RENAME_TASK, COL_RTASK_ID
		);
		// @formatter:on
		Cursor cursor = db.rawQuery(sql, new String[]{String.valueOf(taskId)});

		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor;
				}
			}
		} catch (Exception e) {
			C.log(e);
		} finally {
			// You must not close the cursor here
		}

		// Not handed out, so it is closed here
		if (cursor != null) cursor.close();
		return null;
	}

	// Update a task
	public boolean updateRenameTask(long taskId, String name, String xmlFilename,
									int criteriaCount) {
		// Get the data repository in write mode
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		try {
			// Create a new map of values, where column names are the keys
			ContentValues values = new ContentValues();

			if (!TextUtils.isEmpty(name)) {
				values.put(COL_RTASK_NAME, name);
			}

			if (!TextUtils.isEmpty(xmlFilename)) {
				values.put(COL_RTASK_XML_FILENAME, xmlFilename);
			}

			if (criteriaCount > 0) {
				values.put(COL_RTASK_CRITERIA_COUNT, criteriaCount);
			}

			if (values.size() <= 0) {
				return false;
			}

			// Last modified datetime
			String date = C.getReadableDateTime(new Date());
			values.put(COL_RTASK_MODIFIED, date);

			int totalRows = db.update(
					TABLE_RENAME_TASK,
					values,
					String.format(Locale.US, "%s = ?", COL_RTASK_ID),
					new String[]{String.valueOf(taskId)}
			);

			return totalRows > 0;
		} catch (Exception e) {
			C.log(e);
		} finally {
			close();
		}

		return false;
	}

	// Delete all tasks
	public boolean deleteRenameTasks() {
		// Get the data repository in write mode
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		try {
			int totalRows = db.delete(TABLE_RENAME_TASK, null, null);
			return totalRows > 0;
		} catch (Exception e) {
			C.log(e);
		} finally {
			close();
		}

		return false;
	}

	// Delete a task
	public boolean deleteRenameTask(long taskId) {
		// Get the data repository in write mode
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		try {
			String selection = String.format(Locale.US, "%s = ?", COL_RTASK_ID);
			String[] selectionArgs = new String[]{String.valueOf(taskId)};
			int totalRows = db.delete(TABLE_RENAME_TASK, selection, selectionArgs); // Has effected row?
			return totalRows > 0;
		} catch (Exception e) {
			C.log(e);
		} finally {
			close();
		}

		return false;
	}

	// Get file picker location history
	public Cursor getFilePickerHistories() // Stared histories first
	{
		// Get the data repository in read mode
		SQLiteDatabase db = mDBHelper.getReadableDatabase();

		// @formatter:off
		String sql = String.format(Locale.US, "SELECT %s, %s, %s, %s, %s FROM %s " +
						"ORDER BY %s DESC, %s DESC LIMIT 20",
				COL_FHISTORY_ID, COL_FHISTORY_PATH, COL_FHISTORY_STARED, COL_FHISTORY_LAST_VISITED,
				COL_FHISTORY_CREATED, TABLE_FILE_PICKER_HISTORY, COL_FHISTORY_STARED,
				COL_FHISTORY_LAST_VISITED
		);
		// @formatter:on
		Cursor cursor = db.rawQuery(sql, new String[]{});

		try {
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					return cursor;
				}
			}
		} catch (Exception e) {
			C.log(e);
		} finally {
			// You must not close the cursor here
		}

		// Not handed out, so it is closed here
		if (cursor != null) cursor.close();
		return null;
	}

	// Add a file picker location history
	public boolean addFilePickerHistory(String folderPath) {
		// Get the data repository in write mode
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Cursor cursor = null;

		try {
			// @formatter:off
			String sql = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ?",
					COL_FHISTORY_ID, TABLE_FILE_PICKER_HISTORY, COL_FHISTORY_PATH
			);
			// @formatter:on
			cursor = db.rawQuery(sql, new String[]{folderPath});

			// Update file picker history entry if the folder path already exist.
			if (cursor != null && cursor.moveToFirst()) {
				Date date = new Date();
				ContentValues values = new ContentValues();
				values.put(COL_FHISTORY_LAST_VISITED, date.getTime());

				String whereClause = String.format(Locale.US, "%s = ?", COL_FHISTORY_ID);
				String[] whereArgs = new String[]{String.valueOf(cursor.getLong(0))};
				int totalRows = db.update(TABLE_FILE_PICKER_HISTORY, values, whereClause,
						whereArgs);
				return totalRows > 0;
			}

			// Create a new map of values, where column names are the keys
			Date date = new Date();
			String dateTime = C.getReadableDateTime(date);
			ContentValues values = new ContentValues();
			// @formatter:off
			values.put(COL_FHISTORY_PATH, folderPath);
			values.put(COL_FHISTORY_STARED, 0);
			values.put(COL_FHISTORY_LAST_VISITED, date.getTime());
			values.put(COL_FHISTORY_CREATED, dateTime);
			// @formatter:on

			// Insert the new row, returning the primary key value of the new row
			long rowId = db.insert(TABLE_FILE_PICKER_HISTORY, null, values);
			return rowId > 0;
		} catch (Exception e) {
			C.log(e);
		} finally {
			if (cursor != null) cursor.close();
			close();
		}

		return false;
	}

	// Toggle stared state of file picker history entry
	public boolean toggleFilePickerHistoryStared(long fileHistoryId) {
		// Get the data repository in write mode
		SQLiteDatabase db = mDBHelper.getWritableDatabase();
		Cursor cursor = null;

		try {
			String[] whereArgs = new String[]{String.valueOf(fileHistoryId)};
			// @formatter:off
			String sql = String.format(Locale.US, "SELECT %s FROM %s WHERE %s = ?",
					COL_FHISTORY_STARED, TABLE_FILE_PICKER_HISTORY, COL_FHISTORY_ID
			);
			// @formatter:on
			cursor = db.rawQuery(sql, new String[]{String.valueOf(fileHistoryId)});

			if (cursor != null && cursor.moveToFirst()) {
				boolean isStared = (cursor.getInt(0) == 1);
				ContentValues values = new ContentValues();
				values.put(COL_FHISTORY_STARED, (isStared ? 0 : 1)); // Toggle previous state

				String whereClause = String.format(Locale.US, "%s = ?", COL_FHISTORY_ID);
				int totalRows = db.update(TABLE_FILE_PICKER_HISTORY, values, whereClause,
						whereArgs);
				return totalRows > 0;
			}
		} catch (Exception e) {
			C.log(e);
		} finally {
			if (cursor != null) cursor.close();
			close();
		}

		return false;
	}

	// Delete a file picker location history
	public boolean deleteFilePickerHistory(long fileHistoryId) {
		// Get the data repository in write mode
		SQLiteDatabase db = mDBHelper.getWritableDatabase();

		try {
			String whereClause = String.format(Locale.US, "%s = ?", COL_FHISTORY_ID);
			String[] whereArgs = new String[]{String.valueOf(fileHistoryId)};
			int totalRows = db.delete(TABLE_FILE_PICKER_HISTORY, whereClause, whereArgs);
			return totalRows > 0;
		} catch (Exception e) {
			C.log(e);
		} finally {
			close();
		}

		return false;
	}

	///////////////////////////////////////////////////////////////////////////////////////

	public void close() {
		mDBHelper.close();
	}
}
