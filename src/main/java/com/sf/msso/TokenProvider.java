/*
 * Exposes the SQLite table test as a content provider under CONTENT_URI, reaching it through the
 * DatabaseHelper that onCreate builds. Query, insert and delete go straight to that one table
 * whatever URI is passed; update changes nothing and returns 0, and getType gives no MIME type.
 */
package com.sf.msso;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class TokenProvider extends ContentProvider {
	private static final String AUTHORITY = "com.sf.msso.tokenprovider";
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/test");

	private static final String TABLE_NAME = "test";

	private DatabaseHelper dbHelper = null;

	@Override
	public boolean onCreate() {
		dbHelper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		return dbHelper.getReadableDatabase().query(TABLE_NAME, projection,
				selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long rowId = dbHelper.getWritableDatabase().insert(TABLE_NAME, null, values);
		// A negative row id means the insert failed, so the caller gets null instead of a URI
		// ending in the new row id.
		if (rowId < 0)
			return null;
		return ContentUris.withAppendedId(uri, rowId);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return dbHelper.getWritableDatabase().delete(TABLE_NAME, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
