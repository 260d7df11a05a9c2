package com.zalvevio.api.main.base.data.experiment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * T ties each constant to its getType, e.g. PRESENT_COUNT is GroupColumnEnum<Integer> with
 * Integer.class.
 */
public final class GroupColumnEnum<T> implements ColumnKey<T>, Comparable<GroupColumnEnum<?>> {
    /**
     * Declared before the constants so indexes start at 0: MEANS 0, NORMALIZED_MEANS 1,
     * TRANSFORMED_MEANS 2, PRESENT_COUNT 3.
     */
    private static int instanceCount = 0;
    
    public static final GroupColumnEnum<Double> MEANS = 
        new GroupColumnEnum<Double>("Means", "Means", Double.class);
    
    public static final GroupColumnEnum<Double> NORMALIZED_MEANS = 
        new GroupColumnEnum<Double>("Normalized means", "Normalized means", Double.class);
    
    public static final GroupColumnEnum<Double> TRANSFORMED_MEANS = 
        new GroupColumnEnum<Double>("Transformed means", "Transformed means", Double.class);
    
    public static final GroupColumnEnum<Integer> PRESENT_COUNT = 
        new GroupColumnEnum<Integer>("Present count", "Present count", Integer.class);
    
    /**
     * Must come after all constants, otherwise initValues would add null entries.
     */
    public static final List<GroupColumnEnum<?>> VALUES = initValues();

    private static List<GroupColumnEnum<?>> initValues() {
        final List<GroupColumnEnum<?>> values = new ArrayList<GroupColumnEnum<?>>();
        values.add(MEANS);
        values.add(NORMALIZED_MEANS);
        values.add(TRANSFORMED_MEANS);
        values.add(PRESENT_COUNT);
        return Collections.unmodifiableList(values);
    }

    /**
     * The description of this group column
     */
    private final String description;

    /**
     * The name of this group column
     */
    private final String name;

    /**
     * The type of this column
     * (for typing UI components)
     *
     */
    private final Class<T> type;

    /**
     * The index of this constant
     * (for implementing Comparable)
     */
    private final int index;

    /**
     * A private constructor used for creating the constants of this enumerated type
     * @param name
     * @param desc
     * @param type
     */
    private GroupColumnEnum(final String name, final String desc, final Class<T> type) {
        this.name = name;
        description = desc;
        this.type = type;

        index = instanceCount++;
    }

    /** 
     * @return The description of this group column
     */
    public final String getDescription() {
        return description;
    }

    /**
     * @return The name of this group column
     */
    public final String getName() {
        return name;
    }

    /**
     * @return the class representing the type of this column
     */
    public final Class<T> getType() {
        return type;
    }

    /**
     * @return The index of this constant
     */
    public final int getIndex() {
        return index;
    }

    /**
     * 
     * @param o
     * @return true if this object equals <code>o</code>, false otherwise 
     */
    @Override
    public final boolean equals(final Object o) {
        // Identity equality. The constructor is private, so each column exists exactly once and
        // identity is the same as value equality. Being final, it cannot be overridden.
        return super.equals(o);
    }

    /**
     * @return The hash code of this constant
     */
    @Override
    public final int hashCode() {
        return super.hashCode();
    }

    @Override
    public final int compareTo(final GroupColumnEnum<?> o) {
        // Indexes lie in 0..3, so the subtraction cannot overflow, and the result orders columns
        // by declaration.
        return this.index - o.index;
    }

    @Override
    public final String toString() {
        // Returns the display name, e.g. "Present count", not the field name.
        return name;
    }
}
