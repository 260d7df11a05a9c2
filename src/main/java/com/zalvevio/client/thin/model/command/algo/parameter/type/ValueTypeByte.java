package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;

import java.io.Serializable;

public class ValueTypeByte extends AlgoParameterValueType implements Serializable {

    private static final long serialVersionUID = 1L;

    private Object maximum;
    private Object minimum;
    private Byte min;
    private Byte max;

    public ValueTypeByte() {
    }

    public ValueTypeByte(Byte min, Byte max) {
        this.min = min;
        this.max = max;
    }

    public Object getMaximum() {
        return maximum;
    }

    public Object getMinimum() {
        return minimum;
    }

    public void setMaximum(Object maximum) {
        this.maximum = maximum;
    }

    public void setMinimum(Object minimum) {
        this.minimum = minimum;
    }
}
