/*
 * Keeps a local SQLite database with one intake table that holds a daily summary of calculation
 * results. saveIntakeRecord stamps each row with today's month and day. It removes any row that
 * already has that date and then inserts the new row, so the table holds at most one row per date.
 */
package com.calralix.airquality.intake;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.Calendar;

public class IntakeDBHelper extends SQLiteOpenHelper {

	private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "intake.db";
    
	public IntakeDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Column types match the values put in saveIntakeRecord, and timestamp holds epoch
		// milliseconds.
		String table_sql = "CREATE TABLE intake (id INTEGER PRIMARY KEY AUTOINCREMENT, date TEXT, intake_total INTEGER, intake_avg REAL, outdoor REAL, mask REAL, purifier REAL, local_scale INTEGER, china_scale INTEGER, timestamp INTEGER)";
		db.execSQL(table_sql);
	}

	/**
	 * With the version fixed at 1, no upgrade is triggered and no migration runs.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
	
	public void saveIntakeRecord(CalculationResults result) {
		Calendar cal = Calendar.getInstance();
		String month = Integer.toString(cal.get(Calendar.MONTH) + 1);
		if(month.length() == 1) {
			month = "0" + month;
		}
		String day = Integer.toString(cal.get(Calendar.DAY_OF_MONTH));
		if(day.length() == 1) {
			day = "0" + day;
		}
		// For example, 5 March gives month "03" and day "05", so the date is "03/05"; no year is
		// stored.
		String date = month + "/" + day;
		
		SQLiteDatabase db = this.getWritableDatabase();
		
		// delete existing records with the same date
		db.delete("intake", "date = '" + date + "'", null);
		
		// insert a new record
		long now = System.currentTimeMillis();
		ContentValues values = new ContentValues();
		values.put("date", date);
		values.put("intake_total", result.S);
		values.put("intake_avg", result.U);
		values.put("outdoor", result.outdoor);
		values.put("mask", result.mask);
		values.put("purifier", result.purifier);
		values.put("local_scale", result.P_local);
		values.put("china_scale", result.P_china);
		values.put("timestamp", now);
		db.insert("intake", null, values);
		
		db.close();
	}
	
}
