/*
 * Defines a closed set of three annotation placement choices as fixed constants, each numbered in
 * creation order; VALUES lists them in that order and comparison follows the numbers.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Specifies how features/annotations are positioned relative to the sequence axis.
 *
 */
public final class FeaturePositionMode implements Comparable<FeaturePositionMode> {
    /**
     * Declared before the static block, so it is zero while the constants are built and three by
     * the time the list is sized.
     */
    private static int          instanceCount            = 0;
    public static final FeaturePositionMode ON_SEQUENCE;
    public static final FeaturePositionMode NEXT_TO_SEQUENCE;
    public static final FeaturePositionMode SEPARATED;
    public static final List<FeaturePositionMode> VALUES;

    private final String        name;
    private final int           index;

    static {
        ON_SEQUENCE = new FeaturePositionMode("On sequence");
        NEXT_TO_SEQUENCE = new FeaturePositionMode("Next to sequence");
        SEPARATED = new FeaturePositionMode("Separate layer");

        List<FeaturePositionMode> values = new ArrayList<>(FeaturePositionMode.instanceCount);
        values.add(ON_SEQUENCE);
        values.add(NEXT_TO_SEQUENCE);
        values.add(SEPARATED);
        VALUES = Collections.unmodifiableList(values);
    }

    private FeaturePositionMode(String name) {
        this.name = name;
        this.index = instanceCount++;
    }

    @Override
    public String toString() {
        return this.name;
    }

    @Override
    public int compareTo(FeaturePositionMode other) {
        // Orders by creation index; for example, ON_SEQUENCE (0) compared with SEPARATED (2) gives
        // -2.
        return this.index - other.index;
    }

    int intValue() {
        return this.index;
    }
}
