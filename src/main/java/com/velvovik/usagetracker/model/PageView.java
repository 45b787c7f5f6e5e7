package com.velvovik.usagetracker.model;

import com.velvovik.utils.Constants;
import com.velvovik.utils.Helper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One visit of a page, from its start to its end in milliseconds, stored in the view table under
 * a numeric rec_id. It is sent as its start time and its period (end - start).
 */
public class PageView {

    private String pageName;
    private long startTime;
    private long endTime;
    private String recId;

    public PageView(String pageName, long startTime, long endTime) {
        this(pageName, startTime, endTime, String.valueOf(Helper.randInt(1, Integer.MAX_VALUE - 1)));
    }

    public PageView(String pageName, long startTime, long endTime, String recId) {
        this.pageName = pageName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.recId = recId;
    }

    public String getRecId() {
        return recId;
    }

    public int getId() {
        return Integer.parseInt(recId);
    }

    public String getPageName() {
        return pageName;
    }

    public String getPage() {
        return pageName;
    }

    public long getStartTime() {
        return startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public long getTimestamp() {
        return startTime;
    }

    public long getPeriod() {
        return endTime - startTime;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put(Constants.U_TYPE, Constants.VIEW);
            json.put(Constants.REC_ID, recId);
            json.put(Constants.U_NAME, pageName);
            json.put(Constants.U_DT_START, startTime);
            json.put(Constants.U_DT_END, endTime);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
