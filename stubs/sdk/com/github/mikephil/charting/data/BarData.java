/* Stand-in for MPAndroidChart (chart renderer; plain stand-in): the x labels and the bar series a BarChart shows. */
package com.github.mikephil.charting.data;

import java.util.ArrayList;
import java.util.List;

public class BarData {

	private final List<String> xVals;
	private final List<BarDataSet> dataSets;
	private float valueTextSize = 10f;

	public BarData(ArrayList<String> xVals, ArrayList<BarDataSet> dataSets) {
		this.xVals = xVals != null ? xVals : new ArrayList<String>();
		this.dataSets = dataSets != null ? dataSets : new ArrayList<BarDataSet>();
	}

	/** Size of the value text drawn above the bars, in dp. */
	public void setValueTextSize(float size) {
		valueTextSize = size;
	}

	public float getValueTextSize() {
		return valueTextSize;
	}

	public List<String> getXVals() {
		return xVals;
	}

	public List<BarDataSet> getDataSets() {
		return dataSets;
	}
}
