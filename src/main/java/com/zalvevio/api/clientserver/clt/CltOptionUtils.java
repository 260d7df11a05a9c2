package com.zalvevio.api.clientserver.clt;

import java.util.Locale;

/**
 * Turns names that users give (workflow elements, renamed parameters) into command line options.
 * An option holds letters, digits, '?', '.' and '-' only, as AlgoParameters requires.
 */
public final class CltOptionUtils {

	private CltOptionUtils() {
	}

	/**
	 * Formats a name for the command line: trimmed, lower case, each run of white space turned
	 * into one '-'. For example " Trim  Reads" gives "trim-reads".
	 */
	public static String formatName4cl(String name) {
		return name.trim().toLowerCase(Locale.ENGLISH).replaceAll("\\s+", "-");
	}

	/**
	 * Makes a valid option of a name: formatted as by formatName4cl, with each run of characters
	 * that an option cannot hold turned into one '-', and no '-' at either end. For example
	 * "Map Reads (v2)" gives "map-reads-v2".
	 */
	public static String convertToValidOption(String name) {
		String option = formatName4cl(name).replaceAll("[^\\p{L}\\p{Nd}?.-]+", "-");
		return option.replaceAll("^-+|-+$", "");
	}
}
