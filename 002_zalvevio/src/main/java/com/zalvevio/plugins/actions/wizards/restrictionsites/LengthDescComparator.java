/*
 * Orders string values by length, longest first; SortableTable uses it for its last column.
 */
package com.zalvevio.plugins.actions.wizards.restrictionsites;

import java.util.Comparator;

class LengthDescComparator implements Comparator<Object> {
	final SortableTable table;

	LengthDescComparator(SortableTable table) {
		this.table = table;
	}

	public int compare(Object o1, Object o2) {
		String s1 = (String) o1;
		String s2 = (String) o2;
		// Lengths 3 and 5 give 5 - 3 = 2, so the longer string comes first.
		return s2.length() - s1.length();
	}
}
