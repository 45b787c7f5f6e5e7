package com.velvovik.usagetracker.task;

import android.content.Context;
import android.os.AsyncTask;

import com.velvovik.usagetracker.database.DatabaseHelper;
import com.velvovik.usagetracker.model.RecordIdFilter;
import com.velvovik.utils.Constants;

/**
 * Sets the records of one type that the filter names as failed back to not sending, off the main
 * thread, so the next send takes them again.
 */
public class ResetSendStatusTask extends AsyncTask<Void, Void, Integer> {

    private Context ctx;
    private int type;
    private RecordIdFilter filter;

    public ResetSendStatusTask(Context ctx, int type, RecordIdFilter filter) {
        this.ctx = ctx.getApplicationContext();
        this.type = type;
        this.filter = filter;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        switch (type) {
            case Constants.USER:
                return db.resetSentStatusUser(filter);
            case Constants.VIEW:
                return db.resetSentStatusView(filter);
            case Constants.EVENT:
                return db.resetSentStatusEvent(filter);
            default:
                return 0;
        }
    }
}
