/*
 * Static entry point of the usage tracker. init sets the session once; onPageStart/onPageEnd,
 * onEvent and addUserId store records through SaveRecordTask, and sendData or setLocation start
 * SendService with the session values as extras. SendService reports back through onSendResult or
 * onPackageSendResult, which queue ClearDataTask or ResetSendStatusTask depending on success. All
 * state is in static fields shared by every caller.
 */
package com.velvovik.usagetracker;

import android.content.Context;
import android.content.Intent;

import com.velvovik.usagetracker.model.Event;
import com.velvovik.usagetracker.model.RecordIdFilter;
import com.velvovik.usagetracker.model.UserId;
import com.velvovik.usagetracker.model.PageView;
import com.velvovik.usagetracker.task.ClearDataTask;
import com.velvovik.usagetracker.task.ResetSendStatusTask;
import com.velvovik.utils.Constants;
import com.velvovik.utils.Helper;
import com.velvovik.utils.Log;

import java.text.SimpleDateFormat;

public class UsageTracker {

    private static final String TAG = UsageTracker.class.getSimpleName();

    /**
     * Send modes: ON_LOG sends on each request, ON_APP_CLOSE only when a page view is sent.
     */
    public static final int ON_LOG = 0;
    public static final int ON_APP_CLOSE = 1;
    
    private static boolean initialised = false;
    /**
     * Together these make setLocation send user data at most once per process: locationRequested
     * blocks a second send while one is running, and userDataSent blocks sends after one succeeds.
     */
    private static boolean userDataSent = false;
    private static boolean locationRequested = false;
    
    private static UsageTracker instance;
    private static String sessionId;
    private static String uuid = null;
    private static String sendUrl = null;
    private static int sendMode = ON_LOG;
    private static long sendInterval = -1;
    
    private static String userVersion;
    private static String userChannel;
    private static double userLat;
    private static double userLon;
    
    private static long lastSentTime = 0;
    
    private UsageTracker() {

    }

    /**
     * Throws and catches TrackerNotInitialisedException itself, so it only prints a stack trace
     * and the caller carries on.
     */
    private static void checkInitialised() {
        if (!initialised) {
            try {
                throw new TrackerNotInitialisedException();
            } catch (TrackerNotInitialisedException e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * In ON_LOG mode any type is forwarded; in ON_APP_CLOSE mode only a VIEW request sends
     * anything, and requests for other types do nothing.
     */
    static void sendDataIfNeeded(Context ctx, int sendType) {
        if (sendMode == ON_LOG) {
            sendData(ctx, sendType);
        } else if  (sendType == Constants.VIEW) {
            // ON_APP_CLOSE: a page closing sends the page views and the events logged meanwhile
            sendData(ctx, sendType);
            sendData(ctx, Constants.EVENT);
        }
    }
    
    static void onPackageSendResult(Context ctx, RecordIdFilter sendResult) {
        // type codes: 0 = user data, 1 = page views, 2 = events
        if (sendResult.isSuccess()) {
            Log.d(TAG, "Send Complete. Clearing Sent Data");
            clearData(ctx, true, Constants.USER, sendResult);
            clearData(ctx, true, Constants.EVENT, sendResult);
            clearData(ctx, true, Constants.VIEW, sendResult);
        } else {
            Log.d(TAG, "Send Failed. Resetting Send Status");
            new ResetSendStatusTask(ctx, Constants.USER, sendResult).execute();
            new ResetSendStatusTask(ctx, Constants.EVENT, sendResult).execute();
            new ResetSendStatusTask(ctx, Constants.VIEW, sendResult).execute();
        }
    }
    
    /**
     * A successful USER send marks user data as sent, and only a USER result changes the flags.
     */
    static void onSendResult(Context ctx,  RecordIdFilter sendResult, int sendType) {
        if (sendResult.isSuccess() && sendType == Constants.USER) {
            userDataSent = true;
        } else if (sendType == Constants.USER) {
            // a failed user data send lets the next location try again
            locationRequested = false;
        }
        
        Log.d(TAG, "Send Complete");
        if (sendResult.isSuccess() || sendResult.getIdsToRemove() != null) {
            // a failed send removes only the records it names as sent
            clearData(ctx, true, sendType, sendResult);
        }
        
        // Runs after the clear has been queued, so on a partial failure the sent ids are cleared
        // and the send status of this type is reset.
        if (!sendResult.isSuccess()) {
            Log.d(TAG, "Send Failed. Resetting Send Status");
            new ResetSendStatusTask(ctx, sendType, sendResult).execute();
        }
    }
    
    /**
     * Sets the session once; later calls only log a warning. The session id is a random 7-digit
     * number, the time as HHmmss and the uuid joined by "-": tag 1234567 at 14:05:09 with uuid
     * "abc" gives "1234567-140509-abc".
     */
    private void initSession(String uuid, String sendUrl, String userVersion, String userChannel, int sendMode, long sendInterval) {
        if (initialised == false) {
            // Create new session id
            int tag = Helper.randInt(1000000, 9999999);
            SimpleDateFormat sdf = new SimpleDateFormat("HHmmss");
            String timestamp = sdf.format(System.currentTimeMillis());
            sessionId = String.valueOf(tag) + "-" + timestamp + "-" + uuid;

            UsageTracker.uuid = uuid;
            UsageTracker.sendUrl = sendUrl;

            UsageTracker.userVersion = userVersion;
            UsageTracker.userChannel = userChannel;
            
            // Any mode other than ON_LOG becomes ON_APP_CLOSE.
            UsageTracker.sendMode = (sendMode == ON_LOG) ? ON_LOG : ON_APP_CLOSE;
            
            // -1 leaves the interval at -1; otherwise 5000 becomes 20000 and 30000 stays 30000.
            // init always passes -1.
            if (sendInterval != -1) {
                if (sendInterval > (20 * 1000)){
                    UsageTracker.sendInterval = sendInterval;
                } else {
                    // Impose a lower limit of 20 seconds
                    UsageTracker.sendInterval = 20 * 1000;
                }
            }
            
            initialised = true;
            Log.i(TAG, "Singleton init set!");
        } else {
            Log.w(TAG, "Singleton init variables already set. Ignoring new variables");
        }

    }
    
    /**
     * Stores the number as its decimal string.
     */
    public static void addUserId(Context ctx, String tag, int value) {
        addUserId(ctx, tag, String.valueOf(value));
    }

    public static void addUserId(Context ctx, String tag, String value) {
        checkInitialised();
        UserId userId = new UserId(tag, value);
        new SaveRecordTask(ctx, userId).execute();
    }

    public static void clearData(Context ctx, boolean isSendComplete, int type, RecordIdFilter filter) {
        Log.i(TAG, "Clear Request Received");
        new ClearDataTask(ctx, isSendComplete, type, filter).execute();
    }
    
    /**
     * Only the first call creates the instance and applies its arguments; later calls return the
     * same instance and ignore theirs.
     */
    public static UsageTracker init(String uuid, String sendUrl, String userVersion, String userChannel, int sendMode) {
        if (instance == null) {
            instance = new UsageTracker();
            instance.initSession(uuid, sendUrl, userVersion, userChannel, sendMode, -1);
        }

        return instance;
    }

    public static void onEvent(Context ctx, String page, String eventTag, int value) {
        onEvent(ctx, page, eventTag, String.valueOf(value));
    }
    
    public static void onEvent(Context ctx, String page, String eventTag, String value) {
        checkInitialised();

        long currentTime = System.currentTimeMillis();
        // The event is built before the context check, but with a null context it is only logged
        // and never saved.
        Event event = new Event(page, eventTag, value, currentTime);

        if (ctx == null) {
            Log.e(TAG, "onEvent Context null for " + eventTag + " on " + page);
        } else {
            Log.i(TAG, "onEvent " + eventTag);
            new SaveRecordTask(ctx, event).execute();
        }

    }
    
    public static void onPageEnd(Context ctx, String pageId) {
        checkInitialised();

        if (ctx == null) {
            Log.e(TAG, "onPageEnd Context null for " + pageId);
        } else {
            // endPage returns null for a page it does not know, in which case nothing is saved.
            PageView view = PageTracker.getInstance().endPage(pageId);

            if (view != null) {
                Log.i(TAG, "onPageEnd " + pageId);
                new SaveRecordTask(ctx, view).execute();
            }
        }
    }
    
    /**
     * Needs no context: only PageTracker's in-memory start is recorded, and the view is saved by
     * onPageEnd.
     */
    public static void onPageStart(Context ctx, String pageId) {
        checkInitialised();
        
        Log.i(TAG, "onPageStart " + pageId);
        
        PageTracker.getInstance().startPage(pageId);
    }
    
    /**
     * Starts SendService for one record type with the session values as extras. Before init these
     * static values are still unset, and they are passed on as they are.
     */
    public static void sendData(Context c, int type) {
        Log.i(TAG, "Send Request Received");
        Intent sendServiceIntent = new Intent(c, SendService.class);
        
        sendServiceIntent.putExtra(SendService.SESSION_ID, sessionId);
        sendServiceIntent.putExtra(SendService.UUID_TAG, uuid);
        sendServiceIntent.putExtra(SendService.SEND_URL, sendUrl);
        sendServiceIntent.putExtra(SendService.SEND_TYPE, type);
        c.startService(sendServiceIntent);
        Log.i(TAG, "Intent sent");
    }

    public static void setLocation(Context c, double latitude, double longitude) {
        // The coordinates are stored even when no send is started.
        UsageTracker.userLat = latitude;
        UsageTracker.userLon = longitude;
        
        if (!userDataSent && !locationRequested) {
            // only send user data if this information has not already been sent
            // or we are not already in the process of sending
            locationRequested = true;
            
            Intent sendServiceIntent = new Intent(c, SendService.class);
            
            sendServiceIntent.putExtra(SendService.SESSION_ID, sessionId);
            sendServiceIntent.putExtra(SendService.UUID_TAG, uuid);
            sendServiceIntent.putExtra(SendService.SEND_URL, sendUrl);
            sendServiceIntent.putExtra(SendService.SEND_TYPE, Constants.USER);
            
            sendServiceIntent.putExtra(SendService.USER_VERSION, userVersion);
            sendServiceIntent.putExtra(SendService.USER_CHANNEL, userChannel);
            sendServiceIntent.putExtra(SendService.USER_LAT, latitude);
            sendServiceIntent.putExtra(SendService.USER_LON, longitude);
            
            c.startService(sendServiceIntent);
        }
    }
    
}
