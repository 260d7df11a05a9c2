package com.zalvevio.api.clc.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrimerTrimTools {

    private PrimerTrimTools() {
    }

    /**
     * Copies all the annotations from one feature to some other features
     *
     * @param source   from
     * @param targets  to
     */
    public static void copyAnnotations(Feature source, Feature... targets) {
        // All annotations are collected first, and this same list is then added to every target;
        // with no targets nothing is added.
        List annotations = new ArrayList();
        NoRemovalIterator it = source.getAnnotationIterator();
        while (it.hasNext()) {
            Object item = it.next();
            annotations.add(item);
        }
        for (Feature target : targets) {
            target.addAnnotations(annotations);
        }
    }

    /**
     * Copies annotations that do not have the key in exceptKeys
     *
     * @param source     from
     * @param target     to
     * @param exceptKeys case insensitive
     */
    public static void copyAnnotations(Feature source, Feature target, Set<String> exceptKeys) {
        NoRemovalIterator it = source.getAnnotationIterator();
        while (it.hasNext()) {
            // Each annotation must be a ClcKeyValue with a String key, or the cast throws
            // ClassCastException.
            ClcKeyValue pair = (ClcKeyValue) it.next();
            String key = (String) pair.getKey();
            // A null key never matches, so it is always copied.
            if (containsIgnoreCase(exceptKeys, key)) {
                continue;
            }
            target.addAnnotation(key, pair.getValue());
        }
    }

    /**
     * Linear scan, since a case-insensitive match cannot use the set's own lookup; keys must be
     * non-null.
     */
    private static boolean containsIgnoreCase(Set<String> keys, String key) {
        for (String current : keys) {
            if (current.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }
}
