/* Stand-in for MPAndroidChart (chart renderer; plain stand-in): a y axis (an axis line at its side of the chart, with
 * horizontal grid lines at quarters of the largest value when grid lines are on). */
package com.github.mikephil.charting.components;

public class YAxis {

	private boolean enabled = true;
	private boolean drawGridLines = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}

	public void setDrawGridLines(boolean draw) {
		drawGridLines = draw;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}
}
