/*
 * Memoizes ParsedString instances by their source string in a HashMap, so repeated lookups of the
 * same text reuse one parsed token list.
 */
package com.zalvevio.api.clc.util.string;

import java.util.HashMap;
import java.util.Map;

public class ParsedStringCache {
    private final Map<String, ParsedString> nameToParsedString = new HashMap<>();

    public ParsedString getParsedString(String s) {
        ParsedString parsedString = this.nameToParsedString.get(s);
        if (parsedString != null) {
            return parsedString;
        }
        parsedString = new ParsedString(s);
        this.nameToParsedString.put(s, parsedString);
        return parsedString;
    }
}
