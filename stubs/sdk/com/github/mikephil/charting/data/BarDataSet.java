/* Stand-in for MPAndroidChart (chart renderer; plain stand-in): a labelled series of bars; the bar space is the share of
 * each x slot left empty around the bar, in percent. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarDataSet {

	private final List<BarEntry> entries;
	private final String label;
	private float barSpacePercent = 15f;

	public BarDataSet(ArrayList<BarEntry> entries, String label) {
		this.entries = entries != null ? entries : new ArrayList<BarEntry>();
		this.label = label;
	}

	public void setBarSpacePercent(float percent) {
		barSpacePercent = Math.max(0f, Math.min(percent, 100f));
	}

	public float getBarSpacePercent() {
		return barSpacePercent;
	}

	public List<BarEntry> getEntries() {
		return entries;
	}

	public String getLabel() {
		return label;
	}

	/** The entry at this x index, or null. */
	public BarEntry getEntryForXIndex(int xIndex) {
		for (BarEntry e : entries) {
			if (e.getXIndex() == xIndex) return e;
		}
		return null;
	}
}
