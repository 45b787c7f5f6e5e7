/*
 * A ViewPager whose swipe paging can be switched off and on, and which starts with swiping
 * enabled. While disabled it neither intercepts its children's touches nor handles touches itself,
 * so taps still reach the pages but drags do not page.
 */
package com.calralix.airquality.utilities;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class ExtendedViewPager extends ViewPager {
	private boolean swipeEnabled = true;

	public ExtendedViewPager(Context context) {
		super(context);
	}
	
	public ExtendedViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void enableSwipe() {
		this.swipeEnabled = true;
	}
	
	public void disableSwipe() {
		this.swipeEnabled = false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return this.swipeEnabled ? super.onInterceptTouchEvent(ev) : false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return this.swipeEnabled ? super.onTouchEvent(event) : false;
	}
}
