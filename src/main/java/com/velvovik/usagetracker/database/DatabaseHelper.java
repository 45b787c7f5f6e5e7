package com.velvovik.usagetracker.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.velvovik.usagetracker.database.FeedEventContract.FeedEvent;
import com.velvovik.usagetracker.database.FeedUserContract.FeedUser;
import com.velvovik.usagetracker.database.FeedViewContract.FeedView;
import com.velvovik.usagetracker.model.Event;
import com.velvovik.usagetracker.model.RecordIdFilter;
import com.velvovik.usagetracker.model.UserId;
import com.velvovik.usagetracker.model.PageView;
import com.velvovik.utils.Constants;
import com.velvovik.utils.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stores user ids, page views and events until they are sent. Data type 0 is the user table, 1 the
 * view table and 2 the event table. Each row goes from sending 0 to 1 when it is read for sending,
 * then is either deleted or set back to 0.
 */
public class DatabaseHelper extends SQLiteOpenHelper {

    private final String tag = DatabaseHelper.class.getSimpleName();

    public static final int DATABASE_VERSION = 2;
    public static final String DATABASE_NAME = "UsageTracker.db";
    /**
     * Values of each table's sending column. New rows get 0 from the column default, because the
     * insert code never sets it.
     */
    public static final int FLAG_DATA_NOT_SENDING = 0;
    public static final int FLAG_DATA_SENDING = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(FeedUser.CREATE_USER_TABLE);
        db.execSQL(FeedView.CREATE_VIEW_TABLE);
        db.execSQL(FeedEvent.CREATE_EVENT_TABLE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Any version change drops all three tables, so unsent rows are lost. The drops must come
        // first, because CREATE TABLE IF NOT EXISTS would otherwise keep the old table
        // definitions.
        db.execSQL(FeedUser.SQL_DELETE_USERS);
        db.execSQL(FeedView.SQL_DELETE_VIEW);
        db.execSQL(FeedEvent.SQL_DELETE_EVENTS);

        db.execSQL(FeedUser.CREATE_USER_TABLE);
        db.execSQL(FeedView.CREATE_VIEW_TABLE);
        db.execSQL(FeedEvent.CREATE_EVENT_TABLE);
    }

    /**
     * Generic method for inserting data into the database
     *
     * @param dataType Type of data requested
     * @param data     data we wish to store
     * @return row Id of inserted data
     */
    public long insertRecord(int dataType, HashMap<String, String> data) {

        // dataType must be 0, 1 or 2, the same numbering getTableName uses.
        String tableName = getTableName(dataType);

        if (tableName == null) {
            Log.e(tag, "Unknown data type requested");
            // An unknown type returns 0 without opening the database.
            return 0L;
        }

        SQLiteDatabase db = this.getWritableDatabase();

        // With CONFLICT_IGNORE below, a row that breaks a constraint, such as a repeated id_type
        // and id_value pair in the user table, is skipped instead of throwing.
        ContentValues values = new ContentValues();
        // Every key must be a column of the chosen table, and all values are stored as text.
        for (Map.Entry<String, String> entry : data.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }

        // Insert the new row, returning the primary key value of the new row
        long newRowId = db.insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE);

        // The database is closed after every operation, so each call opens it again.
        db.close();

        return newRowId;
    }

    /**
     * Method for inserting user data into the database
     *
     * @param uobj User object
     * @return row Id of inserted data
     */
    public long addRecordUser(UserId uobj) {
        HashMap<String, String> structuredData = new HashMap<>();

        structuredData.put(FeedUser.COLUMN_NAME_REC_ID, uobj.getRecId());
        structuredData.put(FeedUser.COLUMN_NAME_ID_TYPE, uobj.getIdType());
        structuredData.put(FeedUser.COLUMN_NAME_ID_VALUE, uobj.getIdValue());

        return insertRecord(Constants.USER, structuredData);
    }

    /**
     * Method for inserting view data into the database
     *
     * @param vobj View object
     * @return row Id of inserted data
     */
    public long addRecordView(PageView vobj) {
        HashMap<String, String> structuredData = new HashMap<>();

        structuredData.put(FeedView.COLUMN_NAME_REC_ID, vobj.getRecId());
        structuredData.put(FeedView.COLUMN_NAME_PAGE_NAME, vobj.getPageName());
        // Times are stored as the decimal text of the long, e.g. 1500 becomes "1500", so
        // getRecordView can read them back with Long.parseLong.
        structuredData.put(FeedView.COLUMN_NAME_DT_START, String.valueOf(vobj.getStartTime()));
        structuredData.put(FeedView.COLUMN_NAME_DT_END, String.valueOf(vobj.getEndTime()));

        return insertRecord(Constants.VIEW, structuredData);
    }

    /**
     * Method for inserting event data into the database
     *
     * @param eobj Event object
     * @return row Id of inserted data
     */
    public long addRecordEvent(Event eobj) {
        HashMap<String, String> structuredData = new HashMap<>();

        structuredData.put(FeedEvent.COLUMN_NAME_REC_ID, eobj.getRecId());
        structuredData.put(FeedEvent.COLUMN_NAME_EVENT_PAGE, eobj.getEventPage());
        structuredData.put(FeedEvent.COLUMN_NAME_EVENT_NAME, eobj.getEventName());
        structuredData.put(FeedEvent.COLUMN_NAME_EVENT_VALUE, eobj.getEventValue());
        structuredData.put(FeedEvent.COLUMN_NAME_DT_EVENT, String.valueOf(eobj.getEventTime()));

        return insertRecord(Constants.EVENT, structuredData);
    }

    /**
     * Removes the records flagged for sending, or all records if hasFilter is false
     *
     * @param dataType      Type of data requested
     * @param hasFilter     if true we only remove those records with ids as specified by the filterObj
     * @param filterIdsObj  filter object
     * @return number of rows affected
     */
    private int removeSentRecords(int dataType, boolean hasFilter, RecordIdFilter filterIdsObj) {
        Log.i(tag, "Removing sent records");
        String tableName = getTableName(dataType);
        String columnName = getSendingColumnName(dataType);
        int numberOfRowsAffected = 0;

        if (tableName == null || columnName == null) {
            Log.e(tag, "Unknown data type requested");
        } else {

            SQLiteDatabase db = this.getWritableDatabase();

            // filterIdsObj is only read on this branch, so it may be null when hasFilter is false.
            // Only rows with sending = 1 are deleted, and with no id list every such row goes.
            if (hasFilter) {
                String whereClause = columnName + "=?";

                // Deletion uses getIdsToRemove, while resetting uses getIdsToReset.
                ArrayList<String> inIds = filterIdsObj.getIdsToRemove(); //selects the records
                if (inIds != null) {
                    String inQuery = buildInClause(inIds);
                    Log.i(tag, "DELETE InClause: " + inQuery);
                    whereClause += inQuery;
                }
                Log.i(tag, "DELETE WhereClause " + whereClause);

                // Delete matching rows
                numberOfRowsAffected = db.delete(
                        tableName,  // The table to delete from
                        whereClause,  // The WHERE clause
                        new String[]{Integer.toString(FLAG_DATA_SENDING)}   // only rows flagged for sending
                );
            } else {
                // Delete all
                numberOfRowsAffected = db.delete(
                        tableName,  // The table to delete from
                        null,  // no WHERE clause
                        null    //no selection arguments
                );
            }

            Log.i(tag, "Deleted " + numberOfRowsAffected + " records");

            db.close();
        }

        return numberOfRowsAffected;
    }

    /**
     * Method to remove all the user data records that have been sent to the server
     * @param hasFilter if true we only remove those records with ids as specified by the filterObj
     * @param filterObj filter object
     * @return number of row affected
     */
    public int removeRecordUser(boolean hasFilter, RecordIdFilter filterObj) {
        return removeSentRecords(Constants.USER,
                hasFilter, filterObj);
    }

    /**
     * Method to remove all the view records that have been sent to the server
     * @param hasFilter if true we only remove those records with ids as specified by the filterObj
     * @param filterObj filter object
     * @return number of row affected
     */
    public int removeRecordView(boolean hasFilter, RecordIdFilter filterObj) {
        return removeSentRecords(Constants.VIEW,
                hasFilter, filterObj);
    }

    /**
     * Method to remove all the event records that have been sent to the server
     * @param hasFilter if true we only remove those records with ids as specified by the filterObj
     * @param filterObj filter object
     * @return number of row affected
     */
    public int removeRecordEvent(boolean hasFilter, RecordIdFilter filterObj) {
        return removeSentRecords(Constants.EVENT,
                hasFilter, filterObj);
    }

    /**
     * Clears the sending flag of records flagged for sending, optionally limited to the filter's ids
     */
    private int resetSentRecords(int dataType, RecordIdFilter filterIdsObj) {
        // filterIdsObj must not be null, since getIdsToReset is always called on it. Rows set back
        // to 0 are picked up again by the next flagAndQueryRecords call.
        Log.i(tag, "Resetting sent status");
        String tableName = getTableName(dataType);
        String columnName = getSendingColumnName(dataType);
        int numberOfRowsAffected = 0;

        if (tableName == null || columnName == null) {
            Log.e(tag, "Unknown data type requested");
        } else {
            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(columnName, FLAG_DATA_NOT_SENDING);

            // Only rows still flagged for sending are cleared. Rows inserted after the flag step
            // already hold 0 and are left alone.
            String whereClause = columnName + "=?";

            ArrayList<String> inIds = filterIdsObj.getIdsToReset(); //selects the records
            if (inIds != null) {
                String inQuery = buildInClause(inIds);
                Log.i(tag, "RESET InClause: " + inQuery);
                whereClause += inQuery;
            }

            Log.i(tag, "RESET WhereClause " + whereClause);

            numberOfRowsAffected = db.update(
                    tableName,
                    values,
                    whereClause,
                    new String[]{Integer.toString(FLAG_DATA_SENDING)});

            Log.i(tag, "Resetted " + numberOfRowsAffected + " records");

            db.close();
        }

        return numberOfRowsAffected;
    }

    /**
     * Reset the send status of all view records in table
     *
     * @param filterObj filter object
     * @return number of row affected
     */
    public int resetSentStatusView(RecordIdFilter filterObj) {
        return resetSentRecords(Constants.VIEW, filterObj);
    }

    /**
     * reset the send status of all user data records in table
     *
     * @param filterObj filter object
     * @return number of row affected
     */
    public int resetSentStatusUser(RecordIdFilter filterObj) {
        return resetSentRecords(Constants.USER, filterObj);
    }

    /**
     * reset the send status of all event records in table
     *
     * @param filterObj filter object
     * @return number of row affected
     */
    public int resetSentStatusEvent(RecordIdFilter filterObj) {
        return resetSentRecords(Constants.EVENT, filterObj);
    }

    /**
     * Returns a fragment to append to an existing WHERE clause, e.g. ids [a, b'c] give " AND
     * rec_id IN ('a','b''c')". Each id is quoted, with embedded single quotes doubled, so it stays
     * one SQL string literal. The column name comes from FeedEvent, and all three tables call it
     * rec_id. An empty list gives "IN ()", which SQLite treats as matching no rows.
     */
    private String buildInClause(ArrayList<String> ids) {
        StringBuilder sb = new StringBuilder();

        sb.append(" AND ")
                .append(FeedEvent.COLUMN_NAME_REC_ID)
                .append(" IN (");

        String separator = "";
        for (String id : ids) {
            // String.valueOf turns a null id into the text "null".
            sb.append(separator)
                    .append("'")
                    .append(String.valueOf(id).replace("'", "''"))
                    .append("'");
            // The separator is empty before the first id and a comma after it.
            separator = ",";
        }

        sb.append(")");

        return sb.toString();
    }

    /**
     * Flag all unflagged records for pending sent and
     * return an array list of them
     *
     * @param dataType Type of data requested
     * @return rows as column-value maps, or null for an unknown data type
     */
    private List flagAndQueryRecords(int dataType) {
        String tableName = getTableName(dataType);
        String columnName = getSendingColumnName(dataType);
        List<HashMap<String, String>> allRows = null;

        if (tableName == null || columnName == null) {
            Log.e(tag, "Unknown data type requested");
        } else {
            allRows = new ArrayList<>();

            SQLiteDatabase db = this.getWritableDatabase();

            ContentValues values = new ContentValues();
            values.put(columnName, FLAG_DATA_SENDING);

            // Marking 0 to 1 first and then reading every row at 1 means the result also holds
            // rows flagged by an earlier call that were neither removed nor reset.
            String whereClause = columnName + "=?";

            // update the rows that do not have SENDING FLAG
            int numberOfRowsAffected = db.update(
                    tableName,                            // The table to update
                    values,  // The values to update
                    whereClause,   // The columns for the where clause
                    new String[]{Integer.toString(FLAG_DATA_NOT_SENDING)}           // only rows not yet flagged
            );

            Log.i(tag, "Flagged " + numberOfRowsAffected + " records for sending");

            db.close();

            db = this.getReadableDatabase();

            Cursor cursor = db.query(
                    tableName,  // The table to query
                    null,             // The array of columns to return (pass null to get all)
                    whereClause,              // The columns for the WHERE clause
                    new String[]{Integer.toString(FLAG_DATA_SENDING)},  // only rows flagged for sending
                    null,                     // don't group the rows
                    null,                     // don't filter by row groups
                    null                      // default sort order
            );

            Log.i(tag, "Retrieved " + cursor.getCount() + " values for sending");

            //iterate and store array list
            if (cursor.moveToFirst()) {
                do {
                    // Every column, including _id and sending, is copied as text into a map, so
                    // the returned list does not need the cursor or the database after close.
                    HashMap<String, String> row = new HashMap<String, String>();
                    int nColumns = cursor.getColumnCount();
                    for (int i = 0; i < nColumns; i++) {
                        String colName = cursor.getColumnName(i);
                        String dataUnit = cursor.getString(i);
                        row.put(colName, dataUnit);
                    }
                    allRows.add(row);
                } while (cursor.moveToNext()); // move to the next record
            }

            cursor.close();
            db.close();
        }

        // Null only for an unknown data type; otherwise a list, empty when nothing is flagged.
        return allRows;
    }

    /**
     * Method to get all the user data records
     * @return a list of user event object
     */
    public List getRecordUser() {
        List<UserId> results = new ArrayList<>();

        // Type 0 is always known, so the list is never null here. The query returns all columns,
        // so containsKey holds for every row, and a NULL column value is passed on as null.
        List<HashMap<String, String>> allRows = flagAndQueryRecords(Constants.USER);

        //iterate and add to the output array list
        for (HashMap<String, String> row : allRows) {
            if (row.containsKey(FeedUser.COLUMN_NAME_ID_TYPE) &&
                    row.containsKey(FeedUser.COLUMN_NAME_ID_VALUE)) {
                UserId uobj = new UserId(row.get(FeedUser.COLUMN_NAME_ID_TYPE),
                        row.get(FeedUser.COLUMN_NAME_ID_VALUE),
                        row.get(FeedUser.COLUMN_NAME_REC_ID));
                results.add(uobj);
            }
        }

        return results;
    }

    /**
     * Method to get all the page view records
     * @return a list of page view object
     */
    public List getRecordView() {
        List<PageView> results = new ArrayList<>();

        List<HashMap<String, String>> allRows = flagAndQueryRecords(Constants.VIEW);

        //iterate and add to the output array list
        for (HashMap<String, String> row : allRows) {
            if (row.containsKey(FeedView.COLUMN_NAME_PAGE_NAME) &&
                    row.containsKey(FeedView.COLUMN_NAME_DT_START) && row.containsKey(FeedView.COLUMN_NAME_DT_END)) {
                // Long.parseLong throws NumberFormatException if a time is NULL or not a number.
                // Rows written by addRecordView always hold String.valueOf of a long.
                PageView vobj = new PageView(row.get(FeedView.COLUMN_NAME_PAGE_NAME),
                        Long.parseLong(row.get(FeedView.COLUMN_NAME_DT_START)),
                        Long.parseLong(row.get(FeedView.COLUMN_NAME_DT_END)),
                        row.get(FeedView.COLUMN_NAME_REC_ID));

                results.add(vobj);
            }
        }

        return results;
    }

    /**
     * Method that returns all event records
     * @return a list of event objects
     */
    public List getRecordEvent() {
        List<Event> results = new ArrayList<>();

        List<HashMap<String, String>> allRows = flagAndQueryRecords(Constants.EVENT);

        //iterate and add to the output array list
        for (HashMap<String, String> row : allRows) {
            if (row.containsKey(FeedEvent.COLUMN_NAME_EVENT_NAME) &&
                    row.containsKey(FeedEvent.COLUMN_NAME_EVENT_VALUE) && row.containsKey(FeedEvent.COLUMN_NAME_DT_EVENT)) {
                // event_page is not part of the check above and may be null.
                Event eobj = new Event(row.get(FeedEvent.COLUMN_NAME_EVENT_PAGE),
                        row.get(FeedEvent.COLUMN_NAME_EVENT_NAME),
                        row.get(FeedEvent.COLUMN_NAME_EVENT_VALUE),
                        Long.parseLong(row.get(FeedEvent.COLUMN_NAME_DT_EVENT)),
                        row.get(FeedEvent.COLUMN_NAME_REC_ID));

                results.add(eobj);
            }
        }

        return results;
    }

    /**
     * Get the correct table's name
     *
     * @param dataType Type of data requested
     * @return table name, or null if the data type is unrecognised
     */
    private String getTableName(int dataType) {
        String tableName;

        // These numbers must match the ones used by the add, remove, reset and get methods and by
        // getSendingColumnName.
        switch (dataType) {
            case Constants.USER:
                tableName = FeedUser.TABLE_NAME;
                break;
            case Constants.VIEW:
                tableName = FeedView.TABLE_NAME;
                break;
            case Constants.EVENT:
                tableName = FeedEvent.TABLE_NAME;
                break;
            default:
                Log.e(tag, "Unrecognised table requested: " + dataType);
                tableName = null;
        }

        return tableName;
    }

    /**
     * Get the correct column name for sending
     *
     * @param dataType Type of data
     * @return column name
     */
    private String getSendingColumnName(int dataType) {
        String columnName;

        // Each data type must map to the same table as in getTableName.
        switch (dataType) {
            case Constants.USER:
                columnName = FeedUser.COLUMN_NAME_SENDING;
                break;
            case Constants.VIEW:
                columnName = FeedView.COLUMN_NAME_SENDING;
                break;
            case Constants.EVENT:
                columnName = FeedEvent.COLUMN_NAME_SENDING;
                break;
            default:
                Log.e(tag, "Unrecognised column requested : " + dataType);
                columnName = null;
        }

        return columnName;
    }
}
