/* Stand-in for MPAndroidChart (chart renderer; plain stand-in): the legend (series colour and label) drawn top left. */
package com.github.mikephil.charting.components;

public class Legend {

	private boolean enabled = true;

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
