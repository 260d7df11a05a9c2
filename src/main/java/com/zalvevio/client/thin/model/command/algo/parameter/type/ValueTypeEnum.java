package com.zalvevio.client.thin.model.command.algo.parameter.type;

public class ValueTypeEnum extends com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.util.List values;

    public ValueTypeEnum() {
    }

    public java.util.List getValues() {
        return values;
    }
}
