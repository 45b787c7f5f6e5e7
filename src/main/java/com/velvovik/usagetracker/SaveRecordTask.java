/*
 * Each constructor fills one of the three record fields. doInBackground checks them in a fixed
 * order: user, then view, and otherwise event. The type constant it returns reaches onPostExecute
 * on the main thread, which passes it to UsageTracker.sendDataIfNeeded, so a send is considered
 * only after the record is in the database.
 */
package com.velvovik.usagetracker;

import android.content.Context;
import android.os.AsyncTask;

import com.velvovik.usagetracker.database.DatabaseHelper;
import com.velvovik.usagetracker.model.Event;
import com.velvovik.usagetracker.model.PageView;
import com.velvovik.usagetracker.model.UserId;
import com.velvovik.utils.Constants;

/**
 * Stores one record in the tracker's database off the main thread, then lets UsageTracker send the
 * records of that type if its send mode asks for it.
 */
public class SaveRecordTask extends AsyncTask<Void, Void, Integer> {

    private Context ctx;
    private UserId userId;
    private PageView view;
    private Event event;

    public SaveRecordTask(Context ctx, UserId userId) {
        // The task keeps the application context, so it holds no activity that may finish before
        // the task runs.
        this.ctx = ctx.getApplicationContext();
        this.userId = userId;
    }

    public SaveRecordTask(Context ctx, PageView view) {
        this.ctx = ctx.getApplicationContext();
        this.view = view;
    }

    public SaveRecordTask(Context ctx, Event event) {
        this.ctx = ctx.getApplicationContext();
        this.event = event;
    }

    @Override
    protected Integer doInBackground(Void... params) {
        DatabaseHelper db = new DatabaseHelper(ctx);
        if (userId != null) {
            db.addRecordUser(userId);
            return Constants.USER;
        } else if (view != null) {
            db.addRecordView(view);
            return Constants.VIEW;
        } else {
            // Reached whenever neither userId nor view was set, which is the case after the Event
            // constructor.
            db.addRecordEvent(event);
            return Constants.EVENT;
        }
    }

    @Override
    protected void onPostExecute(Integer type) {
        UsageTracker.sendDataIfNeeded(ctx, type);
    }
}
