/*
 * Holds the user table's name, columns and the SQL that DatabaseHelper executes to create it, and
 * on upgrade to drop it first.
 */
package com.velvovik.usagetracker.database;

import android.provider.BaseColumns;

public final class FeedUserContract {

    public static abstract class FeedUser implements BaseColumns {
        public static final String TABLE_NAME = "user";
        public static final String COLUMN_NAME_REC_ID = "rec_id";
        public static final String COLUMN_NAME_ID_TYPE = "id_type";
        public static final String COLUMN_NAME_ID_VALUE = "id_value";
        public static final String COLUMN_NAME_SENDING = "sending";

        /**
         * The UNIQUE id_type and id_value pair, with insertRecord's CONFLICT_IGNORE insert, makes
         * adding an existing pair a no-op that returns -1 instead of a new row id; a null rec_id
         * is skipped the same way.
         */
        public static final String CREATE_USER_TABLE =
                "CREATE TABLE IF NOT EXISTS " +
                        TABLE_NAME + " (" +
                        _ID + " INTEGER PRIMARY KEY, " +
                        COLUMN_NAME_REC_ID + " TEXT NOT NULL," +
                        COLUMN_NAME_ID_TYPE + " TEXT," +
                        COLUMN_NAME_ID_VALUE + " TEXT, " +
                        COLUMN_NAME_SENDING + " INTEGER DEFAULT 0, CONSTRAINT idCombo UNIQUE (" +
                        COLUMN_NAME_ID_TYPE + ", " + COLUMN_NAME_ID_VALUE + ") )";


        public static final String SQL_DELETE_USERS = "DROP TABLE IF EXISTS " + TABLE_NAME;
    }
}
