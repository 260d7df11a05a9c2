package com.zalvevio.api.clc.util.string;

import java.util.Comparator;

/**
 * Compare strings where numbers are properly ordered as numbers
 * 1, 2, 11 rather than 1, 11, 2
 */
public class StringComparator implements Comparator<String> {
    private StringComparator() {
    }

    @Override // java.util.Comparator
    public int compare(String s1, String s2) {
        // Both strings are re-parsed on every call. A sort therefore parses each element many
        // times.
        ParsedString p1 = new ParsedString(s1);
        ParsedString p2 = new ParsedString(s2);
        return p1.compareTo(p2);
    }
}
