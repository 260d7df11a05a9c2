package com.zalvevio.client.thin.model.command.algo.parameter.type;

public class ValueTypeDouble extends com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object max;
    private java.lang.Object min;
    private boolean maxInclusive;
    private boolean minInclusive;

    public ValueTypeDouble() {
    }

    public java.lang.Object getMax() {
        return max;
    }

    public java.lang.Object getMin() {
        return min;
    }

    public boolean isMaxInclusive() {
        return maxInclusive;
    }

    public boolean isMinInclusive() {
        return minInclusive;
    }
}
