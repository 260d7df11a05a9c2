/*
 * Matches a string against a pattern, case-sensitively. In the pattern, * stands for any run of
 * characters including none, ? for exactly one character, and every other character for itself.
 * matches checks plain equality first, then runs the recursive matcher from the start of both
 * strings.
 */
package com.zalvevio.api.clc.util.string;

public class WildcardMatcher {
    public static final char WILDCARD = '*';
    public static final char WILDCARD_ONE_CHAR = '?';

    public static boolean matches(String string, String pattern) {
        if (pattern.equals(string)) {
            return true;
        }
        return match(string, pattern, 0, 0);
    }

    private static boolean match(String string, String wildcard, int stringStartIndex, int wildcardStartIndex) {
        int stringLength = string.length();
        int wildcardLength = wildcard.length();
        int stringIndex = stringStartIndex;
        int wildcardIndex = wildcardStartIndex;
        while (stringIndex < stringLength) {
            // If the pattern is used up while characters remain, there is no match.
            if (wildcardIndex >= wildcardLength) {
                return false;
            }
            char wildcardChar = wildcard.charAt(wildcardIndex);
            if (wildcardChar == '?') {
                stringIndex++;
                wildcardIndex++;
            } else if (wildcardChar == '*') {
                int nextWildcardIndex = wildcardIndex + 1;
                if (nextWildcardIndex == wildcardLength) {
                    // A trailing star accepts whatever is left.
                    return true;
                }
                char nextWildcardChar = wildcard.charAt(nextWildcardIndex);
                if (nextWildcardChar == '*') {
                    wildcardIndex++;
                } else {
                    // Try the rest of the pattern from every remaining position, longest match first
                    int tryStringIndex = string.length();
                    wildcardIndex++;
                    // For "abc" against "a*c", the rest of the pattern is tried from index 3,
                    // which fails, and then from 2, where c matches.
                    while (tryStringIndex >= stringIndex) {
                        if (!match(string, wildcard, tryStringIndex, wildcardIndex)) {
                            tryStringIndex--;
                        } else {
                            return true;
                        }
                    }
                    return false;
                }
            } else if (wildcardChar != string.charAt(stringIndex)) {
                return false;
            } else {
                stringIndex++;
                wildcardIndex++;
            }
        }
        // Once the string is consumed, only trailing stars may remain, so "" matches "*" but not
        // "?".
        while (wildcardIndex < wildcardLength && wildcard.charAt(wildcardIndex) == '*') {
            wildcardIndex++;
        }
        return wildcardIndex >= wildcardLength;
    }
}
