/*
 * Six spread choices for stacking features, each a display name plus an offset value, built as a
 * typesafe enumeration. Constructor calls take indices 0 to 5 from instanceCount in declaration
 * order, compareTo orders the modes by that index, and VALUES lists them in the same order.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FeatureSpreadMode implements Comparable<FeatureSpreadMode> {

    private static int instanceCount = 0;

    public static final FeatureSpreadMode PILED = new FeatureSpreadMode("Piled", 0.0);

    public static final FeatureSpreadMode ALMOST_PILED = new FeatureSpreadMode("Almost piled", 6.0);

    public static final FeatureSpreadMode LEAST_OFFSET = new FeatureSpreadMode("Least offset", 12.0);

    public static final FeatureSpreadMode LITTLE_OFFSET = new FeatureSpreadMode("Little offset", 24.0);

    public static final FeatureSpreadMode MORE_OFFSET = new FeatureSpreadMode("More offset", 30.0);

    public static final FeatureSpreadMode MOST_OFFSET = new FeatureSpreadMode("Most offset", 45.0);

    public static final List<FeatureSpreadMode> VALUES;

    static {
        List<FeatureSpreadMode> vs = new ArrayList<FeatureSpreadMode>(instanceCount);
        vs.add(PILED);
        vs.add(ALMOST_PILED);
        vs.add(LEAST_OFFSET);
        vs.add(LITTLE_OFFSET);
        vs.add(MORE_OFFSET);
        vs.add(MOST_OFFSET);

        VALUES = Collections.unmodifiableList(vs);
    }

    private final String name;
    private final double offset;

    private final int index;

    /**
     * The index comes from the shared counter, so the order of the constant declarations fixes
     * each index. For example, PILED.compareTo(MOST_OFFSET) is 0 - 5 = -5. The indices stay small,
     * so the subtraction cannot overflow.
     */
    private FeatureSpreadMode(String name, double offset) {
        this.name = name;
        this.offset = offset;
        this.index = instanceCount++;
    }

    public double getOffset() {
        return offset;
    }

    @Override
    public String toString() {
        return name;
    }

    public int compareTo(FeatureSpreadMode t) {
        return index - t.index;
    }

    int intValue() {
        return index;
    }
}
