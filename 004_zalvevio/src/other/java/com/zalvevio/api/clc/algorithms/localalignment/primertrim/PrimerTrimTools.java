/*
 * Static helpers that copy annotations from one feature to others. The varargs overload reads all
 * source annotations into a list once and adds that same list to each destination. The other
 * overload copies one key at a time and skips keys that match any entry of an exclusion set,
 * ignoring case.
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

    public static void copyAnnotations(Feature src, Feature... dst) {
        List<ClcKeyValue> list = new ArrayList<>();
        NoRemovalIterator<ClcKeyValue> it = src.getAnnotationIterator();
        while (it.hasNext()) {
            list.add(it.next());
        }
        for (Feature f : dst) {
            f.addAnnotations(list);
        }
    }

    public static void copyAnnotations(Feature src, Feature dst, Set<String> exclude) {
        NoRemovalIterator<ClcKeyValue> it = src.getAnnotationIterator();
        while (it.hasNext()) {
            ClcKeyValue ann = it.next();
            // The key is cast to String, so a key of any other type throws ClassCastException.
            String k = (String) ann.getKey();
            if (!containsIgnoreCase(exclude, k)) {
                dst.addAnnotation(k, ann.getValue());
            }
        }
    }

    /**
     * A linear scan is used because Set.contains is case-sensitive; an empty set excludes nothing.
     */
    private static boolean containsIgnoreCase(Set<String> exclude, String k) {
        for (String s : exclude) {
            if (s.equalsIgnoreCase(k)) {
                return true;
            }
        }
        return false;
    }

}
