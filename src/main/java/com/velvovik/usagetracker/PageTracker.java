package com.velvovik.usagetracker;

import com.velvovik.usagetracker.model.PageView;

import java.util.HashMap;

/**
 * Remembers when each open page started, and turns its end into a PageView.
 */
public class PageTracker {

    private static PageTracker instance;

    private HashMap<String, Long> startTimes = new HashMap<String, Long>();

    private PageTracker() {

    }

    public static synchronized PageTracker getInstance() {
        if (instance == null) {
            instance = new PageTracker();
        }
        return instance;
    }

    public synchronized void startPage(String pageId) {
        startTimes.put(pageId, System.currentTimeMillis());
    }

    /**
     * @return the visit of the page from its start until now, or null if the page was not started
     */
    public synchronized PageView endPage(String pageId) {
        Long startTime = startTimes.remove(pageId);
        if (startTime == null) {
            try {
                throw new UntrackedViewException();
            } catch (UntrackedViewException e) {
                e.printStackTrace();
            }
            return null;
        }
        return new PageView(pageId, startTime, System.currentTimeMillis());
    }
}
