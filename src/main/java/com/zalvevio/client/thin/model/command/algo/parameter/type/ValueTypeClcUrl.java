package com.zalvevio.client.thin.model.command.algo.parameter.type;

public class ValueTypeClcUrl extends com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    public ValueTypeClcUrl() {
    }
}
