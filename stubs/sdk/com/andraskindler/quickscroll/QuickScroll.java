/* Stand-in for the QuickScroll library (the served jar is empty; small working replacement): a fast-scroll overlay for an
 * ExpandableListView. Lay it over the list (e.g. match_parent in the same FrameLayout/RelativeLayout); it takes only
 * touches that start in its right-hand strip (HANDLE_WIDTH_DP wide, or anywhere when the view is that narrow), so the
 * list beneath keeps every other touch.
 * Dragging maps the finger's height to a flat position of the list (ExpandableListView.getExpandableListPosition), asks
 * the Scrollable for that group/child, scrolls the list there (setSelectedChild(group, getScrollPosition(child, group),
 * true), or setSelectedGroup(group) when that is negative) and shows getIndicatorForPosition's text in a centred
 * indicator until the finger lifts.
 * init(type, list, scrollable, style): type TYPE_INDICATOR_WITH_HANDLE (3) also draws a handle in the strip (at the
 * finger while dragging, else at the list's first visible row); style STYLE_HOLO (1) uses holo blue, any other style grey. */
package com.andraskindler.quickscroll;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ExpandableListView;
import android.widget.FrameLayout;
import android.widget.TextView;

public class QuickScroll extends FrameLayout {

	public static final int TYPE_INDICATOR_WITH_HANDLE = 3;
	public static final int STYLE_HOLO = 1;

	private static final int HANDLE_WIDTH_DP = 32;
	private static final int HOLO_BLUE = 0xFF33B5E5;
	private static final int GREY = 0xFF808080;

	private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private ExpandableListView list;
	private Scrollable scrollable;
	private int type;
	private TextView indicator;
	private boolean dragging;
	private float dragFraction;

	public QuickScroll(Context context) {
		super(context);
	}

	public QuickScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuickScroll(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(int type, ExpandableListView list, Scrollable scrollable, int style) {
		this.type = type;
		this.list = list;
		this.scrollable = scrollable;
		int color = style == STYLE_HOLO ? HOLO_BLUE : GREY;
		handlePaint.setColor(color);

		if (indicator == null) {
			indicator = new TextView(getContext());
			indicator.setTextColor(Color.WHITE);
			indicator.setGravity(Gravity.CENTER);
			int pad = dp(12);
			indicator.setPadding(pad, pad, pad, pad);
			indicator.setVisibility(GONE);
			addView(indicator, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		GradientDrawable bubble = new GradientDrawable();
		bubble.setColor(color);
		bubble.setCornerRadius(dp(6));
		indicator.setBackground(bubble);
	}

	public void setTextSize(int unit, float size) {
		if (indicator != null) indicator.setTextSize(unit, size);
	}

	private int dp(int value) {
		return Math.round(value * getResources().getDisplayMetrics().density);
	}

	private float stripLeft() {
		return Math.max(0, getWidth() - dp(HANDLE_WIDTH_DP));
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (list == null || scrollable == null) return false;
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			if (event.getX() < stripLeft()) return false;
			dragging = true;
			scrollTo(event.getY());
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!dragging) return false;
			scrollTo(event.getY());
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!dragging) return false;
			dragging = false;
			indicator.setVisibility(GONE);
			invalidate();
			return true;
		default:
			return dragging;
		}
	}

	private void scrollTo(float y) {
		int count = list.getCount();
		if (count == 0 || getHeight() == 0) return;
		dragFraction = Math.max(0f, Math.min(1f, y / getHeight()));
		int flat = Math.min(count - 1, (int) (dragFraction * count));
		long packed = list.getExpandableListPosition(flat);
		int group = ExpandableListView.getPackedPositionGroup(packed);
		int child = ExpandableListView.getPackedPositionChild(packed);
		if (group < 0) return;
		int position = scrollable.getScrollPosition(child, group);
		if (position < 0) list.setSelectedGroup(group);
		else list.setSelectedChild(group, position, true);
		indicator.setText(scrollable.getIndicatorForPosition(child, group));
		indicator.setVisibility(VISIBLE);
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (type != TYPE_INDICATOR_WITH_HANDLE || list == null) return;
		// At the finger while dragging, otherwise at the list's first visible row.
		int count = list.getCount();
		float fraction = dragging ? dragFraction : (count > 1 ? list.getFirstVisiblePosition() / (float) (count - 1) : 0f);
		float handle = dp(48);
		float top = Math.min(1f, fraction) * (getHeight() - handle);
		float left = stripLeft() + dp(HANDLE_WIDTH_DP) / 3f;
		canvas.drawRect(left, top, getWidth() - dp(HANDLE_WIDTH_DP) / 3f, top + handle, handlePaint);
	}
}
