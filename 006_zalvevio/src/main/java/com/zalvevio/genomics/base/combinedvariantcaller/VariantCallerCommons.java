/*
 * Small shared helpers for the combined variant caller: a check of symbol indices against the DNA
 * alphabet size, and an optional repeatable ordering of collections.
 */
package com.zalvevio.genomics.base.combinedvariantcaller;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

public class VariantCallerCommons {

    /**
     * Indices 0 to ALPHA_SIZE - 1 are alphabet symbols and anything at or above counts as unknown;
     * negative bytes return false.
     */
    public static boolean isReferenceUnknown(byte mainSymbol) {
        return mainSymbol >= VariantCallerConstants.ALPHA_SIZE;
    }

    /**
     * Because isDebugFriendly returns false, this returns the argument itself; when enabled it
     * instead returns a new list sorted by string form, so iteration order is repeatable.
     */
    public static <T> Collection<T> col(Collection<T> collection) {
        if (isDebugFriendly()) {
            List<T> asList = new ArrayList<>(collection);
            // Comparator which sorts elements according to toString() representation
            Collections.sort(asList, ToStringComparator.INSTANCE);
            return asList;
        } else {
            return collection;
        }
    }

    private static boolean isDebugFriendly() {
        return false;
    }

    private static class ToStringComparator implements Comparator<Object> {

        final static ToStringComparator INSTANCE = new ToStringComparator();

        @Override
        public int compare(Object o1, Object o2) {
            // Objects.toString renders null as "null", so null elements sort as that string
            // instead of throwing.
            String s1 = Objects.toString(o1);
            String s2 = Objects.toString(o2);
            return s1.compareTo(s2);
        }
    }
}
