package com.zalvevio.client.thin.model.command.algo.parameter.type;

public class ValueTypeByte extends com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private java.lang.Object maximum;
    private java.lang.Object minimum;
    private java.lang.Byte byteValue;
    private java.lang.Byte byteValue1;

    public ValueTypeByte() {
    }

    public ValueTypeByte(java.lang.Byte arg0, java.lang.Byte arg1) {
        this.byteValue = arg0;
        this.byteValue1 = arg1;
    }

    public java.lang.Object getMaximum() {
        return maximum;
    }

    public java.lang.Object getMinimum() {
        return minimum;
    }
}
