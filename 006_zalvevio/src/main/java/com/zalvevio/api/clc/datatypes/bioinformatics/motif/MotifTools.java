/*
 * Converts PROSITE-style motif patterns into Java regular expressions by rewriting the string in
 * successive passes, and offers character-set checks for plain-letter, Java-like and PROSITE-like
 * patterns. The passes run in a fixed order: wildcards, hyphen separators, excluded residues,
 * start anchors with repeat counts, then end anchors. Each pass works on the previous pass's
 * output, so "C-x(2)-{P}-[DE]" becomes "C.{2}[^P][DE]".
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.motif;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tools for motif search including methods for translating PROSITE and Regular Expressions into a Java RegEx
 * 
 */
public class MotifTools {

	private static final char LEFT_TUBORG = '{';
	private static final char RIGHT_TUBORG = '}';
	private static final char LEFT_BRACKET = '[';
	private static final char RIGHT_BRACKET = ']';
	private static final char LEFT_PAR = '(';
	private static final char RIGHT_PAR = ')';
	private static final char PROSITE_BEGIN = '<';
	private static final char PROSITE_END = '>';
	private static final char JAVA_BEGIN = '^';
	private static final char JAVA_END = '$';
	private static final char MINUS = '-';
	private static final char DOT = '.';
	private static final char COMMA = ',';
	private static final char PIPE = '|';
	private static final char AMPERSAND = '&';
	private static final char QUESTIONMARK = '?';
	private static final char EXCLAMATION = '!';

	private MotifTools() {
	}

	/**
	 * Transforms a PROSITE regular expression pattern or a Regular Expression pattern into a Java RegEx
	 * 
	 * @param regEx the RegEx to transform
	 * @return a Java RegEx
	 */
	public static String transform(String regEx) {
		regEx = regEx.replaceAll("X", ".");
		regEx = regEx.replaceAll("x", ".");

		for (int i = 0; i < regEx.length(); i++) {
			// This pass acts only on hyphens found outside brackets, which PROSITE uses to
			// separate elements.
			if (regEx.charAt(i) == MINUS) {
				if (!isInside(regEx, i)) {
					regEx = regEx.replaceFirst("-", "");
				}
			}
		}
		Pattern pattern = Pattern.compile("[a-zA-Z]");

		for (int i = 0; i < regEx.length(); i++) {
			if (regEx.charAt(i) == LEFT_TUBORG) {
				// Only a brace followed by a letter triggers this pass. Once a closing brace is
				// found, every brace in the string becomes a negated class, so {P} turns into
				// [^P].
				CharSequence charSeq = regEx.subSequence(i + 1, i + 2);
				Matcher matcher = pattern.matcher(charSeq);
				matcher.reset();
				if (matcher.find()) {
					for (int j = i + 1; j < regEx.length(); j++) {
						if (regEx.charAt(j) == RIGHT_TUBORG) {
							matcher.reset();
							regEx = regEx.replaceAll("\\" + LEFT_TUBORG, Character.toString(LEFT_BRACKET) + JAVA_BEGIN);
							regEx = regEx.replaceAll("\\" + RIGHT_TUBORG, Character.toString(RIGHT_BRACKET));
						}
					}
				}
			}
		}

		// This pass must follow the brace pass. Repeat counts are written with parentheses and
		// only become braces here, as x(2,4) becomes .{2,4}, so the earlier rewrite cannot turn
		// them into negated classes. A '<' inside brackets returns null.
		for (int i = 0; i < regEx.length(); i++) {
			if (regEx.charAt(i) == PROSITE_BEGIN) {
				if (isInside(regEx, i)) {
					regEx = null;
					return regEx;
				} else {
					// String.replace swaps every occurrence of the character, not just the one at
					// i.
					regEx = regEx.replace(regEx.charAt(i), JAVA_BEGIN);
				}
			}
			if (regEx.charAt(i) == LEFT_PAR) {
				regEx = regEx.replace(regEx.charAt(i), LEFT_TUBORG);
			}
			if (regEx.charAt(i) == RIGHT_PAR) {
				regEx = regEx.replace(regEx.charAt(i), RIGHT_TUBORG);
			}
		}

		for (int i = 0; i < regEx.length(); i++) {
			if (regEx.charAt(i) == PROSITE_END) {
				if (!isInside(regEx, i)) {
					regEx = regEx.replace(regEx.charAt(i), JAVA_END);
				} else {
					// A '>' inside a bracket lets the end also match, so the bracket is rewritten
					// as a group with an end alternative: "[G>]" becomes "(G|$)". The inside text
					// stops one short of the closing bracket, which drops the '>'.
					for (int j = i - 1; j >= 0; j--) {
						if (regEx.charAt(j) == LEFT_BRACKET) {
							for (int k = i + 1; k < regEx.length(); k++) {
								if (regEx.charAt(k) == RIGHT_BRACKET) {
									String before = regEx.substring(0, j);
									String after = regEx.substring((k + 1), regEx.length());
									CharSequence inside = regEx.subSequence(j + 1, k - 1);
									regEx = before + LEFT_PAR + inside.toString() + PIPE + JAVA_END + RIGHT_PAR + after;

								}
							}
						}
					}
				}
			}
		}
		return regEx;
	}

	/**
	 * Looks left to the nearest bracket: '[' means inside, while ']' or no bracket means outside.
	 * In "A[BC", position 3 is inside.
	 */
	private static boolean isInside(String regEx, int position) {
		for (int j = position - 1; j >= 0; j--) {
			if (regEx.charAt(j) == RIGHT_BRACKET) {
				return false;
			}
			if (regEx.charAt(j) == LEFT_BRACKET) {
				return true;
			}
		}
		return false;
	}

	public static boolean isJava(String regEx) {
		for (int i = 0; i < regEx.length(); i++) {
			char s = regEx.charAt(i);
			if (s != LEFT_TUBORG && s != RIGHT_TUBORG && s != LEFT_PAR && s != RIGHT_PAR && s != LEFT_BRACKET
					&& s != RIGHT_BRACKET && s != JAVA_BEGIN && s != JAVA_END && !isLetter(s) && s != MINUS
					&& s != AMPERSAND && s != COMMA && !isDigit(s) && s != DOT && s != PIPE && s != QUESTIONMARK
					&& s != EXCLAMATION) {
				return false;
			}
			if (s == MINUS) {
				if (!isInside(regEx, i)) {
					return false;
				}
			}

		}
		return true;
	}

	public static boolean isProsite(String regEx) {
		for (int i = 0; i < regEx.length(); i++) {
			char s = regEx.charAt(i);
			// Accepts a narrower set than isJava, with no '$', '|', '&', '?' or '!'. It also
			// requires equal counts of opening and closing braces, brackets and parentheses,
			// without checking how they nest.
			if (s != LEFT_TUBORG && s != RIGHT_TUBORG && s != LEFT_BRACKET && s != RIGHT_PAR && s != LEFT_PAR
					&& s != RIGHT_BRACKET && s != JAVA_BEGIN && !isLetter(s) && s != MINUS && s != COMMA
					&& !isDigit(s) && s != DOT) {
				return false;
			}
		}
		if (counter(regEx, LEFT_TUBORG) != counter(regEx, RIGHT_TUBORG)) {
			return false;
		}
		if (counter(regEx, LEFT_BRACKET) != counter(regEx, RIGHT_BRACKET)) {
			return false;
		}
		if (counter(regEx, LEFT_PAR) != counter(regEx, RIGHT_PAR)) {
			return false;
		}
		return true;
	}

	private static int counter(String regEx, char character) {
		int counts = 0;
		for (int i = 0; i < regEx.length(); i++) {
			char s = regEx.charAt(i);
			if (s == character) {
				counts = counts + 1;
			}
		}
		return counts;
	}

	private static boolean isLetter(char character) {
		return ('a' <= character && character <= 'z') || ('A' <= character && character <= 'Z');
	}

	private static boolean isDigit(char character) {
		return ('0' <= character && character <= '9');
	}

	public static boolean isLetters(String regEx) {
		for (int i = 0; i < regEx.length(); i++) {
			if (!isLetter(regEx.charAt(i))) {
				return false;
			}
		}
		return true;
	}

	public static boolean checkRegEx(String regEx) {
		return (isLetters(regEx) || isJava(regEx) || isProsite(regEx));
	}

}
