package com.zalvevio.api.base.util;

import com.zalvevio.api.base.tools.Platform;

import java.awt.Font;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.NumberFormat;
import java.time.format.DateTimeFormatter;
import java.time.temporal.Temporal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.StringTokenizer;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

/**
 * Utility methods for String objects which are not available directly in the String objects themselves. This is a tools
 * class, so no objects of this class can exist.
 */
public final class StringTools {

	private StringTools() {
	}

	public static String id(String s) {
		return s;
	}

	public static <T> String asString(List<T> items, int softBound, int hardBound) {
		return asString(items, ", ", softBound, hardBound);
	}

	public static <T> String asString(List<T> items, String separator, int softBound, int hardBound) {
		if (softBound < 1) {
			throw new IllegalArgumentException("softBound (" + softBound + ") must be positive");
		}
		if (hardBound < softBound) {
			throw new IllegalArgumentException("hardBound (" + hardBound + ") cannot be less than softBound (" + softBound + ")");
		}
		int itemCount = items.size();
		StringBuilder sb = new StringBuilder();
		// Only lists longer than hardBound are cut, and then to softBound items. Example with
		// softBound 3 and hardBound 5: five items are all shown, while ten give "a, b, c, ... (7
		// more)".
		int itemsUsed = itemCount <= hardBound ? itemCount : softBound;
		for (int i = 0; i < itemsUsed; i++) {
			if (0 < i) {
				sb.append(separator);
			}
			sb.append(items.get(i));
		}
		if (itemsUsed < itemCount) {
			sb.append(separator + "... (").append(itemCount - itemsUsed).append(" more)");
		}
		return sb.toString();
	}

	/**
	 * Parse an integer string where thousand groups are separated by ., commas, spaces or apostrophes
	 */
	public static int parseIntegerWith1000Separators(String s) throws NumberFormatException {
		// Accepts plain digits, or groups of exactly three digits with one kind of separator
		// throughout. Examples: "1'234'567" gives 1234567 and "1.234" gives 1234. "12.34", mixed
		// separators and signs are rejected. Values beyond int range make parseInt throw
		// NumberFormatException.
		if (INTEGER_WITH_THOUSAND_SEPARATORS.matcher(s).matches()) {
			String posString = THOUSAND_SEPARATOR.matcher(s).replaceAll("");
			return Integer.parseInt(posString);
		} else {
			throw new NumberFormatException(s);
		}
	}

	public static long parseLongWith1000Separators(String s) throws NumberFormatException {
		// Same format rules as parseIntegerWith1000Separators, with long range.
		if (INTEGER_WITH_THOUSAND_SEPARATORS.matcher(s).matches()) {
			String posString = THOUSAND_SEPARATOR.matcher(s).replaceAll("");
			return Long.parseLong(posString);
		} else {
			throw new NumberFormatException(s);
		}
	}

	/**
	 * Swaps all occurrences in the input <code>String <i>s</i></code> of character1 with character2 and vice versa.
	 * 
	 * @param s the input string
	 * @param char1 the character to be replaced by char2
	 * @param char2 the character to be replaced by char1
	 * @return the string with the two characters swapped
	 */
	public static String substituteCharacters(String s, char char1, char char2) {
		StringBuffer sb = new StringBuffer(s);
		for (int i = 0; i < sb.length(); i++) {
			// Reads from s, not sb, so a character already swapped is never swapped back: "abba"
			// with 'a' and 'b' gives "baab".
			char c = s.charAt(i);
			if (c == char1) {
				sb.setCharAt(i, char2);
			} else if (c == char2) {
				sb.setCharAt(i, char1);
			}
		}
		return sb.toString();
	}

	/**
	 * Return English-like count string, e.g. "1 day", "3 days" and "6 parties". Pluralization follows simple English
	 * suffix rules.
	 * 
	 * @param count the count
	 * @param singularForm the singular form (noun)
	 * @return a count string on the format "'count' 'singularForm or pluralForm'", e.g. 2 and "OP" --> "2 OPs".
	 */
	public static String getCountString(long count, String singularForm) {
		// %,d groups digits by the default locale, so 1234 and "day" give "1,234 days". Only a
		// count of exactly 1 is singular, so 0 and -1 take the plural.
		return getCountString(count, singularForm, getPluralForm(singularForm), "%,d");
	}

	public static String getCountStringUsingWord(long count, String singularForm) {
		String numberString;
		// Counts 0 to 10 are spelled out, as in "three files". Other counts use grouped digits.
		if (0 <= count && count <= 10) {
			numberString = getNumberAsString((int) count);
		} else {
			numberString = String.format("%,d", count);
		}
		if (count == 1) {
			return numberString + " " + singularForm;
		}
		return numberString + " " + getPluralForm(singularForm);
	}

	public static String getCountString(long count, String singularForm, NumberFormat nf) {
		return getCountString(count, singularForm, getPluralForm(singularForm), nf);
	}

	public static String getCountString(long count, String singularForm, String formatString) {
		return getCountString(count, singularForm, getPluralForm(singularForm), formatString);
	}

	public static String getCountedForm(long count, String singularForm) {
		return count == 1 ? singularForm : getPluralForm(singularForm);
	}

	/**
	 * Convert singularForm to plural form: consonant + 'y' becomes 'ies', endings 'ch', 'x' and 's' get 'es', endings
	 * 'f' and 'fe' become 'ves', otherwise 's' is added.
	 */
	private static String getPluralForm(String singularForm) {
		String noun;
		// Endings are checked in this order and only in lower case, so "OP" gets a plain "s".
		// Examples: "party" gives "parties", "day" gives "days", "box" gives "boxes", "leaf" gives
		// "leaves", "knife" gives "knives". The 'y' and 'f' rules need at least three characters,
		// so "of" gives "ofs", and an empty string gives "s".
		int n = singularForm.length();
		if (2 < n && singularForm.charAt(n - 1) == 'y' && !isVowel(singularForm.charAt(n - 2))) {
			noun = singularForm.substring(0, n - 1) + "ies";
		} else if (singularForm.endsWith("ch") || singularForm.endsWith("x") || singularForm.endsWith("s")) {
			noun = singularForm + "es";
		} else if (2 < n && singularForm.charAt(n - 1) == 'f') {
			noun = singularForm.substring(0, n - 1) + "ves";
		} else if (singularForm.endsWith("fe")) {
			noun = singularForm.substring(0, n - 2) + "ves";
		} else {
			noun = singularForm + "s";
		}
		return noun;
	}

	private static boolean isVowel(char c) {
		// 'y' counts as a vowel, so a word ending in "yy" only gets "s".
		return 0 <= "aeiouy".indexOf(c);
	}

	/**
	 * Return English-like count string, e.g. "1 day", "3 days" and "6 people".
	 * 
	 * @param count the count
	 * @param singularForm the singular form (noun)
	 * @param pluralForm the plural form (noun)
	 * @return a count string on the format "'count' 'singularForm' or 'count' 'pluralForm'", e.g. 2, "OP" and "OPs" ->
	 *         "2 OPs".
	 */
	public static String getCountString(long count, String singularForm, String pluralForm, NumberFormat nf) {
		// A null nf prints the count as plain digits.
		return (nf == null ? String.valueOf(count) : nf.format(count)) + " " + (count == 1 ? singularForm : pluralForm);
	}

	public static String getCountString(long count, String singularForm, String pluralForm, String formatString) {
		return String.format(formatString, count) + " " + (count == 1 ? singularForm : pluralForm);
	}

	private static final String[] numbers = { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine", "ten" };

	public static String getNumberAsString(int n) {
		// Examples: 7 gives "seven", 11 gives "11", and 1000 gives "1,000" in an English locale.
		return 0 <= n && n <= 10 ? numbers[n] : String.format("%,d", n);
	}

	/**
	 * Returns a modified original string to ensure that it is not used already
	 * 
	 * @param original the string to test
	 * @param usedStrings the list of used strings
	 * @return original if it is not used, otherwise the unique string
	 */
	public static String getUniqueString(final String original, List<String> usedStrings) {
		if (!usedStrings.contains(original)) {
			return original;
		}
		// A trailing "-number" is raised by one, otherwise "-1" is appended, and this repeats
		// until a free name is found. Example: with "a" and "a-1" used, "a" gives "a-2". A suffix
		// too large for int makes parseInt throw NumberFormatException.
		Matcher m = POSTFIX_NUMBER.matcher(original);
		if (!m.matches()) {
			return getUniqueString(original + "-1", usedStrings);
		} else {
			String base = m.group(1);
			int i = Integer.parseInt(m.group(2)) + 1;
			return getUniqueString(base + "-" + i, usedStrings);
		}
	}

	/**
	 * Format the date and time (with hour and minute only), i.e. for yyyy-MM-dd HH:mm
	 */
	public static String getDateAndTimeAsStringWithoutSeconds(Temporal time) {
		// The temporal must carry date and time-of-day fields, as a LocalDateTime does. Other
		// temporals make the formatter throw.
		return DATE_TIME_WITHOUT_SECONDS.format(time);
	}

	/**
	 * Format the date and time with seconds, i.e. for yyyy-MM-dd HH:mm:ss
	 */
	public static String getDateAndTimeAsStringWithSeconds(Temporal time) {
		return DATE_TIME_WITH_SECONDS.format(time);
	}

	public static String concatenate(String... strings) {
		return concatenateWithSeparator(null, strings);
	}

	/**
	 * Concatenates the provided strings pairwise, i.e. join the first two, then join the result of that with the third
	 * and continue until you have covered all strings.
	 * 
	 * @param sep a separator to be added between each of the strings (not at the head or tail)
	 * @param strings the strings to concatenate
	 * @return the concatenated string
	 */
	public static String concatenateWithSeparator(String sep, String... strings) {
		// A null sep joins the strings without separators. A single element is returned as given.
		if (strings.length == 0) {
			return "";
		} else if (strings.length == 1) {
			return strings[0];
		}
		StringBuilder sb = new StringBuilder(strings[0]);
		for (int i = 1; i < strings.length; i++) {
			if (sep != null) {
				sb.append(sep);
			}
			sb.append(strings[i]);
		}

		return sb.toString();
	}

	public static String concatenate(Iterator<String> strings) {
		return concatenateWithSeparator(null, strings);
	}

	public static String concatenateWithSeparator(String sep, Iterator<String> strings) {
		if (!strings.hasNext()) {
			return "";
		}
		String firstString = strings.next();
		if (!strings.hasNext()) {
			return firstString;
		}
		StringBuilder sb = new StringBuilder(firstString);
		do {
			String string = strings.next();
			if (sep != null) {
				sb.append(sep);
			}
			sb.append(string);
		} while (strings.hasNext());
		return sb.toString();
	}

	public static String concatenateSortedWithSeparator(String sep, Collection<String> strings) {
		// Natural String order is case-sensitive, so upper-case strings sort before lower-case
		// ones.
		String[] sorted = strings.toArray(new String[strings.size()]);
		Arrays.sort(sorted);
		return concatenateWithSeparator(sep, sorted);
	}

	public static String formatToWidth(String string, int length) {
		StringBuilder sb = new StringBuilder();
		// Longer strings are cut to length, and shorter ones are padded on the right: "abc" at 5
		// gives "abc  ".
		sb.append(string.substring(0, Math.min(length, string.length())));
		int extra = Math.max(0, length - sb.length());
		for (int i = 0; i < extra; i++) {
			sb.append(" ");
		}
		return sb.toString();
	}

	public static String formatHTMLToWidth(String string, int length) {
		StringBuilder sb = new StringBuilder();
		sb.append(string.substring(0, Math.min(length, string.length())));
		// Each &nbsp; renders as one character, so one is added per missing character.
		int extra = Math.max(0, length - sb.length());
		for (int i = 0; i < extra; i++) {
			sb.append("&nbsp;");
		}
		return sb.toString();
	}

	public static String formatToWidthRightAdjust(String string, int length) {
		StringBuilder sb = new StringBuilder();
		// Pads on the left. A longer string is cut at the end, keeping its start.
		int extra = Math.max(0, length - string.length());
		for (int i = 0; i < extra; i++) {
			sb.append(" ");
		}
		sb.append(string.substring(0, Math.min(string.length(), length)));
		return sb.toString();
	}

	public static String formatHTMLToWidthRightAdjust(String string, int length) {
		StringBuilder sb = new StringBuilder();
		int extra = Math.max(0, length - string.length());
		for (int i = 0; i < extra; i++) {
			sb.append("&nbsp;");
		}
		sb.append(string.substring(0, Math.min(string.length(), length)));
		return sb.toString();
	}

	public static String formatToWidthTruncated(String string, int length) {
		// Longer strings end in "..." within the width: "abcdefgh" at 6 gives "abc...".
		if (string.length() > length) {
			return string.substring(0, length - 3) + "...";
		} else {
			StringBuilder sb = new StringBuilder();
			sb.append(string.substring(0, Math.min(length, string.length())));
			int extra = Math.max(0, length - sb.length());
			for (int i = 0; i < extra; i++) {
				sb.append(" ");
			}
			return sb.toString();
		}
	}

	public static String truncate(String s, int maxLength) {
		// A maxLength of 3 or less leaves the string unchanged. Example: "abcdefgh" with 6 gives
		// "abc...".
		if (maxLength > 3 && s.length() > maxLength) {
			return s.substring(0, maxLength - 3) + "...";
		} else {
			return s;
		}
	}

	/**
	 * Truncate each line of sb, as separated by lineSeparator, to at most maxLength characters, ending truncated lines
	 * with ...
	 * 
	 * @param sb the buffer to truncate in place
	 * @param lineSeparator the separator between lines
	 * @param maxLength the maximum line length including the three periods ...
	 */
	public static void truncate(StringBuffer sb, String lineSeparator, int maxLength) {
		if (maxLength < 3) {
			throw new IllegalArgumentException("maxLength must be at least 3: " + maxLength);
		}
		// Works in place, so start and end are updated after each edit. A cut line is exactly
		// maxLength long, and end then points at its separator. Example with maxLength 6:
		// "abcdefghij" becomes "abc...". With maxLength 3 every long line becomes just "...".
		for (int start = 0; start < sb.length();) {
			int end = sb.indexOf(lineSeparator, start);
			if (end < 0) {
				end = sb.length();
			}
			if (end - start > maxLength) {
				sb.delete(start + maxLength - 3, end);
				sb.insert(start + maxLength - 3, "...");
				end = start + maxLength;
			}
			// The last line has no separator. Stepping past the end then stops the loop.
			start = end + lineSeparator.length();
		}
	}

	/**
	 * The prefix is made of indent spaces. indentFirstLine is inverted to match ignoreFirstLine.
	 */
	public static String formatWrapped(String string, int indent, boolean indentFirstLine) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			sb.append(" ");
		}
		return formatWrapped(string, sb.toString(), !indentFirstLine);
	}

	public static String formatWrapped(String string, String prefix, boolean ignoreFirstLine) {
		StringBuilder sb = new StringBuilder();
		if (!ignoreFirstLine) {
			sb.append(prefix);
		}
		String tmp = string;
		String replacement = "############";
		// The platform separator is swapped for the placeholder before "\n" is. This way a "\r\n"
		// becomes one break, not a stray '\r' plus a break. Both steps use regular expressions, so
		// prefix must not hold an unescaped '$' or '\'. Any run of twelve '#' already in the text
		// also becomes a break.
		tmp = tmp.replaceAll(Platform.getLineSeparator(), replacement);
		tmp = tmp.replaceAll("\n", replacement);
		tmp = tmp.replaceAll(replacement, Platform.getLineSeparator() + prefix);
		sb.append(tmp);
		return sb.toString();
	}

	public static String formatWrapped(String string, String prefix) {
		return formatWrapped(string, prefix, false);
	}

	public static String wrap(String string, int wrapLength) {
		if (wrapLength < 1) {
			return string;
		}
		StringBuilder buf = new StringBuilder();
		int stringLength = string.length();
		for (int i = 0; i < stringLength;) {
			int copyLength = Math.min(wrapLength, stringLength - i);
			buf.append(string.substring(i, i + copyLength));
			buf.append(Platform.getLineSeparator());
			i += copyLength;
		}
		return buf.toString();
	}

	/**
	 * Return a Pattern matching up to lineWidth characters followed by one of the tags br, p, li, ul or ol (start, end
	 * or self-closing).
	 * 
	 * @param lineWidth the maximum length of the text before the tag.
	 * @return the Pattern
	 */
	private static Pattern tagsToRegex(int lineWidth) {
		// The pattern built here has the form .{0,lineWidth} followed by a start, end or
		// self-closing br, p, li, ul or ol tag. Text up to lineWidth that already ends in such a
		// tag counts as a complete line.
		String[] tags = { "br", "p", "li", "ul", "ol" };

		// Attribute values may be double- or single-quoted. The reluctant .*? stops at the first
		// closing quote.
		String attributelist = "(\\s+\\w+(\\s*\\=\\s*(?:\".*?\"|'.*?'))?)*\\s*";
		String[] tagStart = { "<(", ")" + attributelist + ">" };
		String[] tagEnd = { "</(", ")>" };
		String[] tagSelfClosing = { "<(", ")" + attributelist + "/>" };
		String[][] tagPreAndSuffixes = { tagStart, tagEnd, tagSelfClosing };

		// tags is a non-empty literal, so this branch is always taken and the null return is never
		// reached.
		if (tags.length > 0) {
			StringJoiner tagsJoiner = new StringJoiner("|", ".{0," + lineWidth + "}(", ")");
			for (String[] tagPreAndSuffix : tagPreAndSuffixes) {
				StringJoiner tagJoiner = new StringJoiner("|", tagPreAndSuffix[0], tagPreAndSuffix[1]);
				for (String tag : tags) {
					tagJoiner.add(tag);
				}
				tagsJoiner.add(tagJoiner.toString());
			}
			Pattern pattern = Pattern.compile(tagsJoiner.toString());
			return pattern;
		}

		return null;
	}

	/**
	 * Return label text that will not exceed the specified line width
	 */
	public static String getLabelText(Object object, int lineWidth) {
		if (object == null) {
			return null;
		}

		String s = object.toString();
		// Text that fits is returned as plain text, without the <html> wrapper.
		if (s.length() > lineWidth) {
			if (s.startsWith("/")) {
				s = "&#47;" + subString(s, 1);
			}
			String lineSeparator = "<br/>";
			Pattern pattern = tagsToRegex(lineWidth);
			return "<html>" + wrapWholeWord(s, lineWidth, lineSeparator, pattern) + "</html>";
		} else {
			return s;
		}
	}

	public static String getTooltipText(Object object) {
		return getLabelText(object, 80);
	}

	public static String getMultiLineHtmlText(Collection<? extends Object> objects, int wrapLength) {
		StringBuilder b = new StringBuilder("<html>");
		for (Object each : objects) {
			if (each != null) {
				b.append(wrapWholeWord(each.toString(), wrapLength, "<br>"));
			}
		}
		b.append("</html>");
		return b.toString();
	}

	public static String wrapWholeWord(String original, int wrapLength, String lineSeparator) {
		Pattern pattern = Pattern.compile(".{0," + wrapLength + "}" + Pattern.quote(lineSeparator));
		return wrapWholeWord(original, wrapLength, lineSeparator, pattern);
	}

	/**
	 * Copies original in lines of at most wrapLength characters, breaking at the last space
	 * outside a tag and adding lineSeparator after every line, the last one included. Example with
	 * wrapLength 5 and "<br>": "aaa bbb ccc" gives "aaa<br>bbb<br>ccc<br>". Each space used as a
	 * break is dropped.
	 */
	private static String wrapWholeWord(String original, int wrapLength, String lineSeparator, Pattern lineSepPattern) {
		int originalLength = original.length();

		// Short input, a width below 1 or an empty separator gives the text unchanged plus one
		// trailing separator.
		if (wrapLength >= originalLength || wrapLength < 1 || lineSeparator.isEmpty()) {
			return original + lineSeparator;
		}

		int readIndex = 0;
		StringBuilder buf = new StringBuilder();
		while (readIndex < originalLength) {
			int remainingLength = (originalLength - readIndex);
			if (remainingLength > wrapLength) {
				// lineSepPattern matches up to wrapLength characters followed by a separator or
				// break tag already in the text. Such a run is copied as it is, so no second break
				// is added. Every match ends in a non-empty separator or tag, so readIndex always
				// advances.
				Matcher matcher = lineSepPattern.matcher(original);
				matcher.region(readIndex, originalLength);

				if (matcher.lookingAt()) {
					int copyEndIndex = matcher.end(); // can be several chars
					String stringToCopy = original.substring(readIndex, copyEndIndex);
					buf.append(stringToCopy);
					readIndex = copyEndIndex;
					continue;
				}

				// Takes wrapLength + 1 characters so that a space at position wrapLength still
				// counts, which gives a line of exactly wrapLength characters.
				String stringToSearch = original.substring(readIndex, readIndex + wrapLength + 1);
				int copyLength = lastSpaceOutsideTag(stringToSearch);

				if (copyLength == -1) {
					if (original.charAt(readIndex) == '<') { // Don't break in the middle of a tag
						// indexOf gives the absolute position of '>', so readIndex is subtracted
						// to get a length. The tag is copied whole, with no break after it.
						copyLength = original.indexOf(">", readIndex) + 1;
						if (copyLength <= 0) {
							copyLength = 1; // open < tag, so show it
						} else {
							copyLength -= readIndex;
						}
						buf.append(original.substring(readIndex, readIndex + copyLength));
						readIndex += copyLength;
					} else { // no space outside tag in this line, so we must break in the middle of word
						buf.append(original.substring(readIndex, readIndex + wrapLength));
						buf.append(lineSeparator);
						readIndex += wrapLength;
					}
				} else {
					buf.append(original.substring(readIndex, readIndex + copyLength));
					buf.append(lineSeparator);
					readIndex += copyLength + 1; // skip the space at the break
				}
			} else {
				buf.append(original.substring(readIndex));
				// The final separator is added only if the text does not already end with one.
				if (!original.endsWith(lineSeparator)) {
					buf.append(lineSeparator);
				}
				break;
			}
		}
		return buf.toString();
	}

	/**
	 * Return the last index of a space not within a tag
	 * 
	 * @param str
	 * @return The last index of a space not within a tag or -1 if there is no such space
	 */
	private static int lastSpaceOutsideTag(String str) {
		// '<' and '>' toggle the tag state without nesting. A '>' outside a tag has no effect.
		int lastSpace = -1;
		boolean insideTag = false;

		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			switch (ch) {
			case ' ':
				if (!insideTag) {
					lastSpace = i;
				}
				break;
			case '<':
				insideTag = true;
				break;
			case '>':
				insideTag = false;
				break;
			}
		}
		return lastSpace;
	}

	/**
	 * Wrap string at char ch
	 * 
	 * @param string to wrap
	 * @param ch character or string to wrap at
	 * @param substitute whether wrapping character should be replaced with space
	 * @return the wrapped string
	 */
	public static String wrapAtChar(String string, String ch, boolean substitute) {
		// Example: "a,b,c" with "," and substitute gives "a", " b" and " c", each followed by the
		// platform separator. Without substitute the lines keep their leading ','.
		StringBuilder buf = new StringBuilder();

		int stringLength = string.length();
		for (int i = 0; i < stringLength;) {
			// The search starts at i + 1 because every line after the first begins with ch.
			// Searching from i would find it again at i and never advance.
			int copyLength = string.indexOf(ch, i + 1);
			if (copyLength == -1)
				copyLength = stringLength;

			String line = string.substring(i, copyLength);
			if (substitute) {
				if (line.startsWith(ch))
					line = " " + line.substring(ch.length());
			}
			buf.append(line);
			buf.append(Platform.getLineSeparator());
			i = copyLength;
		}
		return buf.toString();
	}

	public static String indent(String string, int indent) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < indent; i++) {
			sb.append(" ");
		}
		sb.append(string);
		return sb.toString();
	}

	public static String removeQuotes(String s) {
		if (isEmptyOrNull(s)) {
			return s;
		}
		int n = s.length();
		boolean startsWithQuote = s.charAt(0) == '"' || s.charAt(0) == '\'';
		// Each end is checked on its own, and the quote kinds need not match. So 'a" gives a, and
		// a lone quote character gives an empty string.
		boolean endsWithQuote = 1 < n && (s.charAt(n - 1) == '"' || s.charAt(n - 1) == '\'');
		return s.substring(startsWithQuote ? 1 : 0, endsWithQuote ? n - 1 : n);
	}

	/**
	 * Remove quotes only if present in both ends. This is different from {@link #removeQuotes} because the latter one
	 * has a side-effect by stripping the quotes even if only present in the beginning without the string ending in a
	 * quote.
	 */
	public static String removeQuotesOnlyIfPresentInBothEnds(String s) {
		if (isEmptyOrNull(s)) {
			return s;
		}
		int n = s.length();
		boolean startsWithQuote = s.charAt(0) == '"' || s.charAt(0) == '\'';
		boolean endsWithQuote = 1 < n && (s.charAt(n - 1) == '"' || s.charAt(n - 1) == '\'');
		// Mixed quote kinds still count as both ends quoted. A single quote character is returned
		// unchanged.
		if (startsWithQuote && endsWithQuote) {
			return s.substring(1, n - 1);
		} else {
			return s;
		}
	}

	/**
	 * Returns the index pointing at the first substring of <code>s</code>, if any, which match the string
	 * <code>regEx</code>. Returns -1 if no match exists.
	 * 
	 * @param input the string to be searched in
	 * @param regEx the regular expression to search for
	 * @return int the index pointing at the first substring of <code>s</code>, if any, which match the string
	 * <code>regEx</code>, <code>-1</code> if no match exists
	 */
	public static int indexOf(String input, String regEx) {
		return indexOf(input, Pattern.compile(regEx));
	}

	/**
	 * Returns the index pointing at the first substring of <code>s</code>, if any, which match the string
	 * <code>regEx</code>. Returns -1 if no match exists.
	 * 
	 * @param input the string to be searched in
	 * @param regEx the regular expression to search for
	 * @return int the index pointing at the first substring of <code>s</code>, if any, which match the string
	 * <code>regEx</code>, <code>-1</code> if no match exists
	 */
	public static int indexOf(String input, Pattern regEx) {
		int res = -1;
		Matcher m = regEx.matcher(input);
		if (m.find()) {
			res = m.start();
		}
		return res;
	}

	/**
	 * Returns the index pointing at the character after the first substring of <code>s</code>, if any, which match
	 * the string <code>regEx</code>. Returns -1 if no match exists.
	 * 
	 * @param input the string to be searched in
	 * @param regEx the regular expression to search for
	 * @return int the index pointing at the character after the first substring of <code>s</code>, if any, which
	 * match the string <code>regEx</code>, <code>-1</code> if no match exists
	 */
	public static int endIndexOf(String input, String regEx) {
		return endIndexOf(input, Pattern.compile(regEx));
	}

	/**
	 * Returns the index pointing at the character after the first substring of <code>s</code>, if any, which match
	 * the string <code>regEx</code>. Returns -1 if no match exists.
	 * 
	 * @param input the string to be searched in
	 * @param regEx the regular expression to search for
	 * @return int the index pointing at the character after the first substring of <code>s</code>, if any, which
	 * match the string <code>regEx</code>, <code>-1</code> if no match exists
	 */
	public static int endIndexOf(String input, Pattern regEx) {
		int res = -1;
		Matcher m = regEx.matcher(input);
		if (m.find()) {
			res = m.end();
		}
		return res;
	}

	/**
	 * Returns the index pointing at the character following the first substring of <code>s</code> from
	 * <code>startFromIndex</code> onwards, if any, which match the string <code>regEx</code>. Returns -1 if no match
	 * exists.
	 * 
	 * @param input the string to be searched in
	 * @param regEx the regular expression to search for
	 * @param startFromIndex start the search from this index position onwards
	 * @return int the index pointing at the character following the next substring of <code>s</code>, if any, which
	 * match the string <code>regEx</code>, <code>-1</code> if no match exists
	 */
	public static int endIndexOf(String input, String regEx, int startFromIndex) {
		return endIndexOf(input, Pattern.compile(regEx), startFromIndex);
	}

	/**
	 * Returns the index pointing at the character following the first substring of <code>s</code> from
	 * <code>startFromIndex</code> onwards, if any, which match the string <code>regEx</code>. Returns -1 if no match
	 * exists.
	 * 
	 * @param input the string to be searched in
	 * @param regEx the regular expression to search for
	 * @param startFromIndex start the search from this index position onwards
	 * @return int the index pointing at the character following the next substring of <code>s</code>, if any, which
	 * match the string <code>regEx</code>, <code>-1</code> if no match exists
	 */
	public static int endIndexOf(String input, Pattern regEx, int startFromIndex) {
		int res = -1;
		// Matching on the substring makes ^ and lookbehind treat startFromIndex as the start of
		// input. Match ends are also relative to it, hence the offset added below.
		Matcher m = regEx.matcher(input.substring(startFromIndex));
		if (m.find()) {
			res = m.end();
		}
		// Because the substring search was done, the result must be corrected if a match was found
		if (res == -1) {
			return res;
		}
		return startFromIndex + res;
	}

	/**
	 * Returns all strings that match the regular expression from the given string, where matches are allowed to
	 * overlap as long as they start at different positions.
	 * 
	 * @param input the string to match from
	 * @param regEx the regular expression to use for matching
	 * @return the list of all substrings of the input that matches the regex, including substrings with different
	 * start position.
	 * 
	 */
	public static List<String> findMatchingSubstringsIncludingOverlaps(String input, String regEx) {
		List<String> results = new ArrayList<>();
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(input);
		// find(int) resets the matcher and restarts one past the previous match start, so
		// overlapping matches are found: "aaa" with "aa" gives two. Empty input gives an empty
		// list.
		for (int startPos = 0; startPos < input.length() && m.find(startPos);) {
			results.add(m.group());
			startPos = m.start() + 1;
		}
		return results;
	}

	public static List<Integer> findMatchingSubstringPositionsIncludingOverlaps(String input, String regEx) {
		List<Integer> results = new ArrayList<>();
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(input);
		for (int startPos = 0; startPos < input.length() && m.find(startPos);) {
			int start = m.start();
			results.add(start);
			startPos = start + 1;
		}
		return results;
	}

	/**
	 * 
	 * @param input the string to match
	 * @param regEx the regular expression to repeatedly match against
	 * @param limit at most this number of matches are returned, use -1 to return all matches
	 * @return the array of matching strings
	 */
	public static String[] find(String input, String regEx, int limit) {
		return find(input, Pattern.compile(regEx), limit);
	}

	/**
	 * 
	 * @param input the string to match
	 * @param p the regular expression to repeatedly match against
	 * @param limit at most this number of matches will be returned, use -1 to return all matches
	 * @return the array of matching strings
	 */
	public static String[] find(String input, Pattern p, int limit) {
		List<String> list = findAsList(input, p, limit);
		return list.toArray(new String[list.size()]);
	}

	/**
	 * 
	 * @param input the string to match
	 * @param p the regular expression to repeatedly match against
	 * @param limit at most this number of matches will be returned, use -1 to return all matches
	 * @return the list of matching strings
	 */
	public static List<String> findAsList(String input, Pattern p, int limit) {
		List<String> list = new ArrayList<>();
		Matcher m = p.matcher(input);
		int count = limit == -1 ? Integer.MAX_VALUE : limit;
		// find runs before the count check. Any negative limit other than -1 returns no matches.
		for (; m.find() && count-- > 0;) {
			list.add(m.group());
		}
		return list;
	}

	public static int indexOfAny(String s, char[] chars, int offset) {
		// A negative offset is treated as 0. An offset at or past the end gives -1.
		if (offset < 0) {
			offset = 0;
		}
		int n = s.length();
		if (n <= offset) {
			return -1;
		}
		if (chars.length == 0) {
			return -1;
		} else if (chars.length == 1) {
			return s.indexOf(chars[0], offset);
		}
		for (int i = offset; i < n; i++) {
			char sc = s.charAt(i);
			for (char c : chars) {
				if (sc == c) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * 
	 * @param input the string to match
	 * @param regEx the regular expression to match against
	 * @return the first matching substring if any, otherwise null
	 */
	public static String find(String input, String regEx) {
		return find(input, Pattern.compile(regEx));
	}

	/**
	 * 
	 * @param input the string to match
	 * @param regEx the regular expression to match against
	 * @return the first matching substring if any, otherwise null
	 */
	public static String find(String input, Pattern regEx) {
		Matcher m = regEx.matcher(input);
		if (m.find()) {
			return m.group();
		}
		return null;
	}

	public static String subString(String s, int startPos, int endPos) {
		// Returns null instead of throwing when startPos is negative or past the end, or when
		// endPos is before startPos. endPos is clipped to the length. Examples: ("abc", 1, 10)
		// gives "bc", and ("abc", 4) gives null.
		if (endPos >= startPos && startPos >= 0 && startPos <= s.length()) {
			return s.substring(startPos, Math.min(endPos, s.length()));
		} else {
			return null;
		}
	}

	public static String subString(String s, int startPos) {
		return subString(s, startPos, Integer.MAX_VALUE);
	}

	/**
	 * Return the <code>n</code>th word in this string, where words are separated by white space. The first word's index
	 * is <code>0</code>. Thus the last word's index is <code>n-1</code> where <code>n</code> is the number of words in
	 * the string.
	 * 
	 * @param s the string to search in
	 * @param n the number of words to skip before finding the word of interest
	 * @return the <code>n</code>th word in this string, or null if <code>n</code> is larger than number of words
	 */
	public static String getWord(String s, int n) {
		String[] split = getWords(s);
		if (n < split.length) {
			return split[n];
		} else {
			return null;
		}
	}

	/**
	 * Return an array of the words in the input string
	 * 
	 * @param s the string to parse
	 * @return an array of the words in the input string
	 */
	public static String[] getWords(String s) {
		// Leading white space yields an empty first word: " a b" gives "", "a", "b".
		return WHITE_SPACE.split(s);
	}

	public static boolean isNotEmpty(String s) {
		return !isEmptyOrNull(s);
	}

	public static boolean isEmptyOrNull(String s) {
		return Null.isEmpty(s);
	}

	/**
	 * Returns a string where white space (actually with its java 1.4 equivalents <code>[ |\t|\r|\n|\f]*</code>) is
	 * absent,
	 * i.e. tabs, linefeeds, spaces etc. This method could be viewed as a trim operation, where the operation is applied
	 * to the midst of the string too and the entire string not only at the ends. Examples:
	 * <code><pre>
	 * trim("\t\t  \nabc \r\r\rd e ")="abcde"
	 * trim("  a b c ")              ="abc"
	 * trim(" ")                     =""
	 * trim(" hello   world")        ="helloworld"
	 * trim("")                      =""
	 * </pre>
	 * </code>
	 * 
	 * @param s the string to be trimmed
	 * @return a string with no occurrence of <code>[ |\t|\r|\n|\f]</code>
	 */
	public static String trim(String s) {
		return WHITE_SPACE.matcher(s).replaceAll("");
	}

	/**
	 * Returns a string where each run of white space (actually with its java 1.4 equivalents
	 * <code>[ |\t|\r|\n|\f]*</code>) is replaced with a single <code>_</code>, i.e. tabulators, linefeeds, spaces etc.
	 * This method could be viewed as a trim operation, where the operation is applied to the midst of the string too
	 * and the entire string not only at the ends. Examples:
	 * <code><pre>
	 * trimAndReplaceWithUnderscore("\t\t  \nabc \r\r\rd e ")="_abc_d_e_"
	 * trimAndReplaceWithUnderscore("  a b c ")              ="_a_b_c_"
	 * trimAndReplaceWithUnderscore(" ")                     ="_"
	 * trimAndReplaceWithUnderscore(" hello   world")        ="_hello_world"
	 * trimAndReplaceWithUnderscore("")                      =""
	 * </pre>
	 * </code>
	 * 
	 * @param s the string to be trimmed
	 * @return a string with no occurrence of <code>[ |\t|\r|\n|\f]</code>
	 */
	public static String trimAndReplaceWithUnderscore(String s) {
		return WHITE_SPACE.matcher(s).replaceAll("_");
	}

	/**
	 * Removes all occurrences of the <code>'\n'</code> character.
	 * 
	 * @param s the string to remove from
	 * @return a string identical to <code>s</code> but without any occurrence of the <code>'\n'</code> character
	 */
	public static String removeBackSlashNs(String s) {
		return removeOccurrences(s, '\n');
	}

	/**
	 * Removes all occurrences of the <code>c</code> character.
	 * 
	 * @param s the string to remove from
	 * @param c the character to remove
	 * @return a string identical to <code>s</code> but without any occurrence of the <code>c</code> character
	 */
	public static String removeOccurrences(String s, char c) {
		if (s == null || s.isEmpty()) {
			return s;
		}
		// Scans first, so a string without c is returned as the same instance, without building a
		// copy.
		int n = s.length();
		for (int i = 0; i < n; i++) {
			if (s.charAt(i) == c) {
				return s.replace(String.valueOf(c), "");
			}
		}
		return s;
	}

	public static String removeHtml(String s) {
		// Only text starting with exactly "<html>" is changed. Entities are decoded before tags
		// are stripped, so an encoded "&lt;b&gt;" is then removed as a tag. The b and i tags
		// vanish without a space, so words inside them stay joined to their neighbours. Other tags
		// become a space and runs of spaces collapse. &nbsp; is converted last, so the spaces it
		// gives are kept.
		if (s.startsWith("<html>")) {
			s = s.replace("&amp;", "&");
			s = s.replace("&lt;", "<");
			s = s.replace("&gt;", ">");
			s = s.replaceAll("</?[bi]+>", "");
			s = s.replaceAll("<[^>]+>", " ");
			s = s.trim().replaceAll("  +", " ");
			s = s.replace("&nbsp;", " ");
		}
		return s;
	}

	/**
	 * Replaces all occurrences of the <code>'\n'</code> character with a space.
	 * 
	 * @param s the string to replace in
	 * @return a string identical to <code>s</code> but with every <code>'\n'</code> character replaced by a space
	 */
	public static String replaceBackSlashNs(String s) {
		return s.replace('\n', ' ');
	}

	/**
	 * Returns an inverse of the provided string. Example:
	 * <table>
	 * <tr>
	 * <th>s <th>reverse(s)
	 * <tr>
	 * <td>hello <td>olleh
	 * <tr>
	 * <td>commit <td>timmoc
	 * <tr>
	 * <td>world <td>dlrow
	 * </table>
	 * 
	 * @param s the string to reverse
	 * @return an inverse of the provided string
	 */
	public static String reverse(String s) {
		StringBuilder sb = new StringBuilder();
		for (int i = s.length() - 1; i >= 0; i--) {
			sb.append(s.charAt(i));
		}
		return sb.toString();
	}

	/**
	 * Converts a file name to a format that can be used on the Web (by escaping certain characters that have meaning on
	 * the Web)
	 * 
	 * @param s the string to change
	 * @return a format safe to use on the Web
	 */
	public static String formatForWeb(String s) {
		// None of the inserted escapes holds a character replaced later, so the order of these
		// steps does not matter. A '%' is left as is.
		String result = s;

		// " " -> "%20" (Hex value)
		result = result.replace(" ", "%20");

		// / -> %2F
		result = result.replace("/", "%2F");

		// - -> %2D
		result = result.replace("-", "%2D");

		// : -> %3A
		result = result.replace(":", "%3A");

		// # -> %23
		result = result.replace("#", "%23");

		// = -> %3D
		result = result.replace("=", "%3D");

		// " -> %22
		result = result.replace("\"", "%22");

		// [ -> %5B
		result = result.replace("[", "%5B");

		// ] -> %5D
		result = result.replace("]", "%5D");

		return result;
	}

	/**
	 * Special string conversion:
	 * <ul>
	 * <li>Converts all occurrences of <code>\n</code> to the input String <code>lineBreak</code>, except at the end of
	 * the line, where <code>\n</code> remains unchanged.
	 * <li><code>\r</code> remains unchanged.
	 * </ul>
	 * 
	 * @return converted String
	 */
	public static String changeLineBreaks(String s, String lineBreak) {
		StringBuilder sb = new StringBuilder(s);
		// Starting at length - 2 skips the last character, so a trailing '\n' stays. The search
		// runs backwards, so each replacement only shifts text after positions that are still to
		// be found. Example with "<br>": "a\nb\n" gives "a<br>b\n".
		int index = sb.length() - 2;
		while (true) {
			index = sb.lastIndexOf("\n", index);

			if (index == -1)
				return sb.toString();

			sb.replace(index, index + 1, lineBreak);
		}
	}

	/**
	 * Insert breaks for a box of maximum width <code>lineWidth</code>. Line breaks are only inserted between words,
	 * i.e. no words will be chopped in the middle.
	 * 
	 * @param desc the string to insert line breaks in
	 * @param lineWidth the maximum number of characters pr line
	 * @return a string divided into line breaks of <code>desc</code>
	 */
	public static String HTMLToolTipWithBreaks(String desc, int lineWidth) {
		StringBuilder res = new StringBuilder("");
		res.append("<html> ");
		StringTokenizer strtok = new StringTokenizer(desc, " ");
		int lensum = 0;
		while (strtok.hasMoreElements()) {
			String tok = strtok.nextToken();
			// The break is checked before a word is added, and only word characters count, not
			// spaces. Example with lineWidth 5: "aaaa bbbb cccc" gives "<html> aaaa bbbb <br> cccc
			// </html>".
			if (lensum > lineWidth) {
				res.append("<br> ");
				lensum = 0;
			}
			res.append(tok + " ");
			lensum += tok.length();
		}
		res.append("</html>");
		return res.toString();
	}

	/**
	 * Breaks a string into substrings of limited amount of characters, preferably at white space.
	 * 
	 * @param s the String to be broken into maximum width <code>lineWidth</code> substrings
	 * @param lineWidth the maximum width of the lines
	 * @return an array of the lines derived from input String <code>s</code>
	 */
	public static String[] lineBreak(String s, int lineWidth) {
		// Example with lineWidth 8: "hello world foo" gives "hello", "world", "foo". Each cut is
		// made after the last white space that ends before lineWidth. When there is none, the text
		// is cut hard at lineWidth. Pieces are trimmed, so white space at a cut is lost.
		List<String> list = new ArrayList<>();
		String tmp = s.trim();
		while (tmp.length() > lineWidth) {
			int spaceIndex = endIndexOf(tmp, SINGLE_WHITE_SPACE, 0);
			int oldIndex = spaceIndex;
			while (spaceIndex >= 0 && spaceIndex < lineWidth) {
				spaceIndex = endIndexOf(tmp, SINGLE_WHITE_SPACE, spaceIndex);
				if (spaceIndex <= lineWidth && spaceIndex != -1) {
					oldIndex = spaceIndex;
				} else {
					break;
				}
			}

			// A space ending exactly at lineWidth is not used. The hard cut then gives the same
			// line once trimmed.
			if (oldIndex > 0 && oldIndex < lineWidth) {
				list.add(tmp.substring(0, oldIndex).trim());

				tmp = tmp.substring(oldIndex).trim();
			} else {
				list.add(tmp.substring(0, lineWidth).trim());
				tmp = tmp.substring(lineWidth).trim();
			}
		}
		if (tmp.length() > 0) {
			list.add(tmp);
		}
		return list.toArray(new String[list.size()]);
	}

	public static String insertLineBreaks(String s, int lineWidth) {
		// Existing '\n' characters are deleted before wrapping, so the words on either side join:
		// "a\nb" becomes "ab".
		String tmp = removeBackSlashNs(s);

		String[] lines = lineBreak(tmp, lineWidth);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lines.length; i++) {
			String string = lines[i];
			sb.append(string);
			// Separators go between lines only, with none after the last.
			if (i < lines.length - 1) {
				sb.append(Platform.getLineSeparator());
			}
		}
		return sb.toString();
	}

	public static String capitalizeFirstLetter(String s) {
		if (s == null || s.length() <= 0) {
			return s;
		}
		// Upper-casing uses the default locale.
		return s.substring(0, 1).toUpperCase() + s.substring(1);
	}

	/**
	 * Capitalizes the first letter in every word in the string.
	 * 
	 * @param s
	 * @return the string with the first letter in every word in the string capitalized
	 */
	public static String capitalizeWords(String s) {
		if (s == null || s.length() <= 0) {
			return s;
		}
		StringBuilder sb = new StringBuilder();
		// \w covers ASCII letters, digits and underscore only, so "o'neil" gives "O'Neil" and
		// "x-ray" gives "X-Ray".
		Matcher matcher = WORD_CHARACTERS.matcher(s);
		int copied = 0;
		while (matcher.find()) {
			sb.append(s, copied, matcher.start());
			sb.append(Character.toUpperCase(s.charAt(matcher.start())));
			sb.append(s, matcher.start() + 1, matcher.end());
			copied = matcher.end();
		}
		sb.append(s, copied, s.length());
		return sb.toString();
	}

	/**
	 * Returns a displayable version of <code>s</code>. This method attempts to replace a-typical symbol characters in
	 * <code>s</code> which are not easily displayable in the character set supported by <code>font</code> with a
	 * commonly used (english or ASCII) alternative text representing the symbol.
	 * 
	 * @param s the string to manipulate
	 * @param font the font to be used for display
	 * @return a string suitable for displaying
	 */
	public static String getDisplayableString(String s, Font font) {
		if (font.canDisplayUpTo(s) < 0) { // if no character at all in s need to be replaced, just return s
			return s;
		}
		StringBuilder sb = new StringBuilder(s);
		int i = 0;
		while (i < sb.length()) {
			// if font cannot displayable sb.charAt(i) and there is an appropriate replacement (for this character) then
			// replace sb.charAt(i)
			if (!font.canDisplay(sb.charAt(i))) {
				// Characters with no entry are kept as they are. Replacement text is skipped over,
				// not checked again.
				String replacement = replacementMap.get(sb.charAt(i));
				if (replacement != null) {
					sb.replace(i, i + 1, replacement);
					i += replacement.length(); // update sb index i to after replacement and continue, else increase i
					continue;
				}
			}
			i++;
		}
		return sb.toString();
	}

	/**
	 * Returns the number of lines found by splitting the String <code>string</code> at <code>lineBreaker</code>.
	 * 
	 * @param string the string to count lines in
	 * @param lineBreaker the token on which to divide the string into lines
	 * @return the number of lines resulting from splitting <code>string</code> on <code>lineBreaker</code>
	 */
	public static int countLines(String string, String lineBreaker) {
		// Counting starts at 1, so a string without lineBreaker is one line, and "a\nb\n" with
		// "\n" is three.
		int count = 1;
		int idx = 0;
		while (true) {
			idx = string.indexOf(lineBreaker, idx);
			if (idx < 0) {
				return count;
			}
			count++;
			idx++; // continue searching after this occurrence
		}
	}

	/**
	 * Returns the number of occurrences of the character <code>c</code> in the string <code>string</code>.
	 * 
	 * @param string the string to count in
	 * @param c the character to count
	 * @return the number of occurrences of the character <code>c</code> in the string <code>string</code>
	 */
	public static int countOccurrences(String string, char c) {

		int count = 0;
		int idx = 0;
		while (true) {
			idx = string.indexOf(c, idx);
			if (idx < 0) {
				return count;
			}
			count++;
			idx++; // continue searching after this occurrence
		}
	}

	public static int countOccurrences(String string, char[] chars) {
		int count = 0;
		int n = string.length();
		for (int i = 0; i < n; i++) {
			for (char c : chars) {
				if (string.charAt(i) == c) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Return a substring of the input string where leading and trailing occurrences of c are removed. No occurrences of
	 * c within the string are removed.
	 * 
	 * @param s the string to trim
	 * @param ch the character to trim
	 * @return a substring of the input string where leading and trailing occurrences of c are removed. No occurrences
	 * of c within the string are removed
	 */
	public static String trim(String s, char ch) {
		// A string made only of ch gives "".
		if (s.indexOf(ch) < 0) {
			return s;
		}

		int start = 0;
		while (start < s.length() && s.charAt(start) == ch) {
			start++;
		}
		int end = s.length();
		while (start < end && s.charAt(end - 1) == ch) {
			end--;
		}
		return s.substring(start, end);
	}

	public static final Pattern DIGITS = Pattern.compile("\\d+");

	/**
	 * Optional sign and digits only, with no length limit, so a match may still overflow int.
	 */
	public static final Pattern INTEGER = Pattern.compile("(?:\\+|-)?\\d+");

	/**
	 * The greedy (.*) makes group 2 the digits after the last dash, so "x-y-3" leads to "x-y-4".
	 */
	public static final Pattern POSTFIX_NUMBER = Pattern.compile("(.*)\\-(\\d+)");

	/**
	 * \s matches ASCII white space only, as no Unicode flag is set.
	 */
	public static final Pattern WHITE_SPACE = Pattern.compile("\\s+");

	public static final Pattern SINGLE_WHITE_SPACE = Pattern.compile("\\s");

	public static final Pattern NON_WHITE_SPACE = Pattern.compile("\\S+");

	public static final Pattern WORD_CHARACTERS = Pattern.compile("\\w+");

	public static final DateTimeFormatter DATE_TIME_WITH_SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");

	public static final DateTimeFormatter DATE_TIME_WITHOUT_SECONDS = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

	private static final Pattern THOUSAND_SEPARATOR = Pattern.compile("[., ']");

	/**
	 * Each alternative allows only one separator kind, so removing every THOUSAND_SEPARATOR
	 * character afterwards leaves only digits.
	 */
	private static final Pattern INTEGER_WITH_THOUSAND_SEPARATORS = Pattern.compile("\\d+|\\d{1,3}(\\.\\d{3})*|\\d{1,3}(,\\d{3})*|\\d{1,3}( \\d{3})*|\\d{1,3}(\\'\\d{3})*");

	private static final Map<Character, String> replacementMap = new HashMap<>();

	static {
		replacementMap.put('≠', "<>");
		replacementMap.put('Δ', "Delta");
		replacementMap.put('∞', "Inf");
		replacementMap.put('₀', "0");
		replacementMap.put('₁', "1");
		// The value depends on the platform and is fixed once, when the class loads.
		replacementMap.put('⌘', Platform.getControlOrCommandName());
		replacementMap.put('✗', "x");
		replacementMap.put('✓', "v");
	}

	public static String fillUp(String str, int fills) {
		// Repeats str fills times. Zero or negative fills give "".
		StringBuilder fill = new StringBuilder();
		for (int i = 0; i < fills; i++) {
			fill.append(str);
		}
		return fill.toString();
	}

	public static String createStringOf(int n, char c) {
		// A negative n makes the array allocation throw NegativeArraySizeException.
		char[] cs = new char[n];
		Arrays.fill(cs, c);
		return new String(cs);
	}

	public static String getAsString(InputStream inputStream) throws IOException {
		StringBuilder sb = new StringBuilder();
		// Uses the platform default charset. Every line, the last one included, ends with the
		// platform separator, whatever the input used. The reader is not closed here, so closing
		// the stream stays with the caller.
		BufferedReader br = new BufferedReader(new InputStreamReader(inputStream));
		String s = br.readLine();
		for (; s != null; s = br.readLine()) {
			sb.append(s);
			sb.append(Platform.getLineSeparator());
		}
		return sb.toString();
	}

	/**
	 * Insert break every <code>wraplength</code> characters, while not splitting words apart.
	 * 
	 * @param html the String to insert <br>
	 *            s on
	 * @param wraplength the number of characters in a line
	 * @return the string with breaks inserted, except when length is less than wraplength
	 */
	public static String insertLineBreaksHtml(String html, int wraplength) {
		// The length test uses removeHtml, which strips tags only when html starts with "<html>".
		// Otherwise the tags count as text in this test.
		if (removeHtml(html).length() < wraplength) {
			return html;
		}
		// Only characters outside tags count toward the line length. The '<' and the tag content
		// are not counted, and the '>' is skipped by the continue.
		boolean inTag = false;

		int lastBreakablePosition = 0;
		int length = 0;
		int lastCopied = 0;
		int lettersAfterBreak = 0;

		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < html.length(); i++) {
			char c = html.charAt(i);
			if (c == '<') {
				inTag = true;
			} else if (c == '>') {
				inTag = false;
				continue;
			}

			if (!inTag) {
				length++;
				lettersAfterBreak++;

				if (c == ' ') {
					lastBreakablePosition = i; // Possible pos to break the line
					lettersAfterBreak = 0; // Reset length of last word
				} else if (length > wraplength) {
					if (lastBreakablePosition == 0 || lastBreakablePosition < lastCopied) { // Line can only break with a very long word here
						// insert between word
						sb.append(html.substring(lastCopied, i + 1));
						sb.append("<br>");

						lastCopied = i + 1;
						length = 0;
						lettersAfterBreak = 0;
					} else { // Break between words
						// insert break between words
						sb.append(html.substring(lastCopied, lastBreakablePosition));
						sb.append("<br>");

						// The letters of the current word that were already counted move to the
						// new line. The space at lastBreakablePosition is dropped, because copying
						// restarts one past it.
						length = lettersAfterBreak;
						lastCopied = lastBreakablePosition + 1;
					}
				}
			}

		}
		if (lastCopied < html.length()) {
			sb.append(html.substring(lastCopied, html.length()));
		}
		return sb.toString();
	}

	/**
	 * Removes all substrings from the input string which match the regular expression. The method works by
	 * incrementally finding the next match using a matcher, and then appends the result to the return value until all
	 * matches are found.
	 * 
	 * @param s the string to remove matches from
	 * @param regEx the regular expression used to specify the matches
	 * @return a string based on s but with all matches to regEx removed
	 */
	public static String removeMatches(String s, String regEx) {
		// Same result as replacing every match with an empty string. Empty matches remove nothing.
		StringBuilder sb = new StringBuilder();
		Pattern p = Pattern.compile(regEx);
		Matcher m = p.matcher(s);
		int start = 0;
		int end = 0;
		int lastEnd = 0;
		while (m.find()) {
			start = m.start();
			end = m.end();
			sb.append(s.substring(lastEnd, start));
			lastEnd = end;
		}
		sb.append(s.substring(lastEnd));
		return sb.toString();
	}

	/**
	 * Removes all substrings from the input string which match the pattern. Proceeds similarly to the String version.
	 * 
	 * @param s the string to remove matches from
	 * @param p the pattern used to specify the matches
	 * @return a string based on s but with all matches to the pattern <code>p</code> removed
	 */
	public static String removeMatches(String s, Pattern p) {
		StringBuilder sb = new StringBuilder();
		Matcher m = p.matcher(s);
		int start = 0;
		int end = 0;
		int lastEnd = 0;
		while (m.find()) {
			start = m.start();
			end = m.end();
			sb.append(s.substring(lastEnd, start));
			lastEnd = end;
		}
		sb.append(s.substring(lastEnd));
		return sb.toString();
	}

	public static boolean equalsIgnoreOrder(String s1, String s2) {

		if (s1 == null || s2 == null) {
			return false;
		}

		// Sorting both makes this a comparison of character counts, so "listen" and "silent" are
		// equal but "aab" and "abb" are not. Two nulls give false.
		char[] charArray1 = s1.toCharArray();
		char[] charArray2 = s2.toCharArray();

		Arrays.sort(charArray1);
		Arrays.sort(charArray2);
		return Arrays.equals(charArray1, charArray2);
	}

	public static boolean equalsAny(String compare, String... possibilities) {
		for (String each : possibilities) {
			if (Null.equals(compare, each)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A shorter alias method name for replacing white space with "_".
	 * 
	 * @param string
	 * @return the string with each run of white space replaced by "_"
	 */
	public static String replaceSpacesWithAnUnderscore(String string) {
		return WHITE_SPACE.matcher(string).replaceAll("_");
	}

	/**
	 * Splits the string at each occurrence of splitChar. Trailing empty strings are removed, except that an empty input
	 * gives an array holding one empty string.
	 * 
	 * @param string
	 * @param splitChar
	 * @return the parts of the string
	 */
	public static String[] split(String string, char splitChar) {
		return doSplit(string, splitChar, false);
	}

	public static String[] splitAndTrimEntries(String string, char splitChar) {
		return doSplit(string, splitChar, true);
	}

	private static String[] doSplit(String string, char splitChar, boolean trimEntries) {
		if (string.length() == 0)
			return new String[] { "" };

		List<String> res = trimEntries ? splitAsListAndTrimEntries(string, splitChar) : splitAsList(string, splitChar);

		return res.toArray(new String[res.size()]);
	}

	public static List<String> splitAsList(String string, char splitChar) {
		return doSplitAsList(string, splitChar, false);
	}

	public static List<String> splitAsListAndTrimEntries(String string, char splitChar) {
		return doSplitAsList(string, splitChar, true);
	}

	private static List<String> doSplitAsList(String string, char splitChar, boolean trimIndividualEntries) {
		List<String> res = new ArrayList<>();

		if (string.length() == 0) {
			res.add("");
			return res;
		}

		int startPos = 0;
		int nextSplitCharPos = 0;
		// Leading and inner empty parts are kept, and trailing ones are removed after splitting.
		// ",a,,b,," gives "", "a", "", "b". Input made only of separators gives an empty list,
		// while empty input gives one empty string. With trimming, parts that become empty at the
		// end are removed too, so "a, " gives "a".
		do {
			nextSplitCharPos = string.indexOf(splitChar, startPos);

			if (nextSplitCharPos == -1) {
				nextSplitCharPos = string.length(); // fix out of bounds
			}

			if (trimIndividualEntries) {
				res.add(string.substring(startPos, nextSplitCharPos).trim());
			} else {
				res.add(string.substring(startPos, nextSplitCharPos));
			}

			startPos = nextSplitCharPos + 1;
		} while (startPos < string.length());

		while (res.size() > 0 && res.get(res.size() - 1).length() == 0) {
			res.remove(res.size() - 1);
		}

		return res;
	}

	public static String[] splitKeepEmptyStrings(String string, char splitChar) {
		List<String> res = splitAsListKeepEmptyStrings(string, splitChar);
		return res.toArray(new String[res.size()]);
	}

	public static List<String> splitAsListKeepEmptyStrings(String string, char splitChar) {
		List<String> res = new ArrayList<>();

		// Always gives one more part than there are separators. "a,b," gives "a", "b", "", and ""
		// gives one empty string.
		int startPos = 0;
		int nextSplitCharPos = 0;
		boolean done = false;
		do {
			nextSplitCharPos = string.indexOf(splitChar, startPos);

			if (nextSplitCharPos == -1) {
				nextSplitCharPos = string.length(); // fix out of bounds
				done = true;
			}

			res.add(string.substring(startPos, nextSplitCharPos));

			startPos = nextSplitCharPos + 1;
		} while (!done);
		return res;

	}

	/**
	 * Case insensitive removal of <html> tag
	 * 
	 * @param s
	 * @return the string without <html> tags
	 */
	public static String removeHtmlTag(String s) {
		// Only opening "<html>" tags are removed, in any case; "</html>" stays. The contains check
		// skips the regex when there is no such tag.
		if (s.toLowerCase().contains("<html>")) {
			return s.replaceAll("(?i)<html>", "");
		} else {
			return s;
		}
	}

	public static String appendSentence(String base, String sentence) {
		// Joins with ". " and ends with a period: "A" and "B" give "A. B.", and so do "A." or "A.
		// " with "B".
		if (Null.isEmpty(base)) {
			return Null.asString(sentence, "");
		} else if (Null.isEmpty(sentence)) {
			return Null.asString(base, "");
		} else {
			StringBuilder sb = new StringBuilder(base);
			if (base.endsWith(".")) {
				sb.append(" ");
			} else if (!base.endsWith(". ")) {
				sb.append(". ");
			}
			sb.append(sentence);
			if (!sentence.endsWith(".")) {
				sb.append(".");
			}
			return sb.toString();
		}
	}

	private static final String Digits = "(\\p{Digit}+)"; // At least one digit
	private static final String HexDigits = "(\\p{XDigit}+)"; // At least one hexadecimal digit
	private static final String Exp = "[eE][+-]?" + Digits; // exponent

	/**
	 * Matches Java decimal numbers, including NaN and Infinity. Supports all formats within Javadoc for Double.
	 */
	private static final String JAVA_DOUBLE_REGEX = "[\\x00-\\x20]*[+-]?(NaN|Infinity|((" + "(" + Digits + "(\\.)?(" + Digits + "?)(" + Exp + ")?)" + "|(\\.(" + Digits + ")(" + Exp + ")?)"
			+ "|((" + "(0[xX]" + HexDigits + "(\\.)?)" + "|(0[xX]" + HexDigits + "?(\\.)" + HexDigits + ")" + ")[pP][+-]?" + Digits + "))[fFdD]?))[\\x00-\\x20]*";
	/**
	 * Leading and trailing characters up to and including space are allowed, since Double.valueOf
	 * trims them.
	 */
	public static final Pattern JAVA_DOUBLE_PATTERN = Pattern.compile(JAVA_DOUBLE_REGEX);

	/**
	 * checks for integer, double, normal string
	 * 
	 * @param s a number formatted as either an integer or double
	 * @returns an Integer, a Double or the input string if it is neither
	 */
	public static Object bestFitNumber(String s) {
		if (s == null) {
			return null;
		}
		try {
			// An integer too large for int makes Integer.valueOf throw. The string is then
			// returned as is, not as a Long or Double.
			if (StringTools.INTEGER.matcher(s).matches()) {
				return Integer.valueOf(s);
			} else if (StringTools.JAVA_DOUBLE_PATTERN.matcher(s).matches()) {
				return Double.valueOf(s);
			} else {
				return s;
			}
		} catch (NumberFormatException e) {
			return s;
		}
	}

	/**
	 * Converts entered string to human readable one
	 * 
	 * @param bytes a long
	 * @returns a formatted string displaying the long as a human readable size string
	 */
	public static String humanReadableSizeFromBytes(long bytes) {
		int unit = 1024;
		// Negative values are also below unit, so they are returned in plain bytes.
		if (bytes < unit) {
			return bytes + " B"; // if size is less than 1024, return the size as is
		} else {
			// exp is the power of 1024 that the value reaches: 1 for KB, 2 for MB, up to 6 for EB.
			int exp = (int) (Math.log(bytes) / Math.log(unit));
			// prefix for the magnitude: K, M, G, T, P or E
			String pre = "" + "KMGTPE".charAt(exp - 1);
			int decimals = (exp < 3) ? exp - 1 : 2; // no decimals for KB, one for MB, two for larger units
			// Examples: 1536 gives "2 KB", since KB has no decimals, and 5242880 gives "5.0 MB".
			// The decimal mark follows the default locale.
			return String.format("%." + decimals + "f %sB", bytes / Math.pow(unit, exp), pre);
		}

	}

	/**
	 * Tests if the input String s is a decimal
	 * representation of an Integer. The String is parsed without throwing NumberFormatException, which is an expensive
	 * operation.
	 *
	 * @param s the input string to test
	 * @returns true if the input string is an integer, false otherwise
	 */
	public static boolean isJavaInteger(String s) {

		if (s == null) {
			return false;
		}
		// The result is accumulated as a value at or below zero, whose range reaches MIN_VALUE,
		// and multmin guards the multiply by ten. Examples: "2147483647" and "-2147483648" are
		// true, "2147483648" is false.
		int result = 0;
		boolean negative = false;
		int i = 0, digit;
		int max = s.length();
		int limit;
		int multmin;

		if (max > 0) {
			// Only '-' is taken as a sign. A '+' fails as a non-digit, and a lone "-" is rejected
			// by the i > 1 check below.
			if (s.charAt(0) == '-') {
				negative = true;
				limit = Integer.MIN_VALUE;
				i++;
			} else {
				limit = -Integer.MAX_VALUE;
			}
			multmin = limit / 10;
			if (i < max) {
				// Character.digit also accepts non-ASCII decimal digits.
				digit = Character.digit(s.charAt(i++), 10);
				if (digit < 0) {
					return false;
				} else {
					result = -digit;
				}
			}
			while (i < max) {
				// Accumulating negatively avoids surprises near MAX_VALUE
				digit = Character.digit(s.charAt(i++), 10);
				if (digit < 0) {
					return false;
				}
				if (result < multmin) {
					return false;
				}
				result *= 10;
				// Tests result - digit >= limit without the subtraction overflowing.
				if (result < limit + digit) {
					return false;
				}
				result -= digit;
			}
		} else {
			return false;
		}
		if (negative) {
			if (i > 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Tests if the input String s is a
	 * decimal representation of a Long. The String is parsed without throwing NumberFormatException, which is an
	 * expensive operation.
	 *
	 * @param s the input string to test
	 * @returns true if the input string is a long, false otherwise
	 */
	public static boolean isJavaLong(String s) {

		if (s == null) {
			return false;
		}
		// Same rules as isJavaInteger with long bounds, so "9223372036854775808" is false.
		long result = 0;
		boolean negative = false;
		int i = 0, digit;
		int max = s.length();
		long limit;
		long multmin;

		if (max > 0) {
			if (s.charAt(0) == '-') {
				negative = true;
				limit = Long.MIN_VALUE;
				i++;
			} else {
				limit = -Long.MAX_VALUE;
			}
			multmin = limit / 10;
			if (i < max) {
				digit = Character.digit(s.charAt(i++), 10);
				if (digit < 0) {
					return false;
				} else {
					result = -digit;
				}
			}
			while (i < max) {
				// Accumulating negatively avoids surprises near MAX_VALUE
				digit = Character.digit(s.charAt(i++), 10);
				if (digit < 0) {
					return false;
				}
				if (result < multmin) {
					return false;
				}
				result *= 10;
				if (result < limit + digit) {
					return false;
				}
				result -= digit;
			}
		} else {
			return false;
		}
		if (negative) {
			if (i > 1) {
				return true;
			} else {
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * @param str1 The first String to compare
	 * @param str2 The second String to compare
	 * @return true if, and only if, <i>str1</i> and <i>str2</i> represent the same String null strings are considered
	 * equal.
	 */
	public static boolean compare(String str1, String str2) {
		// Two nulls are equal. null and any string are not.
		return str1 == null ? str2 == null : str1.equals(str2);
	}

	/**
	 * Converts the examples to strings and joins them as {@link #enumerateExamples(Collection)} does.
	 */
	public static <T> String enumerateExamples(Collection<T> examples, Function<T, String> stringFunction) {
		Collection<String> strings = new ArrayList<>(examples.size());
		for (T each : examples) {
			strings.add(stringFunction.apply(each));
		}
		return enumerateExamples(strings);
	}

	/**
	 * Joins the examples with ", ", showing at most five of them followed by the number of remaining ones.
	 */
	public static String enumerateExamples(Collection<String> examples) {
		int maxToShow = 5;
		if (examples.size() <= maxToShow) {
			return StringUtils.join(examples, ", ");
		}

		// A collection that is not a List is copied, so the first five follow its iteration order.
		// Example: seven items give "a, b, c, d, e (2 more)".
		List<String> list = (examples instanceof List) ? (List<String>) examples : new ArrayList<>(examples);
		return StringUtils.join(list.subList(0, maxToShow), ", ") + " (" + (examples.size() - maxToShow) + " more)";
	}

	public static String stripHtml(String s) {
		if (s == null) {
			return null;
		}
		// The reluctant .*? ends each match at the first '>'. '.' does not cross line breaks, so a
		// tag spanning lines stays.
		return s.replaceAll("\\<.*?>", "");
	}
}
