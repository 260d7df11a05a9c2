package com.zalvevio.baseimplementation.importplugins;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.math.functions.MathTools;

import java.util.List;

/**
 * Enum containing the various strategies for sub-dividing a line using the
 * character in question.
 */
public enum DelimiterStrategy {
	TAB {
		@Override
		public List<String> parse(String line) {
			// Entries are trimmed, so spaces around the tabs are dropped
			return StringTools.splitAsListAndTrimEntries(line, '\t');
		}

	}
	,
	COMMA {
		@Override
		public List<String> parse(String line) {
			return splitWithQuotes(line, ',');
		}

	}
	,
	SEMICOLON {
		@Override
		public List<String> parse(String line) {
			return splitWithQuotes(line, ';');
		}

	}
	;

	/**
	 * The strategy giving the most fields wins, and ties go to tab, then comma, then semicolon.
	 * "a,b;c;d" gives tab 1, comma 2, semicolon 3, so the result is SEMICOLON. Null is returned
	 * when no delimiter yields two fields.
	 */
	static public DelimiterStrategy guessStrategy(String line) {
		int tabCount = TAB.parse(line).size();
		int commaCount = COMMA.parse(line).size();
		int semiCount = SEMICOLON.parse(line).size();

		int maxCount = MathTools.max(tabCount, commaCount, semiCount);
		if (maxCount < 2)
			return null;

		if (maxCount == tabCount)
			return TAB;

		if (maxCount == commaCount)
			return COMMA;

		if (maxCount == semiCount)
			return SEMICOLON;

		//Can never get here!
		return null;
	}

	public abstract List<String> parse(String line);

	/**
	 * Splits the line at the separator, ignoring separators inside double
	 * quotes. A doubled quote inside quotes gives a literal quote.
	 */
	static private List<String> splitWithQuotes(String line, char separator) {
		List<String> result = CreateList.of();

		StringBuilder current = new StringBuilder();
		final int DEFAULT = 0;
		final int IN_QUOTE = 1;
		final int MAYBE_END_OF_QUOTE = 2;

		int state = DEFAULT;
		// A quote opens quoting even in the middle of a field. A quote directly after a closing
		// quote re-enters quoting and is kept, so "a""b" yields a"b. Separators inside quotes stay
		// in the field.
		for (char ch : line.toCharArray()) {

			boolean emit = true;
			if (ch == '"') {
				emit = false;
				if (state == DEFAULT) {
					state = IN_QUOTE;
				} else if (state == IN_QUOTE) {
					state = MAYBE_END_OF_QUOTE;
				} else if (state == MAYBE_END_OF_QUOTE) {
					state = IN_QUOTE;
					emit = true;
				}
			} else {
				if (state == MAYBE_END_OF_QUOTE) {
					state = DEFAULT;
				}
				if (ch == separator) {
					if (state == IN_QUOTE)
						emit = true;
					else {
						result.add(current.toString().trim());
						current.setLength(0);
						emit = false;
					}
				}
			}
			if (emit) {
				current.append(ch);
			}
		}
		// The last field is always added. An empty line therefore gives one empty field, and a
		// trailing separator gives a trailing empty field.
		result.add(current.toString().trim());

		return result;
	}
}
