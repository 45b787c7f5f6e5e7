package com.calralix.airquality.views;

import com.almeros.android.multitouch.b;

/**
 * Follows a sticker's drag for its move detector; TouchView moves the sticker itself, so each
 * movement only redraws it.
 */
public class MoveListener implements b.OnMoveGestureListener {
	private TouchView view;

	public MoveListener(TouchView view) {
		this.view = view;
	}

	@Override
	public boolean onMoveBegin(b detector) {
		return true;
	}

	@Override
	public boolean onMove(b detector) {
		view.invalidate();
		return true;
	}

	@Override
	public void onMoveEnd(b detector) {
	}
}
