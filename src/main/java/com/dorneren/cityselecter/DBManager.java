/*
 * Gives read-only access to a bundled region database of provinces and cities. openDatabase copies
 * the raw resource to the app's database path when no file is there yet and keeps one open handle;
 * the two list queries open it on demand and return empty lists when it cannot be opened. The
 * handle stays open until closeDatabase, after which the next query reopens it.
 */
package com.dorneren.cityselecter;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorneren.app.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The region database (res/raw/regions, table regions: id, name, parent_id, level 1 province /
 * 2 city, hot 1 for a hot city). openDatabase copies it to the app's database folder the first
 * time and opens it.
 */
public class DBManager {
	public static final String DB_NAME = "regions.db";
	private Context context;
	private SQLiteDatabase database;

	public DBManager(Context context) {
		// Keeping the application context when there is one stops the manager holding on to the
		// passed screen.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public SQLiteDatabase openDatabase() {
		File dbfile = context.getDatabasePath(DB_NAME);
		try {
			// The copy happens only when the file is missing, so an existing file is never
			// replaced by a newer resource.
			if (!dbfile.exists()) {
				File dir = dbfile.getParentFile();
				if (dir != null && !dir.exists()) {
					dir.mkdirs();
				}
				InputStream is = context.getResources().openRawResource(R.raw.regions);
				FileOutputStream fos = new FileOutputStream(dbfile);
				byte[] buffer = new byte[8192];
				int count;
				while ((count = is.read(buffer)) > 0) {
					fos.write(buffer, 0, count);
				}
				fos.close();
				is.close();
			}
			if (database == null || !database.isOpen()) {
				database = SQLiteDatabase.openDatabase(dbfile.getPath(), null, SQLiteDatabase.OPEN_READONLY);
			}
		} catch (Exception e) {
			// Any failure, in the copy or in opening, yields null, which the list methods turn
			// into an empty list.
			e.printStackTrace();
			database = null;
		}
		return database;
	}

	public void closeDatabase() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	/**
	 * All cities, each as {province name, city name}, ordered by province then city.
	 */
	public List<String[]> getCityList() {
		List<String[]> list = new ArrayList<String[]>();
		SQLiteDatabase db = openDatabase();
		if (db == null) {
			return list;
		}
		// c is each city row and p its parent province, so a city whose parent id matches no row
		// is left out.
		Cursor cursor = db.rawQuery("SELECT p.name, c.name FROM regions c JOIN regions p ON c.parent_id = p.id"
				+ " WHERE c.level = ? ORDER BY p.id, c.id", new String[] { "2" });
		try {
			while (cursor.moveToNext()) {
				list.add(new String[] { cursor.getString(0), cursor.getString(1) });
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/**
	 * Names of the cities marked hot.
	 */
	public List<String> getHotCityList() {
		List<String> list = new ArrayList<String>();
		SQLiteDatabase db = openDatabase();
		if (db == null) {
			return list;
		}
		Cursor cursor = db.rawQuery("SELECT name FROM regions WHERE level = ? AND hot = ? ORDER BY id",
				new String[] { "2", "1" });
		try {
			while (cursor.moveToNext()) {
				list.add(cursor.getString(0));
			}
		} finally {
			cursor.close();
		}
		return list;
	}
}
