/*
 * Holds a gradient's value type together with its start and end values, which are stored as
 * strings, integers or decimals, and converts them to and from a keyed State. toState writes the
 * type plus only the values that are not null. fromState reads back just the pair that the type
 * needs. When the type or either value of its pair reads as null, fromState returns the shared
 * UNSET instance instead of failing.
 */
package com.zalvevio.api.clc.editors.graphics.gradient;

import com.zalvevio.api.base.util.State;

public class ColorGradientEndpoints {

    /**
     * This is the shared result for unset or unreadable state; all six of its values are null, so
     * callers can rely only on its type.
     */
    private static final ColorGradientEndpoints UNSET_ENDPOINTS = new ColorGradientEndpoints(ColorGradientValueType.UNSET, null, null, null, null, null, null);



    /**
     * These are the keys under which toState writes and fromState reads each value, and changing
     * one stops previously saved state from loading that value.
     */
    private static final String VALUE_TYPE_UKEY = "valueType";
    private static final String START_STRING_UKEY = "startString";
    private static final String END_STRING_UKEY = "endString";
    private static final String START_INTEGER_UKEY = "startInteger";
    private static final String END_INTEGER_UKEY = "endInteger";
    private static final String START_DECIMAL_UKEY = "startDecimal";
    private static final String END_DECIMAL_UKEY = "endDecimal";

    /**
     * fromState fills only the pair that matches valueType and leaves the others null, while the
     * public constructor accepts any combination.
     */
    private final ColorGradientValueType valueType;
    private final String startString;
    private final String endString;
    private final Long startInteger;
    private final Long endInteger;
    private final Double startDecimal;
    private final Double endDecimal;

    public ColorGradientEndpoints(ColorGradientValueType valueType, String startString, String endString, Long startInteger, Long endInteger, Double startDecimal, Double endDecimal) {
        this.valueType = valueType;
        this.startString = startString;
        this.endString = endString;
        this.startInteger = startInteger;
        this.endInteger = endInteger;
        this.startDecimal = startDecimal;
        this.endDecimal = endDecimal;
    }

    public ColorGradientValueType getValueType() {
        return valueType;
    }

    public String getStartString() {
        return startString;
    }

    public String getEndString() {
        return endString;
    }

    public Long getStartInteger() {
        return startInteger;
    }

    public Long getEndInteger() {
        return endInteger;
    }

    public Double getStartDecimal() {
        return startDecimal;
    }

    public Double getEndDecimal() {
        return endDecimal;
    }

    public State toState() {
        State state = new State();
        // The type is always written, while a null value gets no key at all.
        state.put(VALUE_TYPE_UKEY, valueType);
        if (startString != null) {
            state.put(START_STRING_UKEY, startString);
        }
        if (endString != null) {
            state.put(END_STRING_UKEY, endString);
        }
        if (startInteger != null) {
            state.put(START_INTEGER_UKEY, startInteger);
        }
        if (endInteger != null) {
            state.put(END_INTEGER_UKEY, endInteger);
        }
        if (startDecimal != null) {
            state.put(START_DECIMAL_UKEY, startDecimal);
        }
        if (endDecimal != null) {
            state.put(END_DECIMAL_UKEY, endDecimal);
        }
        return state;

    }
    public static ColorGradientEndpoints fromState(State state) {
        ColorGradientValueType valueType = (ColorGradientValueType) state.get(VALUE_TYPE_UKEY, ColorGradientValueType.class);
        // A null type falls back to UNSET rather than failing.
        if (valueType == null) {
            return UNSET_ENDPOINTS;
        }
        switch (valueType) {
            case UNSET:
                return UNSET_ENDPOINTS;
            case DECIMAL:
                Double startDecimal = (Double) state.get(START_DECIMAL_UKEY, Double.class);
                Double endDecimal = (Double) state.get(END_DECIMAL_UKEY, Double.class);
                // A half-read pair counts as unset; for example, a decimal state with startDecimal
                // 0.5 whose end reads as null gives UNSET_ENDPOINTS, not a one-sided gradient.
                if (startDecimal == null || endDecimal == null) {
                    return UNSET_ENDPOINTS;
                }else {
                    return new ColorGradientEndpoints(valueType, null, null, null, null, startDecimal, endDecimal);
                }
            case INTEGER:
                Long startInteger = (Long) state.get(START_INTEGER_UKEY, Long.class);
                Long endInteger = (Long) state.get(END_INTEGER_UKEY, Long.class);
                if (startInteger == null || endInteger == null) {
                    return UNSET_ENDPOINTS;
                }else {
                    return new ColorGradientEndpoints(valueType, null, null, startInteger, endInteger, null, null);
                }
            // Percentage endpoints need no stored values, because the formatting gives them the
            // fixed 0% and 100% labels.
            case PERCENTAGE:
                return new ColorGradientEndpoints(valueType, null, null, null, null, null, null);
            case STRING:
                String startString = (String) state.get(START_STRING_UKEY, String.class);
                String endString = (String) state.get(END_STRING_UKEY, String.class);
                if (startString == null || endString == null) {
                    return UNSET_ENDPOINTS;
                }else {
                    return new ColorGradientEndpoints(valueType, startString, endString, null, null, null, null);
                }
            // This is reached only if the enum gains a constant that is not listed here.
            default:
                throw new IllegalArgumentException("Unexpected value-type " + valueType);
        }
    }
}
