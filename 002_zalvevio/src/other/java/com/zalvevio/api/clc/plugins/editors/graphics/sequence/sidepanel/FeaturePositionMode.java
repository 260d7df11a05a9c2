/*
 * A fixed set of three feature placement choices, built as a typesafe enumeration. Each
 * constructor call takes the next index from instanceCount, so ON_SEQUENCE, NEXT_TO_SEQUENCE and
 * SEPARATED get 0, 1 and 2, and compareTo orders the modes by that index.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FeaturePositionMode implements Comparable<FeaturePositionMode> {
    
    private static int instanceCount = 0;

    public static final FeaturePositionMode ON_SEQUENCE = new FeaturePositionMode("On sequence");
    
    public static final FeaturePositionMode NEXT_TO_SEQUENCE = new FeaturePositionMode("Next to sequence");
    
    public static final FeaturePositionMode SEPARATED = new FeaturePositionMode("Separate layer");
    
    public static final List<FeaturePositionMode> VALUES;
    
    static {
        // Static initialisers run in textual order, so instanceCount is already 3 here. VALUES
        // lists the modes in index order and cannot be modified.
        List<FeaturePositionMode> vs = new ArrayList<FeaturePositionMode>(instanceCount);
        vs.add(ON_SEQUENCE);
        vs.add(NEXT_TO_SEQUENCE);
        vs.add(SEPARATED);
        
        VALUES = Collections.unmodifiableList(vs);
    }
    
    private final String name;

    private final int index;

    private FeaturePositionMode(String name) {
        this.name = name;
        this.index = instanceCount++;
    }
    
    @Override
    public String toString() {
        return name;
    }

    public int compareTo(FeaturePositionMode t) {
        return index - t.index;
    }
    
    int intValue() {
        return index;
    }
    
}
