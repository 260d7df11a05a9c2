package com.zalvevio.api.base.util;

/** Tools for formatting the Boolean type. */
public class BooleanFormatTools {
	
	/**
	 * Format a boolean
	 * @param b boolean to format
	 * @return formatted string representation of boolean
	 */
	public static String formatBoolean(boolean b) {
		// Always fixed English words, never localized.
		if(b) {
			return "Yes";
		}
		return "No";
	}

}
