/*
 * Keeps the city list in a single SQLite table. The platform helper creates the table on first
 * open, updateCityList replaces every row with a given list, and getCityList reads rows back into
 * City objects, either all of them or only the selected ones. Each method opens and closes its own
 * database handle. The reader depends on the column order fixed in createCityTable.
 */
package com.calralix.airquality;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

public class PM25SQLiteHelper extends SQLiteOpenHelper {
	public static final String CITY_TABLE = "CITIES";
	
	private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "PM25DB";

	public PM25SQLiteHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		createCityTable(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
	
	/**
	 * Column order matters because getCityList reads by position: city_id is at 1 through
	 * is_primary at 8, with the id key at 0. Adding or moving a column here shifts those indexes.
	 * Since id is an INTEGER PRIMARY KEY, SQLite assigns it on each insert.
	 */
	private void createCityTable(SQLiteDatabase db) {
		String query =					"CREATE TABLE " +
										CITY_TABLE +
										" (" +
										"id INTEGER PRIMARY KEY, " +
										"city_id TEXT, " +
										"name TEXT, " +
										"lat REAL, " +
										"lng REAL, " +
										"available INTEGER, " +
										"is_default INTEGER, " +
										"selected INTEGER DEFAULT 0, " +
										"is_primary INTEGER DEFAULT 0 )";
										
		db.execSQL(query);
	}
	
	//overwrite existing database with the new list
	public void updateCityList(ArrayList<City> cities) {
		// An empty list just clears the table. Rows get increasing ids in list order, which the
		// ORDER BY id ASC in getCityList reproduces.
		SQLiteDatabase db = getWritableDatabase();
		
		//delete existing data
		db.delete(CITY_TABLE, null, null);
		
		//insert the new list
		for (int i = 0; i < cities.size(); i++) {
			City c = cities.get(i);
			ContentValues data = new ContentValues();
			data.put("city_id", c.id);
			data.put("name", c.name);
			data.put("lat", c.lat);
			data.put("lng", c.lng);
			data.put("available", c.available);
			data.put("is_default", c.is_default);
			data.put("is_primary", c.is_primary);
			data.put("selected", c.selected);
			
			db.insert(CITY_TABLE, null, data);
		}
		
		db.close();
	}
	
	//get cities from the database
	public ArrayList<City> getCityList(boolean selected_only) {
		ArrayList<City> cities = new ArrayList<City>();
		
		SQLiteDatabase db = getReadableDatabase();
		
		//get cities from the database
		String query;
		// Selected-only mode puts rows with is_primary set first. For example, a primary city with
		// id 5 comes before selected cities with ids 1 and 2.
		if (selected_only)
			query = "SELECT * FROM " + CITY_TABLE + " WHERE selected = 1 ORDER BY is_primary DESC, id ASC";
		else
			query = "SELECT * FROM " + CITY_TABLE + " ORDER BY id ASC";
		
		Cursor cursor = db.rawQuery(query, null);
		
		// On an empty result, isAfterLast is already true, so the loop is skipped and an empty
		// list is returned.
		cursor.moveToFirst();
		while (cursor.isAfterLast() == false) {
			City c = new City();
			c.id = cursor.getString(1);
			c.name = cursor.getString(2);
			c.lat = cursor.getDouble(3);
			c.lng = cursor.getDouble(4);
			c.available = cursor.getInt(5);
			c.is_default = cursor.getInt(6);
			c.selected = cursor.getInt(7);
			c.is_primary = cursor.getInt(8);
			
			cities.add(c);
			
			cursor.moveToNext();
		}
		cursor.close();
		db.close();
		
		return cities;
	}
}
