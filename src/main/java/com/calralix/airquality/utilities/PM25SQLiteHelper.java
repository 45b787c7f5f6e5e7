package com.calralix.airquality.utilities;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.calralix.airquality.City;

import java.util.ArrayList;

/**
 * Each public method opens and closes its own database connection, so no handle outlives a call.
 */
public class PM25SQLiteHelper extends SQLiteOpenHelper {

    // database version and name
    private static final int DATABASE_VERSION = 2;
    private static final String DATABASE_NAME = "PM25DB";

    // two tables
    public static final String CITY_TABLE = "CITIES";
    public static final String GROUP_TABLE = "GROUPS";

    // constructor
    public PM25SQLiteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // create table if not exist
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Fresh installs get the current schema, including city_group and the group table,
        // straight away. onUpgrade runs only for existing databases.
        createCityTable(db);
        createGroupTable(db);
    }

    // create city table
    private void createCityTable(SQLiteDatabase db) {
        String query = "CREATE TABLE " + CITY_TABLE + " ("
                + "id INTEGER PRIMARY KEY, "
                + "city_id TEXT, "
                + "name TEXT, "
                + "lat REAL, "
                + "lng REAL, "
                + "city_group TEXT, "
                + "available INTEGER, "
                + "is_default INTEGER, "
                + "selected INTEGER DEFAULT 0, "
                + "is_primary INTEGER DEFAULT 0 "
                + ")";
        db.execSQL(query);
    }

    // create group table
    private void createGroupTable(SQLiteDatabase db) {
        String query = "CREATE TABLE " + GROUP_TABLE + " ("
                + "id INTEGER PRIMARY KEY, "
                + "city_group TEXT "
                + ")";
        db.execSQL(query);
    }

    // update city list
    public void updateCityList(ArrayList<City> cities) {

        // delete all rows in current table
        SQLiteDatabase db = getWritableDatabase();
        db.delete(CITY_TABLE, null, null);

        // insert new rows
        for(int i = 0; i < cities.size(); i ++) {

            // city
            City c = cities.get(i);

            // The id is auto incremented
            ContentValues data = new ContentValues();
            // Ids come from INTEGER PRIMARY KEY in insertion order. The "ORDER BY id" in
            // getCityList relies on this to return the list order passed in.
            data.put("city_id", c.id);
            data.put("name", c.name);
            data.put("lat", c.lat);
            data.put("lng", c.lng);
            data.put("city_group", c.group);
            data.put("available", c.available);
            data.put("is_default", c.is_default);
            data.put("is_primary", c.is_primary);
            data.put("selected", c.selected);

            // insert row
            db.insert(CITY_TABLE, null, data);
        }

        // close connection
        db.close();
    }

    // return a list of city
    public ArrayList<City> getCityList(boolean selected_only) {

        // initiate city list
        ArrayList<City> cities = new ArrayList<>();

        // read data from database
        SQLiteDatabase db = getReadableDatabase();
        String query;
        if(selected_only) {
            // The primary city comes first, then cities in the order they were stored.
            query = "SELECT city_id, name, lat, lng, available, is_default, selected, is_primary, city_group  FROM " + CITY_TABLE + " WHERE selected = 1 ORDER BY is_primary DESC, id ASC";
        } else {
            query = "SELECT city_id, name, lat, lng, available, is_default, selected, is_primary, city_group  FROM " + CITY_TABLE + " ORDER BY is_primary DESC, id ASC";
        }
        Cursor cursor = db.rawQuery(query, null);

        // loop through result set and create city objects
        cursor.moveToFirst();
        // On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and an empty list is returned.
        while(cursor.isAfterLast() == false) {

            // create new city and add to list
            City c = new City();
            // These indexes follow the SELECT column order, so change both together.
            c.id = cursor.getString(0);
            c.name = cursor.getString(1);
            c.lat = cursor.getDouble(2);
            c.lng = cursor.getDouble(3);
            c.available = cursor.getInt(4);
            c.is_default = cursor.getInt(5);
            c.selected = cursor.getInt(6);
            c.is_primary = cursor.getInt(7);
            c.group = cursor.getString(8);
            cities.add(c);

            // move to next row
            cursor.moveToNext();
        }

        // close connection
        cursor.close();
        db.close();
        return cities;

    }

    // update group table
    public void updateGroups(ArrayList<String> groups) {

        // delete all rows in current table
        SQLiteDatabase db = getWritableDatabase();
        db.delete(GROUP_TABLE, null, null);

        // insert new rows
        for(int i = 0; i < groups.size(); i ++) {

            ContentValues data = new ContentValues();
            data.put("city_group", groups.get(i));

            // insert row
            db.insert(GROUP_TABLE, null, data);
        }

        // close connection
        db.close();
    }

    // get a list of groups
    public ArrayList<String> getGroups() {

        // initiate the group list
        ArrayList<String> groups = new ArrayList<>();

        // read data from database
        SQLiteDatabase db = getReadableDatabase();
        // getString(1) below depends on column order (id, city_group) in this SELECT *.
        String query = "SELECT * FROM " + GROUP_TABLE + " ORDER BY id ASC";
        Cursor cursor = db.rawQuery(query, null);

        // loop through result set and collect group names
        cursor.moveToFirst();
        while(cursor.isAfterLast() == false) {

            // add group to list
            groups.add(cursor.getString(1));

            // move to next row
            cursor.moveToNext();
        }

        // close connection
        cursor.close();
        db.close();
        return groups;

    }

    // add group column to city table and create group table
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldversion, int newversion) {

        // if old version is older
        if(oldversion < newversion) {

            // version 1 to version 2
            if(newversion == 2) {
                // The only upgrade handled is to version 2, which adds the column a version-1
                // table lacked.
                String query = "ALTER TABLE " + CITY_TABLE + " ADD COLUMN city_group TEXT";
                db.execSQL(query);
            }
        }

        // create group table
        if(newversion == 2) {
            // Version-1 databases had no group table, and onCreate does not run for them, so it is
            // created here.
            String query = "CREATE TABLE " + GROUP_TABLE + " ("
                    + "id INTEGER PRIMARY KEY, "
                    + "city_group TEXT "
                    + ")";
            db.execSQL(query);
        }

    }
}
