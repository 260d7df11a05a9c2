/*
 * Defines a closed set of five spacing modes, each with a display label, a distance between spaces
 * and an offset for the first space. For example, THREE_ONE spaces every 3 residues with a
 * first-space value of 1. The constructor is private, so these constants are the only instances,
 * and VALUES holds them in an unmodifiable list in declaration order.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SpacingMode {
    /**
     * Each constructor call increments this count. Static fields initialize in text order, so the
     * constants get indexes 0 to 4 and the count is 5 when VALUES is sized.
     */
    private static int instanceCount = 0;
    
    public static final SpacingMode NO_SPACING = new SpacingMode("No spacing", 0, 0);
    public static final SpacingMode TEN = new SpacingMode("Every 10 residues", 10, 10);
    public static final SpacingMode THREE = new SpacingMode("Every 3 residues, frame 1", 3, 3);
    public static final SpacingMode THREE_ONE = new SpacingMode("Every 3 residues, frame 2", 3, 1);
    public static final SpacingMode THREE_TWO = new SpacingMode("Every 3 residues, frame 3", 3, 2);
    
    public static final List<SpacingMode> VALUES;
    static {
        List<SpacingMode> values = new ArrayList<SpacingMode>(instanceCount);
        values.add(NO_SPACING);
        values.add(TEN);
        values.add(THREE);
        values.add(THREE_ONE);
        values.add(THREE_TWO);
        VALUES = Collections.unmodifiableList(values);
    }
    
    private final String name;
    private final int index;
    private final int spaceDistance;
    private final int firstSpace;
    
    private SpacingMode(final String name, final int spaceDistance, final int firstSpace) {
        this.name = name;
        this.spaceDistance = spaceDistance;
        this.firstSpace = firstSpace;
        index = instanceCount++;
    }
    
    @Override
    public String toString() {
        return name;
    }

    public int getSpaceDistance() {
        return spaceDistance;
    }
    
    public int getFirstSpace() {
        return firstSpace;
    }
    
    /**
     * Package-private access to the construction index, 0 for NO_SPACING through 4 for THREE_TWO.
     */
    int intValue() {
        return index;
    }
    
}
