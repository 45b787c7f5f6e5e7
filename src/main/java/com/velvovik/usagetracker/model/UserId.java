package com.velvovik.usagetracker.model;

import com.velvovik.utils.Helper;

/**
 * One user id (a tag and its value), stored in the user table under a numeric rec_id.
 */
public class UserId {

    private String idType;
    private String idValue;
    private String recId;

    public UserId(String tag, String value) {
        this(tag, value, String.valueOf(Helper.randInt(1, Integer.MAX_VALUE - 1)));
    }

    public UserId(String idType, String idValue, String recId) {
        this.idType = idType;
        this.idValue = idValue;
        this.recId = recId;
    }

    public String getRecId() {
        return recId;
    }

    public String getIdType() {
        return idType;
    }

    public String getIdValue() {
        return idValue;
    }

    public String getTag() {
        return idType;
    }

    public String getValue() {
        return idValue;
    }
}
