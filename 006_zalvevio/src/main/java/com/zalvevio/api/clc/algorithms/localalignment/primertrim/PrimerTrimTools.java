/*
 * Static helpers for copying annotations from one feature to others. One copies every annotation
 * to several destinations. The other copies to a single destination while skipping keys found in
 * an ignore set, compared without regard to case.
 */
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

    public static void copyAnnotations(Feature source, Feature... destinations) {
        // All annotations are collected once, before any destination is touched, and the same list
        // is then passed to each destination's addAnnotations. With no destinations, nothing is
        // added.
        final List<ClcKeyValue> annotations = new ArrayList<ClcKeyValue>();
        NoRemovalIterator<ClcKeyValue> iterator = source.getAnnotationIterator();
        while (iterator.hasNext()) {
            annotations.add(iterator.next());
        }
        for (Feature destination : destinations) {
            destination.addAnnotations(annotations);
        }
    }

    public static void copyAnnotations(Feature source, Feature destination, Set<String> ignoreKeys) {
        NoRemovalIterator<ClcKeyValue> iterator = source.getAnnotationIterator();
        while (iterator.hasNext()) {
            ClcKeyValue keyValue = iterator.next();
            // Keys are cast to String, so the ignore check compares strings. A key of "Note" is
            // skipped if the set holds "note".
            final String key = (String)keyValue.getKey();
            if (!containsIgnoreCase(ignoreKeys, key)) {
                destination.addAnnotation(key, keyValue.getValue());

            }
        }

    }

    /**
     * A linear scan is used because Set.contains would compare keys with case.
     */
    private static boolean containsIgnoreCase(Set<String> ignoreKeys, String key) {
        for (String string : ignoreKeys) {
            if (string.equalsIgnoreCase(key)) {
                return true;
            }
        }
        return false;
    }


}
