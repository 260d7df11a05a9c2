package com.zalvevio.api.clc.graphics.framework;

import java.util.Arrays;

/**
 * Holds the current x and y positions of scrollpanes for a shared model.
 * 
 */
public class ScrollPanePositions {

    /** Used to indicate a value is not valid (yet) */
    public static final double NO_POSITION = -1;
    /** X coordinates */
    private final double[] xPositions;
    /** Y coordinates */
    private final double[] yPositions;

    /**
     * The arrays are kept as given, not copied, so later changes by the caller show through the
     * getters.
     */
    public ScrollPanePositions(double[] xPositions, double[] yPositions) {
        this.xPositions = xPositions;
        this.yPositions = yPositions;
    }

    double[] getXPositions() {
        return xPositions;
    }

    double[] getYPositions() {
        return yPositions;
    }

    @Override
    public String toString() {
        return "(" + Arrays.toString(xPositions) + "," + Arrays.toString(yPositions) + ")";
    }
}
