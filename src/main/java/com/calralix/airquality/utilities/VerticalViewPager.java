package com.calralix.airquality.utilities;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * ViewPager whose pages are stacked vertically: pages are moved into place by a transformer and
 * touches are fed to the pager with their axes swapped. Paging starts disabled.
 */
public class VerticalViewPager extends ViewPager {
	private boolean pagingEnabled = false;

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		setPageTransformer(true, new PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// Undo the horizontal slide and slide the page vertically instead.
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(page.getHeight() * position);
			}
		});
		setOverScrollMode(OVER_SCROLL_NEVER);
	}

	public void setPagingEnabled(boolean enabled) {
		pagingEnabled = enabled;
	}

	/** Its pages move vertically, so sideways drags stay with the pager around it. */
	@Override
	public boolean canScrollHorizontally(int direction) {
		return false;
	}

	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		ev.setLocation((ev.getY() / height) * width, (ev.getX() / width) * height);
		return ev;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!pagingEnabled) return false;
		boolean intercepted = super.onInterceptTouchEvent(swapXY(ev));
		// Give the event back its own axes for the children.
		swapXY(ev);
		return intercepted;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!pagingEnabled) return false;
		return super.onTouchEvent(swapXY(ev));
	}
}
