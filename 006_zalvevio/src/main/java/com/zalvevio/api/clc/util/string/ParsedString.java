/*
 * Splits a string into number and word tokens so that strings sort naturally, with 2 before 10.
 * The constructor builds the token list once. compareTo walks two token lists in step, while
 * equals and hashCode use only the raw string.
 */
package com.zalvevio.api.clc.util.string;

import java.text.Collator;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.ObjectUtils;

public class ParsedString implements Comparable<ParsedString> {
    private static final Pattern LETTERS_OR_DIGITS = Pattern.compile("([a-z]+)|([0-9]+)");
    private static final Collator COLLATOR = Collator.getInstance();
    private final String string;
    private final List<Object> numberOrStrings;

    public ParsedString(String string) {
        this.string = string;
        this.numberOrStrings = new ArrayList<>();
        // Null or blank input keeps an empty token list, so it sorts before any string that has
        // tokens.
        if (string != null && !string.isBlank()) {
            NumberFormat formatter = NumberFormat.getNumberInstance();
            ParsePosition position = new ParsePosition(0);
            Number number = formatter.parse(string, position);
            // If the locale number parser consumes the whole string, the string becomes a single
            // Number token. "12b" stops at index 2 and falls through to tokenizing.
            if (position.getIndex() == string.length()) {
                this.numberOrStrings.add(number);
                return;
            }
            // Only runs of lower-case ASCII letters or of digits become tokens, so spaces and
            // punctuation are dropped: "Sample 12b" gives sample, 12 and b. Digit runs too long
            // for an int stay strings.
            Matcher matcher = LETTERS_OR_DIGITS.matcher(string.toLowerCase());
            while (matcher.find()) {
                String match = matcher.group();
                try {
                    int i = Integer.parseInt(match);
                    this.numberOrStrings.add(Integer.valueOf(i));
                } catch (NumberFormatException e) {
                    this.numberOrStrings.add(match);
                }
            }
        }
    }

    public String getString() {
        return this.string;
    }

    @Override
    public int hashCode() {
        return this.string.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ParsedString that) {
            return this.string.equals(that.string);
        }
        return false;
    }

    @Override // java.lang.Comparable
    public int compareTo(ParsedString that) {
        List<Object> thatIntOrStrings = that.numberOrStrings;
        int thisTokenCount = this.numberOrStrings.size();
        int thatTokenCount = thatIntOrStrings.size();
        int checkUpTo = Math.min(thisTokenCount, thatTokenCount);
        for (int tokenIndex = 0; tokenIndex < checkUpTo; tokenIndex++) {
            Object lhsToken = this.numberOrStrings.get(tokenIndex);
            Object rhsToken = thatIntOrStrings.get(tokenIndex);
            int compareToken = compare(lhsToken, rhsToken);
            if (compareToken != 0) {
                return compareToken;
            }
        }
        // When the shared tokens are equal, the shorter list sorts first. A full tie falls back to
        // comparing the raw strings, with null ordered first.
        if (thisTokenCount != thatTokenCount) {
            return Integer.compare(thisTokenCount, thatTokenCount);
        }
        return ObjectUtils.compare(this.string, that.string);
    }

    private static int compare(Object lhs, Object rhs) {
        // Words compare with the default locale's collator. Numbers compare by value, as doubles
        // if either one is a Double and otherwise as longs. A number always sorts before a word.
        if (!(lhs instanceof Number) && !(rhs instanceof Number)) {
            String s1 = (String) lhs;
            String s2 = (String) rhs;
            return COLLATOR.compare(s1, s2);
        }
        if ((lhs instanceof Number) && (rhs instanceof Number)) {
            Number ln = (Number) lhs;
            Number rn = (Number) rhs;
            if ((ln instanceof Double) || (rn instanceof Double)) {
                return Double.compare(ln.doubleValue(), rn.doubleValue());
            }
            return Long.compare(ln.longValue(), rn.longValue());
        } else if (lhs instanceof Number) {
            return -1;
        } else {
            return 1;
        }
    }
}
