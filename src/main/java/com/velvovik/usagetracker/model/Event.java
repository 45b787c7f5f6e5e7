/*
 * The short constructor draws the rec_id from Helper.randInt over 1 to Integer.MAX_VALUE - 1 and
 * keeps it as a string. getId parses it back to an int. Pairs of getters return the same fields
 * under two names. toJson tags the object with the EVENT type and puts the rec_id, name, value and
 * time, but it leaves out the page.
 */
package com.velvovik.usagetracker.model;

import com.velvovik.utils.Constants;
import com.velvovik.utils.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One event (a name and an optional value) logged on a page at a time in milliseconds, stored in
 * the event table under a numeric rec_id.
 */
public class Event {

    private String page;
    private String name;
    private String value;
    private long time;
    private String recId;

    public Event(String page, String name, String value, long time) {
        // Keeping the random id within int range lets getId parse it back.
        this(page, name, value, time, String.valueOf(Helper.randInt(1, Integer.MAX_VALUE - 1)));
    }

    /**
     * Takes an existing rec_id as given instead of drawing a new one.
     */
    public Event(String page, String name, String value, long time, String recId) {
        this.page = page;
        this.name = name;
        this.value = value;
        this.time = time;
        this.recId = recId;
    }

    public String getRecId() {
        return recId;
    }

    public int getId() {
        // Throws NumberFormatException when recId is not a decimal int, for example a non-numeric
        // id passed to the five-argument constructor.
        return Integer.parseInt(recId);
    }

    public String getEventPage() {
        return page;
    }

    public String getPage() {
        return page;
    }

    public String getEventName() {
        return name;
    }

    public String getEventTag() {
        return name;
    }

    public String getEventValue() {
        return value;
    }

    public String getValue() {
        return value;
    }

    public long getEventTime() {
        return time;
    }

    public long getTimestamp() {
        return time;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(Constants.U_TYPE, Constants.EVENT);
            json.put(Constants.REC_ID, recId);
            json.put(Constants.U_NAME, name);
            json.put(Constants.U_VALUE, value);
            json.put(Constants.U_DT_EVENT, time);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
