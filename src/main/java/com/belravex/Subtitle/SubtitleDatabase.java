/*
 * Stores ready subtitle entries in the fileTb table through DbHelper and loads them back as
 * SubtitleInfo objects. insertList writes the path, hash, file name and delay of each ready entry,
 * and getFromDb reads those columns back.
 */
package com.belravex.Subtitle;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.Vector;

public class SubtitleDatabase {
	DbHelper helper = null;

	SubtitleDatabase(Context c)
	{
		helper = new DbHelper(c);
	}
	
	public void insertList(Vector<SubtitleInfo> srtList)
	{
		SQLiteDatabase db = helper.getWritableDatabase();
		for (int i = 0; i < srtList.size(); i++) {
			if (srtList.get(i).isReady) // only insert valid subtitle to database
			{
				ContentValues values = new ContentValues();
				values.put("bcsPath", srtList.get(i).bcsPath);
				values.put("bcsFileHash", srtList.get(i).bcsFileHash);
				values.put("fileName", srtList.get(i).fileName);
				values.put("delay", srtList.get(i).delay);
				db.insert("fileTb", null, values);
			}
		}
	}
	
	public Vector<SubtitleInfo> getFromDb()
	{
		Vector<SubtitleInfo> list = new Vector<SubtitleInfo>();
		Cursor cursor = helper.query();

		// Returns an empty list, never null, when the table has no rows.
		if (cursor.getCount() <= 0)
		{
			cursor.close();
			helper.close();
			return list;
		}
		Log.d("SubtitleDatabase", "database size is " + cursor.getCount());
		cursor.moveToFirst();
		do {
			SubtitleInfo item = new SubtitleInfo();
			item.bcsPath = cursor.getString(cursor.getColumnIndex("bcsPath"));
			item.bcsFileHash = cursor.getString(cursor.getColumnIndex("bcsFileHash"));
			item.fileName = cursor.getString(cursor.getColumnIndex("fileName"));
			item.delay = cursor.getInt(cursor.getColumnIndex("delay"));
			// Only ready entries are written, so every loaded row is marked ready; fields not
			// stored, such as downloadUrl, keep whatever a new SubtitleInfo starts with.
			item.isReady = true;
			list.add(item);
	    } while (cursor.moveToNext());
		// The cursor and the helper are closed after each read.
		cursor.close();
		helper.close();
		return list;
	}
}
