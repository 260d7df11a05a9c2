package com.zalvevio.client.thin.model.command.algo.parameter.type;

public class ValueTypeLong extends com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object max;
    private java.lang.Object min;

    public ValueTypeLong() {
    }

    public java.lang.Object getMax() {
        return max;
    }

    public java.lang.Object getMin() {
        return min;
    }
}
