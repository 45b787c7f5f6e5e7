/*
 * Declares the view table's name, columns and the create and drop statements DatabaseHelper uses
 * in onCreate and onUpgrade.
 */
package com.velvovik.usagetracker.database;

import android.provider.BaseColumns;

public final class FeedViewContract {

    public static abstract class FeedView implements BaseColumns {
        public static final String TABLE_NAME = "view";
        public static final String COLUMN_NAME_REC_ID = "rec_id";
        public static final String COLUMN_NAME_PAGE_NAME = "page_name";
        /**
         * Start and end times are stored as TEXT from String.valueOf of a long and read back with
         * Long.parseLong, so a null or non-numeric value makes getRecordView throw
         * NumberFormatException.
         */
        public static final String COLUMN_NAME_DT_START = "dt_start";
        public static final String COLUMN_NAME_DT_END = "dt_end";
        /**
         * Defaults to 0 (not sending), so each new row is picked up by the next
         * flagAndQueryRecords call.
         */
        public static final String COLUMN_NAME_SENDING = "sending";

        public static final String CREATE_VIEW_TABLE =
                "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY," +
                        COLUMN_NAME_REC_ID + " TEXT NOT NULL," +
                        COLUMN_NAME_PAGE_NAME + " TEXT, " +
                        COLUMN_NAME_DT_START + " TEXT, " +
                        COLUMN_NAME_DT_END + " TEXT, " +
                        COLUMN_NAME_SENDING + " INTEGER DEFAULT 0" +
                        " )";

        public static final String SQL_DELETE_VIEW = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}
