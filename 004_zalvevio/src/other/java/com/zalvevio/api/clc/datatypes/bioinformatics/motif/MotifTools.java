/*
 * Checks pattern strings and converts a PROSITE-style motif pattern into a java.util.regex
 * pattern. transform rewrites the string in several passes, each scanning the output of the
 * previous one; isInside tells whether a position lies inside an open '[' class. isJava, isProsite
 * and isLetters each test a string against a set of allowed characters, and checkRegEx accepts a
 * pattern if any one of them passes.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.motif;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MotifTools {

    private MotifTools() {

    }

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

    /**
     * Example: "C-x(2)-[DE]" becomes "C-.(2)-[DE]", loses both hyphens to give "C.(2)[DE]", then
     * gets braces for the parentheses to give "C.{2}[DE]". The result is null when a '<' sits
     * inside brackets.
     */
    public static String transform(String str) {
	String tempStr = str.replaceAll("X", ".").replaceAll("x", ".");

	// Hyphens outside brackets are removed, while those inside '[...]' stay so they work as Java
	// character ranges.
	for (int i = 0; i < tempStr.length(); i++) {
	    if (tempStr.charAt(i) == MINUS && !isInside(tempStr, i))
		tempStr = tempStr.replaceFirst("-", "");
	}

	Pattern pattern = Pattern.compile("[a-zA-Z]");

	// "{P}" becomes "[^P]". This pass runs before parentheses become braces, so a repeat count
	// such as "(2)" is not taken for an exclusion group. Each replaceAll changes every brace in
	// the string at once.
	for (int i = 0; i < tempStr.length(); i++) {
	    if (tempStr.charAt(i) == LEFT_TUBORG) {
		Matcher matcher = pattern.matcher(tempStr.subSequence(i + 1,
			i + 2));
		matcher.reset();

		if (matcher.find()) { // set in negative group {Letter}
		    for (int k = i + 1; k < tempStr.length(); k++) {
			if (tempStr.charAt(k) == RIGHT_TUBORG) {
			    matcher.reset();
			    tempStr = tempStr.replaceAll("\\" + LEFT_TUBORG,
				    LEFT_BRACKET + "^").replaceAll(
				    "\\" + RIGHT_TUBORG, "" + RIGHT_BRACKET);
			}
		    }
		}
	    }
	}
	
	

	// String.replace(char, char) swaps every occurrence of the character, not only the one at i. A
	// '<' inside brackets cannot be expressed, so the whole transform gives up with null.
	for (int i = 0; i < tempStr.length(); i++) {
	    if (tempStr.charAt(i) == PROSITE_BEGIN) {
		if (isInside(tempStr, i)) { // if inside '[...]'
		    return null;
		} else
		    tempStr = tempStr.replace(tempStr.charAt(i), JAVA_BEGIN);
	    }

	    if (tempStr.charAt(i) == LEFT_PAR)
		tempStr = tempStr.replace(tempStr.charAt(i), LEFT_TUBORG);

	    if (tempStr.charAt(i) == RIGHT_PAR)
		tempStr = tempStr.replace(tempStr.charAt(i), RIGHT_TUBORG);
	}

	// A '>' outside brackets becomes '$'. Inside brackets the enclosing class is rewritten as a
	// group: "[G>]" has k=0 and p=3, so part3 is "G" and the result is "(G|$)".
	for (int i = 0; i < tempStr.length(); i++) {

	    if (tempStr.charAt(i) == PROSITE_END) {
		if (!isInside(tempStr, i)) {
		    tempStr = tempStr.replace(tempStr.charAt(i), JAVA_END);
		} else {
		    for (int k = i - 1; k >= 0; k--)
			if (tempStr.charAt(k) == LEFT_BRACKET) {

			    for (int p = i + 1; p < tempStr.length(); p++) {
				if (tempStr.charAt(p) == RIGHT_BRACKET) {
				    
				    String part1 = tempStr.substring(0, k);
				    
				    String part2 = tempStr.substring(p + 1,
					    tempStr.length());
				    
				    // The end index p-1 drops the character just before ']', which is where the
				    // '>' is expected.
				    CharSequence part3 = tempStr.subSequence(
					    k + 1, p - 1);
				    
				    tempStr = part1 + LEFT_PAR + part3.toString()
					    + PIPE + JAVA_END + RIGHT_PAR + part2;
				    
				    
				}
			    }
			}

		}

	    }
	}

	return tempStr;

    }

    // true if the nearest bracket before the position is an unclosed '['
    private static boolean isInside(String str, int position) {
	for (int k = position - 1; k >= 0; k--) {
	    if (str.charAt(k) == RIGHT_BRACKET)
		return false;
	    else if (str.charAt(k) == LEFT_BRACKET)
		return true;

	}
	return false;
    }

    /**
     * Accepts only the listed regex characters, letters and digits.
     */
    public static boolean isJava(String str) {
	for (int i = 0; i < str.length(); i++) {
	    char c = str.charAt(i);

	    if (!(c == LEFT_TUBORG || c == RIGHT_TUBORG || c == LEFT_PAR
		    || c == RIGHT_PAR || c == LEFT_BRACKET || c == RIGHT_BRACKET
		    || c == JAVA_BEGIN || c == JAVA_END || isLetter(c) 
		    || c == MINUS || c == AMPERSAND || c == COMMA
		    || isDigit(c) || c == DOT || c == PIPE || c == QUESTIONMARK || c == EXCLAMATION )) {

		return false;
	    }

	    // A '-' is accepted only inside a '[...]' class, where it forms a range.
	    if (c == MINUS)
		if (!isInside(str, i))
		    return false;
	}

	return true;

    }

    /**
     * Needs every character in the allowed set and equal numbers of opening and closing braces,
     * brackets and parentheses. Balance is judged by count alone, not by the order of the pairs.
     */
    public static boolean isProsite(String str) {

	for (int i = 0; i < str.length(); i++) {
	    char c = str.charAt(i);
	    if (!(c == LEFT_TUBORG || c == RIGHT_TUBORG
		    || c == LEFT_BRACKET || c == RIGHT_PAR || c == LEFT_PAR
		    || c == RIGHT_BRACKET || c == JAVA_BEGIN || isLetter(c)
		    || c == MINUS || c == COMMA || isDigit(c) || c == DOT))
		return false;
	}

	if (counter(str, LEFT_TUBORG) != counter(str, RIGHT_TUBORG))
	    return false;

	if (counter(str, LEFT_BRACKET) != counter(str, RIGHT_BRACKET))
	    return false;

	if (counter(str, LEFT_PAR) != counter(str, RIGHT_PAR))
	    return false;

	return true;
    }

    private static int counter(String str, char c) {
	int count = 0;
	for (int i = 0; i < str.length(); i++) {
	    if (str.charAt(i) == c)
		count++;
	}
	return count;
    }

    private static boolean isLetter(char c) {
	return ('a' <= c && c <= 'z' || 'A' <= c && c <= 'Z');
    }

    private static boolean isDigit(char c) {
	return ('0' <= c && c <= '9');
    }

    public static boolean isLetters(String str) {
	for (int i = 0; i < str.length(); i++) {
	    if (!isLetter(str.charAt(i)))
		return false;
	}
	return true;
    }

    /**
     * Plain letters are tried first, and the || stops at the first check that passes.
     */
    public static boolean checkRegEx(String regex) {
	return isLetters(regex) || isJava(regex) || isProsite(regex);
    }
}
