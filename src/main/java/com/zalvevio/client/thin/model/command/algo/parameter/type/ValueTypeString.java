/*
 * Parameter value type for strings, described by a pattern string, a readable description of that
 * pattern and a value separator character; the pattern fields start null.
 */
package com.zalvevio.client.thin.model.command.algo.parameter.type;

import com.zalvevio.client.thin.model.command.algo.parameter.AlgoParameterValueType;

import java.io.Serializable;

public class ValueTypeString extends AlgoParameterValueType implements Serializable {

    private static final long serialVersionUID = 1L;

    private String pattern;
    private String patternDescription;
    private char valueSeparator;

    public ValueTypeString() {
    }

    public String getPattern() {
        return pattern;
    }

    public String getPatternDescription() {
        return patternDescription;
    }

    public char getValueSeparator() {
        return valueSeparator;
    }

    public void setPattern(String pattern) {
        this.pattern = pattern;
    }

    public void setPatternDescription(String patternDescription) {
        this.patternDescription = patternDescription;
    }

    public void setValueSeparator(char valueSeparator) {
        this.valueSeparator = valueSeparator;
    }
}
