/*
 * Sorts strings, or objects by a string derived from each, into ParsedString order. Each string is
 * parsed once and paired with its source, and the pairs are sorted by the parsed value. The
 * sources are then copied out in that order into a new list.
 */
package com.zalvevio.api.clc.util.string;

import com.zalvevio.api.base.math.misc.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Function;

public class StringSorter {
    public static List<String> getSorted(Collection<String> values) {
        List<Pair<String, ParsedString>> list = new ArrayList<>();
        for (String string : values) {
            ParsedString parsed = new ParsedString(string);
            list.add(Pair.of(string, parsed));
        }
        // Collections.sort is stable, so equal keys keep their input order. ParsedString ties only
        // on identical text, so only duplicate strings tie.
        Collections.sort(list, (p1, p2) -> {
            return ((ParsedString) p1.right()).compareTo((ParsedString) p2.right());
        });
        List<String> result = new ArrayList<>(list.size());
        for (Pair<String, ParsedString> pair : list) {
            result.add(pair.left());
        }
        return result;
    }

    public static <T> List<T> getSorted(Collection<? extends T> objects, Function<T, String> stringFunction) {
        List<Pair<T, ParsedString>> objectAndParsedStrings = new ArrayList<>(objects.size());
        for (T object : objects) {
            // Objects that map to the same string keep their input order.
            String string = stringFunction.apply(object);
            ParsedString parsedString = new ParsedString(string);
            objectAndParsedStrings.add(Pair.of(object, parsedString));
        }
        Collections.sort(objectAndParsedStrings, (p1, p2) -> {
            return ((ParsedString) p1.right()).compareTo((ParsedString) p2.right());
        });
        List<T> result = new ArrayList<>(objectAndParsedStrings.size());
        for (Pair<T, ParsedString> pair : objectAndParsedStrings) {
            result.add(pair.left());
        }
        return result;
    }
}
