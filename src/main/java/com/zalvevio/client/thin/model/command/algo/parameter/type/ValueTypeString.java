package com.zalvevio.client.thin.model.command.algo.parameter.type;

public class ValueTypeString extends com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType implements java.io.Serializable {

    private static final long serialVersionUID = 1L;

    private String pattern;
    private java.lang.Object patternDescription;
    private java.lang.Object valueSeparator;

    public ValueTypeString() {
    }

    public String getPattern() {
        return pattern;
    }

    public java.lang.Object getPatternDescription() {
        return patternDescription;
    }

    public java.lang.Object getValueSeparator() {
        return valueSeparator;
    }
}
