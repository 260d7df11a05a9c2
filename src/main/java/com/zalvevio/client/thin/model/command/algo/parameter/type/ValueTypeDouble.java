/*
 * Parameter value type for doubles with a lower and an upper bound, each with its own inclusive
 * flag; the bounds are boxed Doubles and may be null.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;

import java.io.Serializable;

public class ValueTypeDouble extends AlgoParameterValueType implements Serializable {

    private static final long serialVersionUID = 1L;

    private Double max;
    private Double min;
    /**
     * Each flag belongs to the bound on its own side; the no-argument constructor leaves both
     * flags false and both bounds null.
     */
    private boolean maxInclusive;
    private boolean minInclusive;

    public ValueTypeDouble() {
    }

    /**
     * Arguments come as min, max, then minInclusive, maxInclusive, so new ValueTypeDouble(0.0,
     * 1.0, true, false) stores min 0.0, max 1.0 and marks only min as inclusive.
     */
    public ValueTypeDouble(Double min, Double max, boolean minInclusive, boolean maxInclusive) {
        this.min = min;
        this.max = max;
        this.minInclusive = minInclusive;
        this.maxInclusive = maxInclusive;
    }

    public Double getMax() {
        return max;
    }

    public Double getMin() {
        return min;
    }

    public boolean isMaxInclusive() {
        return maxInclusive;
    }

    public boolean isMinInclusive() {
        return minInclusive;
    }

    public void setMax(Double max) {
        this.max = max;
    }

    public void setMaxInclusive(boolean maxInclusive) {
        this.maxInclusive = maxInclusive;
    }

    public void setMin(Double min) {
        this.min = min;
    }

    public void setMinInclusive(boolean minInclusive) {
        this.minInclusive = minInclusive;
    }
}
