package com.velvovik.usagetracker.model;

import java.util.ArrayList;

/**
 * The outcome of one send: whether all went through, and the ids of the records that were sent
 * (to remove) and of those that failed (to send again). A null list stands for every record
 * flagged for sending.
 */
public class RecordIdFilter {

    private boolean success;
    private ArrayList<Integer> sentIds;
    private ArrayList<Integer> failedIds;

    public RecordIdFilter(boolean success, ArrayList<Integer> sentIds, ArrayList<Integer> failedIds) {
        this.success = success;
        this.sentIds = sentIds;
        this.failedIds = failedIds;
    }

    public boolean isSuccess() {
        return success;
    }

    /** The rec_id values of the sent records, or null. */
    public ArrayList<String> getIdsToRemove() {
        return toRecIds(sentIds);
    }

    /** The rec_id values of the records that failed, or null. */
    public ArrayList<String> getIdsToReset() {
        return toRecIds(failedIds);
    }

    private static ArrayList<String> toRecIds(ArrayList<Integer> ids) {
        if (ids == null) {
            return null;
        }
        ArrayList<String> recIds = new ArrayList<String>();
        for (Integer id : ids) {
            recIds.add(String.valueOf(id));
        }
        return recIds;
    }
}
