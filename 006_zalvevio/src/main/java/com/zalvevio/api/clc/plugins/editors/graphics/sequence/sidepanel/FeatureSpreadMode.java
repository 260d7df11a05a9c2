/*
 * A fixed, ordered set of named modes for spreading overlapping features, each pairing a display
 * name with an offset value. Instances exist only as the static constants, and each constructor
 * call takes the next value of a shared counter as its index. So compareTo, intValue and the
 * VALUES list all follow declaration order, from PILED (index 0, offset 0.0) to MOST_OFFSET (index
 * 5, offset 45.0).
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Mode for selecting type of feature spreading.
 */
public final class FeatureSpreadMode
        implements Comparable<FeatureSpreadMode> {

    /**
     * Declared before the constants so that its zero initializer runs first; if it came after
     * them, it would be reset to 0 once all six indices had been handed out.
     */
    private static int instanceCount = 0;

    /**
     * No offset between overlapping features.
     */
    public static final FeatureSpreadMode
            PILED = new FeatureSpreadMode("Piled", 0.0);

    /**
     * Very small offset between overlapping features.
     */
    public static final FeatureSpreadMode
            ALMOST_PILED = new FeatureSpreadMode("Almost piled", 6.0);

    /**
     * Least offset between overlapping features.
     */
    public static final FeatureSpreadMode LEAST_OFFSET = new FeatureSpreadMode("Least offset", 12.0);

    /**
     * Little offset between overlapping features.
     */
    public static final FeatureSpreadMode LITTLE_OFFSET = new FeatureSpreadMode("Little offset", 24.0);

    /**
     * More offset between overlapping features.
     */
    public static final FeatureSpreadMode MORE_OFFSET = new FeatureSpreadMode("More offset", 30.0);

    /**
     * Most offset between overlapping features.
     */
    public static final FeatureSpreadMode MOST_OFFSET = new FeatureSpreadMode("Most offset", 45.0);

    /**
     * List of values.
     */
    public static final List<FeatureSpreadMode> VALUES;

    /* finish instances */ static {
        // By this point all six constants have been built, so instanceCount is 6 and is used only
        // as the initial capacity.
        List<FeatureSpreadMode> values = new ArrayList<FeatureSpreadMode>(instanceCount);
        values.add(PILED);
        values.add(ALMOST_PILED);
        values.add(LEAST_OFFSET);
        values.add(LITTLE_OFFSET);
        values.add(MORE_OFFSET);
        values.add(MOST_OFFSET);
        // Wrapped unmodifiable so callers cannot reorder or extend the mode list.
        VALUES = Collections.unmodifiableList(values);
    }

    private FeatureSpreadMode(String name, double offset) {
        this.name = name;
        this.offset = offset;
        this.index = instanceCount++;
    }

    private final String name;

    private final double offset;

    private final int index;

    public double getOffset() {
        return this.offset;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public int compareTo(FeatureSpreadMode o) {
        // Subtracting indices gives declaration order, for example PILED against MOST_OFFSET gives
        // 0 - 5 = -5; indices stay tiny, so the subtraction cannot overflow.
        return this.index - o.index;
    }

    int intValue() {
        return this.index;
    }
}
