/*
 * Lays out a linear-only axis of discrete items, placing each item of a visible index window at
 * the centre of its slot in a 0..1 range. The constructor fixes the window. calc() derives the
 * tick count, smallest item spacing and slot count that the position and label methods read, so it
 * must run first.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.AxisScaleType;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlotAsserts;
import com.zalvevio.api.clc.datatypes.graph.UnsupportedAxisScaleTypeException;

public class DiscreteAxisLayout extends AxisLayout {

    private final DiscreteAxisInput input;
    private final int min;
    private final int max;
    private double interval;
    private double minDataDistance;

    public DiscreteAxisLayout(final DiscreteAxisInput input, final AxisRange range, final AxisScaleType scaleType) {
        if(AxisScaleType.LINEAR != scaleType) {
            throw new UnsupportedAxisScaleTypeException(scaleType);
        }
        this.input = input;
        // The window is [min, max), with min clamped to 0 and the range maximum inclusive: range
        // 2..5 over 10 items gives 2..6.
        min = Math.max(0, (int) range.getMin());
        FunctionPlotAsserts.assertHistogramsHaveSameDomains();
        max = Math.min(input.getItemCount(), ((int) range.getMax()) + 1);
    }
    
    @Override
    public void calc() {
        tickCount = max - min;

        // This is the smallest gap between neighbouring x values in the window, or 1 if there are
        // fewer than two items.
        minDataDistance = Double.MAX_VALUE;
        for(int i = min ; i < max - 1 ; i++) {
            if(i + 1 < input.getItemCount()) {
                minDataDistance = Math.min(minDataDistance, input.getX(i+1) - input.getX(i));
            }
        }
        if (minDataDistance == Double.MAX_VALUE) {
            minDataDistance = 1;
        }
        
        interval = max - min;
    }

    @Override
    public boolean isMajor(final int idx) {
        return false;
    }

    @Override
    public double getPosition(final int idx) {
        return getPlotX(getDataX(idx));
    }
    
    private double getDataX(final int idx) {
        final int dataLen = input.getItemCount();
        if(min < dataLen && min + idx < dataLen) {
            return input.getX(min + idx) - input.getX(min); 
        }
        return Double.NaN;
    }

    /**
     * With default x = index, window 2..6 and gap 1, item j maps to (0.5 + j) / 4, giving 0.125,
     * 0.375, 0.625 and 0.875.
     */
    private double getPlotX(final double dataX) {
        return (0.5 + (dataX / minDataDistance)) / interval;
    }

    @Override
    public String getString(final int idx) {
        return input.getItemName(idx + min);
    }

    @Override
    public double getUnitStepSize() {
        return 1.0 / interval;
    }

    @Override
    public double getZeroTickPosition() {
        return getPlotX(getDataX(-min));
    }

}
