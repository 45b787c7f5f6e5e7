package com.calralix.airquality.views;

import android.view.ScaleGestureDetector;

/**
 * Pinching a sticker scales it by the pinch's factor.
 */
public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {
	private TouchView view;

	public ScaleListener(TouchView view) {
		this.view = view;
	}

	@Override
	public boolean onScale(ScaleGestureDetector detector) {
		view.scale *= detector.getScaleFactor();
		view.invalidate();
		return true;
	}
}
