/* Stand-in for MPAndroidChart (chart renderer; plain stand-in): told when a bar is selected (by highlightValue or a tap)
 * or when nothing is. */
package com.github.mikephil.charting.listener;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.utils.Highlight;

public interface OnChartValueSelectedListener {

	void onValueSelected(Entry e, int dataSetIndex, Highlight h);

	void onNothingSelected();
}
