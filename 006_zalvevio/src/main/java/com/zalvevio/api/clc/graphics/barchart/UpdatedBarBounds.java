/*
 * Computes where one composite bar is drawn vertically. If the bar would be shorter than
 * MIN_BAR_EXTENT, it is replaced by a bar of exactly that extent, centred on the original middle
 * and shifted back inside the drawn value range. getTop and getBottom give the resulting ends, and
 * getUpdatedHorizontalLine maps positions inside the original bar onto the enlarged one.
 */
package com.zalvevio.api.clc.graphics.barchart;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.graphics.barchart.value.CompositeBarChartValue;

/**
 * Handles updated bar bounds in cases where the original values are too small to be shown at the ends. 
 *
 */
class UpdatedBarBounds {

    private final static int MIN_BAR_EXTENT = 10;
    private final static int HALF_MIN_BAR_EXTENT = MIN_BAR_EXTENT / 2;

    private final BarBounds original;

    private final BarBounds updated;

    UpdatedBarBounds(CompositeBarChartValue barValue, BarChartPositionStrategy positionStrategy, BarChartDrawingEnvironment environment) {
        // Calculate the original coordinates for drawing the bar series (before correction)
        final double top = positionStrategy.getDrawY(barValue.getUpperValue());
        final double bottom = positionStrategy.getDrawY(barValue.getLowerValue());
        original = new BarBounds(top, bottom);
        
        // Height is bottom minus top, so the upper value's draw position is expected to be at or
        // above the lower value's.
        if(original.getHeight() < MIN_BAR_EXTENT) {
            AxisRange valuesRange = environment.getValuesRange();
            double adjustedTop = original.getMiddlePoint() - HALF_MIN_BAR_EXTENT;
            double adjustedBottom = original.getMiddlePoint() + HALF_MIN_BAR_EXTENT;
            double y1 = positionStrategy.getDrawY(valuesRange.getMax());
            double y2 = positionStrategy.getDrawY(valuesRange.getMin());
            
            // Shifting instead of cutting keeps the extent at 10: with y1 = 50 and a middle at 52,
            // the top moves from 47 to 50 and the bottom to 60. The bottom check runs second, so
            // it decides the result when the range spans fewer than 10 units.
            if(adjustedTop < y1) {
                adjustedTop = y1;
                adjustedBottom = adjustedTop + MIN_BAR_EXTENT;
            } 
            if(adjustedBottom > y2) {
                adjustedBottom = y2;
                adjustedTop = adjustedBottom - MIN_BAR_EXTENT;
            }
            updated = new BarBounds(adjustedTop, adjustedBottom);
        } else {
            // Null means no enlargement, and each getter then falls back to the original bounds.
            updated = null;
        }
    }

    boolean hasBeenUpdated() {
        return updated != null;
    }
    
    double getTop() {
        return hasBeenUpdated() ? updated.getTop() : original.getTop();
    }

    double getBottom() {
        return hasBeenUpdated() ? updated.getBottom() : original.getBottom();
    }
    
    BarBounds getOriginal() {
        return original;
    }

    BarBounds getUpdated() {
        return updated;
    }

    double getUpdatedHorizontalLine(double y) {        
        if(hasBeenUpdated()) {
            // Maps by relative position: an original bar from 100 to 104 becomes 97 to 107, so y =
            // 103 gives 0.75 and 97 + 7.5 = 104.5.
            final double percentFromTop = (y - getOriginal().getTop()) / ((double) getOriginal().getHeight());
            return getUpdated().getTop() + percentFromTop*getUpdated().getHeight();
        } else {
            return y;
        }       
    }

    
    private static class BarBounds {
        private final double top;
        private final double bottom;

        private BarBounds(double top, double bottom) {
            this.top = top;
            this.bottom = bottom;
        }

        public double getHeight() {
            return bottom-top;
        }

        double getMiddlePoint() {
            return (bottom + top) / 2;
        }

        public double getTop() {
            return top;
        }

        public double getBottom() {
            return bottom;
        }
    }
}
