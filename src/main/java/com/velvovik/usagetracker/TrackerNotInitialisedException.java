/*
 * Checked exception signalling use of the tracker before init.
 */
package com.velvovik.usagetracker;

public class TrackerNotInitialisedException extends Exception {
    public TrackerNotInitialisedException() {
        super("Tracker not initialised - must call init");
    }
}
