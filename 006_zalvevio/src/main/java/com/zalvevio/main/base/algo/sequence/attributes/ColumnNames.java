/*
 * Compares two column names either exactly or ignoring case, depending on a global flag.
 */
package com.zalvevio.main.base.algo.sequence.attributes;

public class ColumnNames {
	public static boolean matches(String lhs, String rhs) {
		if (UpdateSequenceAttributesInListFlags.isColumnNamesCaseSensitive()) {
			return lhs.equals(rhs);
		} else {
			return lhs.equalsIgnoreCase(rhs);
		}
	}
}
