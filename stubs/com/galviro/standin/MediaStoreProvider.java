/*
 * Stand-in for the device's media store (the system's media provider, not rebuilt here): a
 * ContentProvider for the authority "media" that keeps rows in SQLite, one table each for the
 * images, audio and video URIs the app uses (content://media/external/<table>/media[/<id>]), with
 * only the columns the app reads and writes. It holds no rows of its own: whoever registers it
 * (Robolectric.setupContentProvider) fills it as the device's media scanner would.
 */
package com.galviro.standin;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

public class MediaStoreProvider extends ContentProvider {

	private static final List<String> TABLES = Arrays.asList("images", "audio", "video");

	private SQLiteDatabase mDb;

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		for (String table : TABLES) {
			mDb.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT,"
					+ " title TEXT, bucket_id INTEGER, bucket_display_name TEXT, date_modified INTEGER,"
					+ " _size INTEGER)");
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		return mDb.query(table(uri), projection, where(uri, selection), args(uri, selectionArgs), null, null,
				sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mDb.insert(table(uri), null, values);
		return id < 0 ? null : ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update(table(uri), values, where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.delete(table(uri), where(uri, selection), args(uri, selectionArgs));
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	/** external/<table>/media, optionally followed by a row id. */
	private static String table(Uri uri) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 3 || !TABLES.contains(segments.get(1)) || !"media".equals(segments.get(2)))
			throw new IllegalArgumentException("Unknown URI " + uri);
		return segments.get(1);
	}

	/** Narrows the selection to the row id when the URI ends in one; args() puts the id first. */
	private static String where(Uri uri, String selection) {
		if (uri.getPathSegments().size() < 4) return selection;
		return TextUtils.isEmpty(selection) ? "_id = ?" : "_id = ? AND (" + selection + ")";
	}

	private static String[] args(Uri uri, String[] selectionArgs) {
		List<String> segments = uri.getPathSegments();
		if (segments.size() < 4) return selectionArgs;
		String[] args = new String[1 + (selectionArgs == null ? 0 : selectionArgs.length)];
		args[0] = String.valueOf(Long.parseLong(segments.get(3)));
		if (selectionArgs != null) System.arraycopy(selectionArgs, 0, args, 1, selectionArgs.length);
		return args;
	}
}
