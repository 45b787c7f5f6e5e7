/*
 * Fades ViewPager pages by their offset from the center. A page at offset 0 is fully opaque, alpha
 * falls linearly to 0.4 at offset ±0.2 and stays there out to ±1, and pages beyond that are
 * hidden. Alpha is applied as a zero-length AlphaAnimation that keeps its end state.
 */
package com.calralix.airquality.utilities;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;

public class FadePageTransformer implements ViewPager.PageTransformer {
	
	/**
	 * Used here only as a threshold: 1 - |position| must exceed 0.8, i.e. |position| < 0.2, for
	 * alpha to rise above the minimum.
	 */
	private static final float MIN_SCALE = 0.8f;
	private static final float MIN_ALPHA = 0.4f;
	
	@Override
	public void transformPage(View view, float position) {
		if (position < -1) {
			setAlphaForView(view, 0.0f);
		}
		else if (position <= 1) {
			// Position 0 gives 0.4 + 1 × 0.6 = 1.0, position 0.1 gives 0.4 + 0.5 × 0.6 = 0.7, and
			// any position from 0.2 to 1 gives 0.4.
			float alpha = MIN_ALPHA + (Math.max(MIN_SCALE, 1 - Math.abs(position)) - MIN_SCALE) / (1 - MIN_SCALE) * (1 - MIN_ALPHA);
			setAlphaForView(view, alpha);
		}
		else {
			setAlphaForView(view, 0.0f);
		}
	}
	
	private void setAlphaForView(View v, float alpha) {
		AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
		animation.setDuration(0);
		animation.setFillAfter(true);
		v.startAnimation(animation);
	}
	
}
