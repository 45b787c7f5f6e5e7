/*
 * Uploads locally stored usage records (user data, page views and events) to a server from a
 * background IntentService, started by an Intent carrying session id, uuid, server URL and record
 * type. onHandleIntent copies those extras into fields that every helper reads, then either sends
 * one record type as individual GET requests (sendUserData, collectViewRecords,
 * collectEventRecords via buildUrl and sendGet) or posts everything as one MD5-signed form
 * (sendPackage via buildJsonData and postForm). Each path ends by handing a RecordIdFilter back to
 * UsageTracker, which clears or resets the records. The fields must be set before any helper runs,
 * because the helpers read them and do not take them as arguments.
 */
package com.velvovik.usagetracker;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.velvovik.usagetracker.model.Event;
import com.velvovik.usagetracker.model.RecordIdFilter;
import com.velvovik.usagetracker.model.UserId;
import com.velvovik.usagetracker.model.PageView;
import com.velvovik.usagetracker.database.DatabaseHelper;
import com.velvovik.utils.Constants;
import com.velvovik.utils.Helper;
import com.velvovik.utils.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * IntentService handles each Intent on a worker thread, one at a time, so the per-intent fields
 * below are not shared between two concurrent sends.
 */
public class SendService extends IntentService {
    
    private static final String TAG = SendService.class.getSimpleName();
    
    /**
     * Intent extra keys; UsageTracker.sendData and setLocation fill them and onHandleIntent and
     * sendUserData read them.
     */
    public static final String SESSION_ID = "session_id";
    public static final String UUID_TAG = "uuid_tag";
    public static final String SEND_URL = "send_url";
    public static final String SEND_TYPE = "send_type";
    public static final String USER_VERSION = "user_version";
    public static final String USER_CHANNEL = "user_channel";
    public static final String USER_LAT = "user_lat";
    public static final String USER_LON = "user_lon";
    
    /**
     * Overwritten from the extras at the start of every onHandleIntent, so they hold the values of
     * the intent being handled.
     */
    private String sessionId;
    private String uuid;
    private String sendUrl;
    /**
     * Chooses the path in onHandleIntent: true sends per record type by GET, false posts the whole
     * store through sendPackage.
     */
    private boolean collecting = true;
    
    public SendService() {
        super(TAG);
    }

    
    /**
     * Issues one GET and returns the HTTP status code, or -1 when an exception is thrown before a
     * status is read. Callers treat only 200 as delivered.
     */
    private int sendGet(String url) {
        Log.i(TAG, "Get url " + url);
        
        int statusCode = -1;
        
        // Each call builds its own client and shuts its connection manager down afterwards, so no
        // connection is kept between records.
        HttpClient httpclient = new DefaultHttpClient();
        Log.d(TAG, "Sending to " + url);
        
        // Prepare a request object
        HttpGet httpGet = new HttpGet(url);

        // Execute the request
        HttpResponse response;
        try {
            response = httpclient.execute(httpGet);
            statusCode = response.getStatusLine().getStatusCode();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            Log.e(TAG, "Unexpected error");
            e.printStackTrace();
        }
        httpclient.getConnectionManager().shutdown();
        
        return statusCode;
    }
    
    /**
     * Sends each stored page view as its own GET and sorts the record ids by outcome. success
     * stays true only if every record got 200, so an empty table gives success with two empty id
     * lists.
     */
    private RecordIdFilter collectViewRecords() {
        
        ArrayList<Integer> sentIds = new ArrayList<Integer>();
        ArrayList<Integer> failedIds = new ArrayList<Integer>();
        boolean success = true;
        
        DatabaseHelper db = new DatabaseHelper(this);
        int statusCode;
        
        // The map is reused without clearing; this holds because every iteration writes the same
        // four keys, so no value from an earlier record is left behind.
        HashMap<String, String> params = new HashMap<String, String>();
        
        List<PageView> records = db.getRecordView();
        for(PageView record : records) {
            params.put(Helper.GET_TIMESTAMP, String.valueOf(record.getTimestamp()));
            params.put(Helper.GET_SID, sessionId);
            params.put(Helper.GET_PAGE, record.getPage());
            params.put(Helper.GET_PERIOD, String.valueOf(record.getPeriod()));
            // buildUrl checks the keys against the page-view key list and Uri-encodes the values.
            statusCode = sendGet(buildUrl(params, Constants.VIEW));
            
            if (statusCode == 200) {
                Log.d(TAG, "Sent SUCCEEDED");
                sentIds.add(record.getId());
            } else {
                Log.d(TAG, "Sent FAILED");
                failedIds.add(record.getId());
                success = false;
            }
        }
        
        return new RecordIdFilter(success, sentIds, failedIds);
    }
    
    /**
     * Same flow as collectViewRecords for events, with the optional value parameter added.
     */
    private RecordIdFilter collectEventRecords() {
        ArrayList<Integer> sentIds = new ArrayList<Integer>();
        ArrayList<Integer> failedIds = new ArrayList<Integer>();
        boolean success = true;
        
        DatabaseHelper db = new DatabaseHelper(this);
        int statusCode;
        
        HashMap<String, String> params = new HashMap<String, String>();
        
        List<Event> records = db.getRecordEvent();
        for(Event record : records) {
            // Clearing is required here because GET_VALUE is only put when the event has a value;
            // without it a value-less event would be sent with the previous event's value.
            params.clear();
            params.put(Helper.GET_TIMESTAMP, String.valueOf(record.getTimestamp()));
            params.put(Helper.GET_SID, sessionId);
            params.put(Helper.GET_PAGE, record.getPage());
            params.put(Helper.GET_EVENT, record.getEventTag());
            if (record.getValue() != null) {
                params.put(Helper.GET_VALUE, record.getValue());
            }
            statusCode = sendGet(buildUrl(params, Constants.EVENT));
            
            if (statusCode == 200) {
                sentIds.add(record.getId());
            } else {
                failedIds.add(record.getId());
                success = false;
            }
        }
        
        return new RecordIdFilter(success, sentIds, failedIds);
    }
    
    /**
     * Sends the user's version, channel and location once as a single GET. The id lists are always
     * null because no stored records take part, and success is true only on status 200.
     */
    private RecordIdFilter sendUserData(Intent intent) {
        // All four extras must be present; if one is missing nothing is sent and a failure is
        // returned.
        if (!(intent.hasExtra(USER_VERSION) && intent.hasExtra(USER_CHANNEL) && intent.hasExtra(USER_LAT) && intent.hasExtra(USER_LON))) {
            Log.e(TAG, "Insufficient parameters for sending user data");
            return new RecordIdFilter(false, null, null);
        }
        
        boolean success = false;
        HashMap<String, String> params = new HashMap<String, String>();
        int statusCode = -1;
        
        long timeinms = System.currentTimeMillis();

        params.put(Helper.GET_TIMESTAMP, String.valueOf(timeinms));
        params.put(Helper.GET_SID, sessionId);
        params.put(Helper.GET_UUID, this.uuid);
        
        // Device id from getAndroidId, which never returns null.
        String did = getAndroidId();
        params.put(Helper.GET_DID, did);
        
        params.put(Helper.GET_VERSION, intent.getStringExtra(USER_VERSION));
        params.put(Helper.GET_CHANNEL, intent.getStringExtra(USER_CHANNEL));
        
        // The 0 defaults are never used, since the extras were checked above.
        params.put(Helper.GET_LAT, String.valueOf(intent.getDoubleExtra(USER_LAT, 0)));
        params.put(Helper.GET_LON, String.valueOf(intent.getDoubleExtra(USER_LON, 0)));
        statusCode = sendGet(buildUrl(params, Constants.USER));
        
        if (statusCode == 200) {
            success = true;
        }
        
        return new RecordIdFilter(success, null, null);
    }
    
    /**
     * Builds the GET URL for one record type: sendUrl, "?", then each key of the type's key list
     * that appears in getParams, in list order, as key=value joined by "&". Values pass through
     * Uri.encode, so a page named "a b" is written as "a%20b". Returns "" for an unknown type or
     * when a required key is missing, and that empty string is what sendGet is then given.
     */
    private String buildUrl(HashMap<String, String> getParams, int type) {
        Log.i(TAG, "Building GET Url");
        StringBuilder urlBuilder = new StringBuilder();
        String[] getTypes;
        
        // Empty for the first pair and "&" after it, so the query string gets no leading
        // separator.
        String separator = "";
        String key;
        
        int typeIndex = 0;
        
        urlBuilder.append(this.sendUrl);
        urlBuilder.append("?");
        
        // 0 = user data, 1 = page views, 2 = events
        switch (type) {
            case Constants.VIEW:
                getTypes = Helper.GET_PAGE_ALL;
                break;
            case Constants.EVENT:
                getTypes = Helper.GET_EVENT_ALL;
                break;
            case Constants.USER:
                getTypes = Helper.GET_USER_ALL;
                break;
            default:
                return "";
        }
        
        for(; typeIndex < getTypes.length; typeIndex++) {
            key = getTypes[typeIndex];
            if (getParams.containsKey(key)) {
                urlBuilder.append(separator);
                urlBuilder.append(key);
                urlBuilder.append("=");
                urlBuilder.append(Uri.encode(getParams.get(key)));
                separator = "&";
            } else if (type == Constants.EVENT && key.equals(Helper.GET_VALUE)) {
                // skip the value parameter if not available for these records only
            } else {
                Log.e(TAG, "Missing User Parameter " + key);
                return "";
            }
        }
        
        return urlBuilder.toString();
    }

    /**
     * Posts the pairs as a URL-encoded form to sendUrl and returns the body as processed by
     * Helper.processResponse. Returns null when encoding, protocol or I/O fails; sendPackage reads
     * null as a failed send.
     */
    private String postForm(List<NameValuePair> nameValuePairs) {
        String result = null;
        
        HttpClient httpclient = new DefaultHttpClient();

        Log.d(TAG, "Sending to " + this.sendUrl);
        HttpPost httppost = new HttpPost(this.sendUrl);
        
        try {
            httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
            HttpResponse response = httpclient.execute(httppost);
            result = Helper.processResponse(response);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        httpclient.getConnectionManager().shutdown();
        
        return result;
    }
    
    /**
     * Reads one record type from the database and turns it into a JSON array; an unknown type
     * gives an empty array. Page views and events become one toJson object per record, while user
     * ids are grouped by tag.
     */
    private JSONArray buildJsonData(int type) {
        DatabaseHelper db = new DatabaseHelper(this);
        JSONArray data = new JSONArray();
        
        switch(type) {
            case Constants.USER:
            {
                // Groups values by tag: records (a,1), (a,2), (b,3) become [{"a":[1,2]},
                // {"b":[3]}]. The objects follow HashMap iteration order, which is unspecified, so
                // the tag order in the output can vary.
                HashMap<String, JSONArray> userIdMap = new HashMap<String, JSONArray>();
                List<UserId> records = db.getRecordUser();
                int numRecords = records.size();

                for(int i = 0; i < numRecords; i++) {
                    UserId record = records.get(i);
                    String key = record.getTag();
                    
                    if (userIdMap.containsKey(key)) {
                        JSONArray valList = userIdMap.get(key);
                        valList.put(record.getValue());
                    } else {
                        JSONArray newValList = new JSONArray();
                        newValList.put(record.getValue());
                        userIdMap.put(key, newValList);
                    }
                }
                
                Iterator<Map.Entry<String, JSONArray>> it = userIdMap.entrySet().iterator();
                
                while(it.hasNext()) {
                    JSONObject singleType = new JSONObject();

                    Map.Entry<String, JSONArray> typeMapping = it.next();
                    // A tag that fails to convert is logged and left out; the other tags are still
                    // added.
                    try {
                        singleType.put(typeMapping.getKey(), typeMapping.getValue());
                        data.put(singleType);
                    } catch (JSONException e) {
                        Log.e(TAG, "Failed to convert to JSON object");
                        e.printStackTrace();
                    }
                }
                break;
            }
            case Constants.VIEW:
                List<PageView> records = db.getRecordView();
                for(PageView record : records) {
                    data.put(record.toJson());
                }
                break;
            case Constants.EVENT:
                List<Event> eventRecords = db.getRecordEvent();
                for(Event record : eventRecords) {
                    data.put(record.toJson());
                }
                break;
            default:
                Log.e(TAG, "Uknown datatype requested");
                break;
        }
        
        return data;
    }
    
    /**
     * Writes the assembled package to the log; it is called only when Log.DEBUG_MODE is set.
     */
    private void dumpData(JSONObject full) {
        Log.i(TAG, "Full data dump");
        Log.i(TAG, full.toString());
    }
    
    /**
     * Builds and posts one package holding every stored user id, page view and event, then reports
     * the outcome to UsageTracker.onPackageSendResult. The report is sent on every path except a
     * JSON error while combining views and events, which returns without reporting.
     */
    private void sendPackage() {
        boolean success = false;
        
        JSONArray uids = getUserJson();
        JSONArray u;
        try {
            u = Helper.concatArray(getViewJson(), getEventJson());
        } catch (JSONException e) {
            Log.e(TAG, "Error creating JSON output package");
            e.printStackTrace();
            return;
        }
        
        // if there is no recorded data, there is nothing to send
        if (u.length() == 0) {
            Log.w(TAG, "No data to send. Aborting");
            
            UsageTracker.onPackageSendResult(this, new RecordIdFilter(false, null, null));
            return;
        }
        
        
        String did = getAndroidId();
        
        // The digest input is uuid, device id, the user id JSON and the record JSON joined in that
        // order, with the fixed suffix added after logging. Changing the order or the string form
        // of any part changes t.
        String t_string = this.uuid + did + uids.toString() + u.toString();
        Log.d(TAG, "Hash Input :" + t_string);
        Log.d(TAG, "Preshared :[hidden]");
        
        t_string += "YOUR_PRESHARED_KEY";
        String t = Helper.getMD5Digest(t_string);
        Log.d(TAG, "MD5 Hash:" + t);
        
        if (Log.DEBUG_MODE) {
            JSONObject full = new JSONObject();
            try {
                full.put("uuid", this.uuid);
                full.put("did", did);
                full.put("uids", uids.toString());
                full.put("u", u.toString());
                full.put("t", t);
            } catch (JSONException e) {
                Log.e(TAG, "Error compiling JSON object");
                e.printStackTrace();
            }
            dumpData(full);
        }
        
        // The form carries the same five values that went into the digest, along with t itself.
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
        nameValuePairs.add(new BasicNameValuePair("uuid", this.uuid));
        nameValuePairs.add(new BasicNameValuePair("did", did));
        nameValuePairs.add(new BasicNameValuePair("uids", uids.toString()));
        nameValuePairs.add(new BasicNameValuePair("u", u.toString()));
        nameValuePairs.add(new BasicNameValuePair("t", t));
        
        String result = postForm(nameValuePairs);
        
        // success becomes true only when the reply parses as JSON and its "status" is exactly
        // "OK"; a null result, an unparsable reply or a missing status keep it false.
        if (result != null) {
            JSONObject reply;
            try {
                reply = new JSONObject(result);
                if (reply.has("status")) {
                    success = reply.getString("status").equals("OK");
                }
                Log.i(TAG, "Server Response: " + reply.toString());
            } catch (JSONException e) {
                Log.e(TAG, "Error decoding JSON reply");
                Log.e(TAG, result);
                e.printStackTrace();
            }
        }
        
        UsageTracker.onPackageSendResult(this, new RecordIdFilter(success, null, null));
    }

    /**
     * Shortcuts for buildJsonData; each call opens a new DatabaseHelper and reads the table again.
     */
    private JSONArray getUserJson() {
        return buildJsonData(Constants.USER);
    }
    
    private JSONArray getViewJson() {
        return buildJsonData(Constants.VIEW);
    }
    
    private JSONArray getEventJson() {
        return buildJsonData(Constants.EVENT);
    }
    
    /**
     * Returns the ANDROID_ID secure setting, or "no_id" if it is null, so the GET parameters and
     * the package hash never receive null.
     */
    private String getAndroidId() {
        String did = null;
        
        // The IMEI is closed to apps from API 29, so the device is named by its ANDROID_ID
        did = android.provider.Settings.Secure.getString(this.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID); 
        
        if (did == null) {
            Log.e(TAG, "Failed to get device id");
            did = "no_id";
        }
        
        return did;
    }
    
    /**
     * Reads the intent's extras into the fields, dispatches on the send type and reports the
     * result. When required extras are missing the error is only logged and handling continues; a
     * missing SEND_TYPE becomes -1, which the switch treats as unknown.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        Log.i(TAG, "Handling intent");
        int sendType;
        if (!(intent.hasExtra(SESSION_ID) && intent.hasExtra(UUID_TAG) && intent.hasExtra(SEND_URL) && intent.hasExtra(SEND_TYPE))) {
            Log.e(TAG, "Insufficient parameters for sending data");
        }
        
        this.sessionId = intent.getStringExtra(SESSION_ID);
        this.uuid = intent.getStringExtra(UUID_TAG);
        this.sendUrl = intent.getStringExtra(SEND_URL);
        sendType = intent.getIntExtra(SEND_TYPE, -1);
        
        // Starts as a failure, so an unknown type is reported to onSendResult as a failed send.
        RecordIdFilter sendResult = new RecordIdFilter(false, null, null);
        
        if (this.collecting)  {
            switch (sendType) {
                case Constants.USER:
                    sendResult = sendUserData(intent);
                    break;
                case Constants.VIEW:
                    sendResult = collectViewRecords();
                    break;
                case Constants.EVENT:
                    sendResult = collectEventRecords();
                    break;
                default:
                    Log.w(TAG, "Unknown data type to be sent");
                }
                
                UsageTracker.onSendResult(this, sendResult, sendType);
        } else {
            sendPackage();
        }
    }
}
