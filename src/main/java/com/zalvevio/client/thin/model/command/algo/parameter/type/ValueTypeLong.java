/*
 * Parameter value type for longs with a minimum and a maximum; both are boxed Longs, so either may
 * be null.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;

import java.io.Serializable;

public class ValueTypeLong extends AlgoParameterValueType implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long max;
    private Long min;

    public ValueTypeLong() {
    }

    /**
     * Takes min first, then max, so new ValueTypeLong(0L, 99L) gives min 0 and max 99; no check
     * orders the two.
     */
    public ValueTypeLong(Long min, Long max) {
        this.min = min;
        this.max = max;
    }

    public Long getMax() {
        return max;
    }

    public Long getMin() {
        return min;
    }

    public void setMax(Long max) {
        this.max = max;
    }

    public void setMin(Long min) {
        this.min = min;
    }
}
