/*
 * Creates the SQLite file holding the test table of _id, uid and token columns, and rebuilds that
 * table from scratch when the schema version given to the constructor rises.
 */
package com.sf.msso;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DatabaseHelper extends SQLiteOpenHelper {

	private static String DB_NAME = "testdb.db";

	/**
	 * uid is the primary key, so a second row with an existing uid is rejected.
	 */
	private static final String TABLE_CREATE = "create table test(_id integer not null, uid text primary key not null, token text not null);";

	public DatabaseHelper(Context context) {
		super(context, DB_NAME, null, 5);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(TABLE_CREATE);
		Log.i("DB Open", "DB Open OK!");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.w("DB Upgrade", "Upgrading database from version " + oldVersion
				+ " to " + newVersion + ", which will destroy all old data");
		// The drop comes first because the plain create statement fails if the table still exists;
		// every stored token is lost.
		db.execSQL("DROP TABLE IF EXISTS test");
		onCreate(db);
	}
}
