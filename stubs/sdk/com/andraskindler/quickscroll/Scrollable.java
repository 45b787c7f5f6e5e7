/* Stand-in for the QuickScroll library (the served jar is empty; small working replacement): what the list's adapter
 * tells QuickScroll about a child (or, with childposition -1, a group header) of an expandable list. */
package com.andraskindler.quickscroll;

public interface Scrollable {

	/** The text the indicator shows while the drag is over this position. */
	String getIndicatorForPosition(int childposition, int groupposition);

	/** Where to scroll for this position: the child index inside group groupposition (negative: the group header). */
	int getScrollPosition(int childposition, int groupposition);
}
