package com.zalvevio.api.base.util;

import com.zalvevio.api.base.framework.Identifiable;

import java.util.Comparator;

/**
 * Some convenience methods for comparing framework objects.
 */
public final class CompareTools {
    
    private CompareTools() {
        // static API only
    }
    
    /**
     * Returns a shared comparator which compares two {@link Named} objects by name.
     * <p>
     * This comparator imposes orderings that are inconsistent with equals.
     */
    public static <T extends Named> Comparator<T> byName() {
        // The unchecked cast is sound because the comparator only reads names. One shared instance
        // serves every type argument.
        return (Comparator<T>) NAME_COMPARATOR;
    }
    
    /**
     * Returns a shared comparator which compares two {@link Identifiable} objects by
     * {@link Identifiable#getClassKey() class key}.
     * <p>
     * This comparator imposes orderings that are inconsistent with equals.
     */
    public static <T extends Identifiable> Comparator<T> byId() {
        return (Comparator<T>) ID_COMPARATOR;
    }
    
    /**
     * Returns a shared comparator which compares two {@link Described} objects by
     * description.
     * <p>
     * This comparator imposes orderings that are inconsistent with equals.
     */
    public static <T extends Described> Comparator<T> byDescription() {
        return (Comparator<T>) DESCRIPTION_COMPARATOR;
    }
    
    private static final Comparator<Named> NAME_COMPARATOR = new Comparator<Named>() {
        
        @Override
        public int compare(Named o1, Named o2) {
            // Distinct objects with the same name compare as 0, so a sorted set or map keeps only
            // one of them.
            return o1.getName().compareTo(o2.getName());
        }
    };
    
    private static final Comparator<Identifiable> ID_COMPARATOR = new Comparator<Identifiable>() {
        
        @Override
        public int compare(Identifiable o1, Identifiable o2) {
            // All objects with the same class key compare as 0, whatever their other state.
            return o1.getClassKey().compareTo(o2.getClassKey());
        }
    };
    
    private static final Comparator<Described> DESCRIPTION_COMPARATOR = new Comparator<Described>() {
        
        @Override
        public int compare(Described o1, Described o2) {
            // Two objects with the same description compare as 0, just as with names.
            return o1.getDescription().compareTo(o2.getDescription());
        }
    };
}
