/*
 * Keeps one SQLite table, fileTb, with a path, file hash, file name and delay per row. insert
 * opens and closes the database on each call. query returns a cursor over every row and leaves the
 * database open until close. del reuses a kept handle while it is still open.
 */
package com.belravex.Subtitle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

class DbHelper extends SQLiteOpenHelper {
 	
	public static final int VERSION = 1;
	public static final String dbName = "subtitles.db";
	public static final String tableName = "fileTb";
	public static final String CREATE_TBL = " create table  fileTb(_id integer primary key autoincrement, bcsPath text, bcsFileHash text, fileName text, delay int) ";

	private SQLiteDatabase db=null;

	public DbHelper(Context context) {
		super(context, dbName, null, VERSION);
	}

	/**
	 * Runs only when the database file is first created, and keeps that handle for del.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		this.db = db;
		db.execSQL(CREATE_TBL);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

	}

	public void insert(ContentValues values) {
		SQLiteDatabase db = getWritableDatabase();
		db.insert(tableName, null, values);

		db.close();
	}

	/**
	 * The cursor is the caller's to close, and it stays usable only while the database is open.
	 */
	public Cursor query() {
		SQLiteDatabase db = getWritableDatabase();
		return db.query(tableName, null, null, null, null, null, null);
	}
	
	public void close(){
		SQLiteDatabase db = getWritableDatabase();
		db.close();
	}
	
	public void del(int id) {
		// The handle kept by onCreate is closed by the next insert or close.
		if(db == null || !db.isOpen()){
			db = getWritableDatabase();
		}
		db.delete(tableName, "_id=?", new String[]{String.valueOf(id)});
	}
	
}
