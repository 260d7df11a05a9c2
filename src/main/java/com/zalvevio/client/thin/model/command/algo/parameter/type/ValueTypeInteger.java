/*
 * Parameter value type for ints with a minimum and a maximum; both are boxed Integers, so either
 * may be null.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;

import java.io.Serializable;

public class ValueTypeInteger extends AlgoParameterValueType implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer max;
    private Integer min;

    public ValueTypeInteger() {
    }

    /**
     * Takes min first, then max, so new ValueTypeInteger(1, 10) gives min 1 and max 10; no check
     * orders the two.
     */
    public ValueTypeInteger(Integer min, Integer max) {
        this.min = min;
        this.max = max;
    }

    public Integer getMax() {
        return max;
    }

    public Integer getMin() {
        return min;
    }

    public void setMax(Integer max) {
        this.max = max;
    }

    public void setMin(Integer min) {
        this.min = min;
    }
}
