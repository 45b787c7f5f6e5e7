/*
 * Defines the event table's name, columns and the create and drop statements that DatabaseHelper
 * runs in onCreate and in onUpgrade, where an upgrade drops the table and recreates it empty.
 */
package com.velvovik.usagetracker.database;

import android.provider.BaseColumns;

public final class FeedEventContract {

    public static abstract class FeedEvent implements BaseColumns {
        public static final String TABLE_NAME = "event";
        /**
         * buildInClause uses this constant to filter every table, so the user and view rec_id
         * columns must keep the same name.
         */
        public static final String COLUMN_NAME_REC_ID = "rec_id";
        public static final String COLUMN_NAME_EVENT_PAGE = "event_page";
        public static final String COLUMN_NAME_EVENT_NAME = "event_name";
        public static final String COLUMN_NAME_EVENT_VALUE = "event_value";
        public static final String COLUMN_NAME_DT_EVENT = "dt_event";
        /**
         * Defaults to 0, DatabaseHelper's not-sending value, so each new event stays unflagged
         * until flagAndQueryRecords sets it to 1.
         */
        public static final String COLUMN_NAME_SENDING = "sending";

        public static final String CREATE_EVENT_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_REC_ID + " TEXT NOT NULL," +
                        COLUMN_NAME_EVENT_PAGE + " TEXT, " +
                        COLUMN_NAME_EVENT_NAME + " TEXT, " +
                        COLUMN_NAME_EVENT_VALUE + " TEXT, " +
                        COLUMN_NAME_DT_EVENT + " TEXT, " +
                        COLUMN_NAME_SENDING + " INTEGER DEFAULT 0" +
                        " )";

        public static final String SQL_DELETE_EVENTS = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}
