/*
 * Orders flow shapes so that low-priority ones come before the others, and otherwise by descending
 * magnitude. Shapes that are equal on both compare as 0, so a stable sort keeps their insertion
 * order.
 */
package com.zalvevio.api.clc.graphics.sankey;

import java.util.Comparator;

public class FlowShapeComparator implements Comparator<FlowShape> {

    public static final Comparator<FlowShape> INSTANCE = new FlowShapeComparator();

    public FlowShapeComparator() {
    }

    @Override
    public int compare(FlowShape o1, FlowShape o2) {
        int byLowPriority = Boolean.compare(o1.isLowPriority(), o2.isLowPriority());
        if (byLowPriority != 0) {
            return -byLowPriority; // Low priority shapes sort first
        }
        int byHeight = Integer.compare(o1.getMagnitude(), o2.getMagnitude());
        if (byHeight != 0) {
            return -byHeight; // Larger magnitude sorts first
        }
        return 0;
    }
}
