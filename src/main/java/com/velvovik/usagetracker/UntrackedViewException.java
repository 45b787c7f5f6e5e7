/*
 * Checked exception for ending a page that onPageStart never tracked.
 */
package com.velvovik.usagetracker;

public class UntrackedViewException extends Exception {
    public UntrackedViewException() {
        super("View was not tracked, ensure onPageStart was called with the same page id");
    }
}
