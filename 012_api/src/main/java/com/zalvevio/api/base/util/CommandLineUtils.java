package com.zalvevio.api.base.util;

/** Utilities for handling command lines. */

public class CommandLineUtils {

	/** Returns the input string with {@code quoteStr} on each end iff the string contains spaces and
	 * {@code quoteStr} is not empty. Otherwise the input string is returned unchanged.
	 * <p>
	 * When quoting, instances of {@code quoteStr} inside the string are escaped with a preceding backslash. For
	 * instance {@code quoteWith("'", "it's me")} will give {@code 'it\'s me'}.<br>
	 * This action does not handle sub strings like "\'", though, which also would have to be escaped.
	 * </p>
	 * @param quoteStr the string to use for quoting, i.e. {@code quoteStr} is placed on each end of the
	 *        resulting string.
	 * @param str is the string to quote on each end.
	 * @return the input string with {@code quoteStr} at each end if the input string contains spaces, and with each sub
	 *         string that equals {@code quoteStr} preceded by a backslash.
	 */
	public static String quoteWith(String quoteStr, String str) {
		// Only the space character triggers quoting, not tabs or other whitespace. An empty
		// quoteStr is excluded because replacing the empty string would insert a backslash between
		// every character.
		if (str.indexOf(' ') > -1 && !quoteStr.isEmpty()) {
			// The char concatenated with a String forms the string backslash plus quoteStr.
			String s = str.replace(quoteStr, '\\' + quoteStr);
			return quoteStr + s + quoteStr;
		}

		return str;
	}

	/**
	 * Same as {@link #quoteWith(String, String)} and concatenates together the result on a list of strings. I.e.
	 * calling {@link #quoteWith(String, String)} on every string in the input argument {@code strings}, and then
	 * sequentially concatenating the results in order, separated by single spaces.
	 *
	 * @param quoteStr the string to use for quoting, i.e. {@code quoteStr} is placed on each end of the
	 *        quoted strings.
	 * @param strings is the array of strings to concatenate in the input order, and quoting each one.
	 * @return the concatenation of the quoted strings.<br> Returns the empty string if {@code strings} is empty.
	 */
	public static String concatQuouted(String quoteStr, String... strings) {
		final StringBuilder b = new StringBuilder();
		for (int i = 0; i < strings.length; ++i) {
			String str = strings[i];
			b.append(quoteWith(quoteStr, str));
			// The separator goes only between entries, so there is no trailing space. An empty
			// array gives "".
			if (i != strings.length - 1) {
				b.append(" ");
			}
		}
		return b.toString();
	}

}
