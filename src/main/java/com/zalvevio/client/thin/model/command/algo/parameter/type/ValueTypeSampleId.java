/*
 * Parameter value type for sample ids, described by a pattern string, a readable description of
 * that pattern and a value separator character.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;

import java.io.Serializable;

public class ValueTypeSampleId extends AlgoParameterValueType implements Serializable {

    private static final long serialVersionUID = 1L;

    private char valueSeparator;
    private String pattern;
    private String patternDescription;

    public ValueTypeSampleId() {
    }

    public char getValueSeparator() {
        return valueSeparator;
    }

    public String getPattern() {
        return pattern;
    }

    public String getPatternDescription() {
        return patternDescription;
    }

    public void setValueSeparator(char valueSeparator) {
        this.valueSeparator = valueSeparator;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setPatternDescription(String patternDescription) {
        this.patternDescription = patternDescription;
    }
}
