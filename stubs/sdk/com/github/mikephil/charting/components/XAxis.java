/* Stand-in for MPAndroidChart (chart renderer; plain stand-in): the x axis, whose labels sit below (BOTTOM) or above (TOP)
 * the bars. The space between labels is a count of characters kept free between two labels; labels that would come
 * closer are skipped. */
package com.github.mikephil.charting.components;

public class XAxis {

	public enum XAxisPosition { TOP, BOTTOM }

	private XAxisPosition position = XAxisPosition.TOP;
	private boolean drawGridLines = true;
	private int spaceBetweenLabels = 4;

	public void setPosition(XAxisPosition position) {
		this.position = position;
	}

	public XAxisPosition getPosition() {
		return position;
	}

	public void setDrawGridLines(boolean draw) {
		drawGridLines = draw;
	}

	public boolean isDrawGridLinesEnabled() {
		return drawGridLines;
	}

	public void setSpaceBetweenLabels(int characters) {
		spaceBetweenLabels = Math.max(0, characters);
	}

	public int getSpaceBetweenLabels() {
		return spaceBetweenLabels;
	}
}
