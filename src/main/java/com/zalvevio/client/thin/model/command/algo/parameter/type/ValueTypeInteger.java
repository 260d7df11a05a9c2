package com.zalvevio.client.thin.model.command.algo.parameter.type;

public class ValueTypeInteger extends com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Integer max;
    private java.lang.Integer min;

    public ValueTypeInteger() {
    }

    public java.lang.Integer getMax() {
        return max;
    }

    public java.lang.Integer getMin() {
        return min;
    }
}
