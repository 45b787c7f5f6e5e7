/* Stand-in for MPAndroidChart (chart renderer; plain stand-in): one bar. */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {

	public BarEntry(float val, int xIndex) {
		super(val, xIndex);
	}
}
