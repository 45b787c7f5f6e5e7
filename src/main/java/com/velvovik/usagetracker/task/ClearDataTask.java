package com.velvovik.usagetracker.task;

import android.content.Context;
import android.os.AsyncTask;

import com.velvovik.usagetracker.database.DatabaseHelper;
import com.velvovik.usagetracker.model.RecordIdFilter;
import com.velvovik.utils.Constants;

/**
 * Removes records of one type off the main thread: after a send, those flagged for sending and
 * named by the filter as sent; otherwise all of them.
 */
public class ClearDataTask extends AsyncTask<Void, Void, Integer> {

    private Context ctx;
    private boolean isSendComplete;
    private int type;
    private RecordIdFilter filter;

    public ClearDataTask(Context ctx, boolean isSendComplete, int type, RecordIdFilter filter) {
        this.ctx = ctx.getApplicationContext();
        this.isSendComplete = isSendComplete;
        this.type = type;
        this.filter = filter;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        switch (type) {
            case Constants.USER:
                return db.removeRecordUser(isSendComplete, filter);
            case Constants.VIEW:
                return db.removeRecordView(isSendComplete, filter);
            case Constants.EVENT:
                return db.removeRecordEvent(isSendComplete, filter);
            default:
                return 0;
        }
    }
}
