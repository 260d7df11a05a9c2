/*
 * Translates free text typed by a user, or field and text pairs, into classic Lucene query syntax.
 * Each term is lower-cased, stripped of dashes and underscores, matching how LuceneIndexerTools
 * expands indexed terms. Terms are joined with AND. StringSplitter tokenizes the text, and a plain
 * space split is used when its quoting is malformed.
 */
package com.zalvevio.api.clc.persistence.fulltextsearch;

import com.zalvevio.api.base.math.misc.Pair;

import java.util.ArrayList;
import java.util.List;

import org.apache.lucene.analysis.standard.StandardAnalyzer;
import org.apache.lucene.queryparser.classic.QueryParser;

public class LuceneSearchUtility {

	/**
	 * Bare terms become an exact-or-contains clause and multi-word terms become phrases, while
	 * "field:value" terms keep their prefix. For example, `My-File name:"a b"` splits into
	 * "My-File" and "name:a b" and yields `(myfile OR *myfile*) AND name:"a b"`.
	 */
	public static String getLuceneQueryFromUserText(String userquery) {

		List<String> split;
		try {
			split = new StringSplitter().split(userquery);
		} catch (Exception e) {
			// An unterminated quote makes StringSplitter throw, so the input falls back to a plain
			// space split with the quotes left in.
			split = List.of(userquery.split(" "));
		}
		QueryParser parser = new QueryParser("name", new StandardAnalyzer());
		parser.setAllowLeadingWildcard(true);
		StringBuilder bld = new StringBuilder();
		String sep = "";
		for (String s : split) {
			if (s.isBlank()) {
				continue;
			}
			s = s.trim();

			int indexOfColon = s.indexOf(':');
			// Only the value after the first colon is lower-cased and stripped; the field prefix
			// is kept as typed, and the value is not escaped.
			if (indexOfColon >= 0) {
				String prefix = s.substring(0, indexOfColon + 1);
				String value = s.substring(indexOfColon + 1).toLowerCase();
				value = handleUnderscoreAndDash(value);

				if (value.contains(" ")) {
					bld.append(sep + prefix + "\"" + value + "\"");
				} else {
					bld.append(sep + prefix + value);
				}
			} else {

				// search terms are lower-cased and have dashes and underscores removed
				s = s.toLowerCase();
				s = handleUnderscoreAndDash(s);

				s = s.replace("\"", "");
				// Escaping happens after the quotes are removed, so the remaining special
				// characters cannot alter the query structure.
				s = QueryParser.escape(s);
				if (s.contains(" ")) {
					bld.append(sep + "\"" + s + "\"");
				} else {
					bld.append(sep + "(" + s + " OR *" + s + "*)");
				}
			}
			sep = " AND ";
		}
		return bld.toString();
	}

	private static String handleUnderscoreAndDash(String s) {
		if (s.contains("-") || s.contains("_")) {
			s = s.replace("-", "").replace("_", "");
		}
		return s;
	}

	/**
	 * Every term of every pair is ANDed together. For example, the pair ("name", "Foo_bar") yields
	 * `(name:foobar OR name:*foobar*)`.
	 */
	public static String getLuceneQueryFromUserText(List<Pair<String, String>> toSearchFor) {
		StringBuilder bld = new StringBuilder();
		String sep = "";
		QueryParser parser = new QueryParser("name", new StandardAnalyzer());
		parser.setAllowLeadingWildcard(true);
		for (Pair<String, String> fq : toSearchFor) {
			String field = fq.left();
			String query = fq.right();
			List<String> split;
			try {
				// The whole query is lower-cased before splitting, so escaped and quoted text is
				// lower-cased too.
				split = new StringSplitter().split(query.toLowerCase());
			} catch (Exception e) {
				split = List.of(query.toLowerCase().split(" "));
			}
			for (String s : split) {
				if (s.isBlank()) {
					continue;
				}
				s = s.trim();

				s = handleUnderscoreAndDash(s);

				s = s.replace("\"", "");
				s = QueryParser.escape(s);
				if (s.contains(" ")) {
					bld.append(sep + field + ":" + "\"" + s + "\"");
				} else {
					bld.append(sep + "(" + field + ":" + s + " OR " + field + ":*" + s + "*)");
				}
				sep = " AND ";
			}
		}
		return bld.toString();

	}

	/**
	 * Tokenizer that keeps quoted runs together and lets a backslash make the next character
	 * literal.
	 */
	public static class StringSplitter {
		private static final char SPACE = ' ';
		private static final char ESCAPE = '\\';
		private static final char SINGLE_QUOTE = '\'';
		private static final char DOUBLE_QUOTE = '\"';

		public class SyntaxException extends RuntimeException {
			private static final long serialVersionUID = 622510723087496531L;

			public SyntaxException(String msg) {
				super(msg);
			}
		}

		/**
		 * Splits the input on spaces. Text within single or double quotes is kept
		 * together, and a backslash escapes the following character. Quote and
		 * escape characters are removed from the result.
		 *
		 * @throws SyntaxException if a quoted literal is not terminated
		 */
		public List<String> split(String input) {
			var split = new ArrayList<String>();

			boolean isQuote = false;
			boolean isEscape = false;
			char quoteChar = '\000';
			int quoteStart = 0;
			StringBuilder tmp = new StringBuilder();

			for (int i = 0; i < input.length(); i++) {
				char c = input.charAt(i);

				if (!isEscape) {

					if (c == ESCAPE) {
						isEscape = true;
						continue;
					}

					// A quote opens only outside a quote, and only the same quote character closes
					// it, so a single quote inside double quotes stays as text.
					if (!isQuote && (c == SINGLE_QUOTE || c == DOUBLE_QUOTE)) {
						quoteChar = c;
						quoteStart = i;
						isQuote = true;
						continue;
					}
					if (isQuote && quoteChar == c) {
						isQuote = false;
						continue;
					}
					if (isQuote) {
						// Quoted text goes into the current token, so `a"b c"d` becomes the single
						// token "ab cd".
						tmp.append(c);
						continue;
					}

					if (c == SPACE) {
						if (tmp.length() > 0) {
							split.add(tmp.toString());
							tmp = new StringBuilder();
						}
						continue;
					}

				}

				// Reached for ordinary characters and for the character after a backslash, which
				// is appended even if it is a quote, space or backslash.
				tmp.append(c);
				isEscape = false;
			}

			if (tmp.length() > 0) {
				split.add(tmp.toString());
			}

			if (isQuote) {
				// The reported position is 1-based, so a quote at index 4 is reported as position
				// 5.
				throw new SyntaxException(
						"Error: Unterminated string literal. Literal started at position " + (quoteStart + 1));
			}

			return split;
		}
	}
}
