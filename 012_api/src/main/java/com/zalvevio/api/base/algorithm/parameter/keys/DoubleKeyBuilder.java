/*
 * Collects the settings of a number key: optional lower and upper bounds, each inclusive or
 * exclusive, plus default values. done() hands all of these to DoubleKeyImpl, which reads the
 * fields directly. The copy constructor takes the bounds from an existing key.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

import java.util.Arrays;

public final class DoubleKeyBuilder extends AbstractKeyBuilder<Double,DoubleKeyBuilder> {

    Double min;
    boolean minInclusive;
    Double max;
    boolean maxInclusive;

    public DoubleKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        userFormatter = DoubleKeyImpl.NUMBER_MAPPER;
        // Multiple values of this key are separated by ';' rather than by the builder's usual
        // separator.
        valueSeparator=';';
    }

    public DoubleKeyBuilder(DoubleKey copyKey) {
        super(copyKey, DoubleKeyImpl.class);
        min = copyKey.getMin();
        minInclusive = copyKey.isMinInclusive();
        max = copyKey.getMax();
        maxInclusive = copyKey.isMaxInclusive();
    }

    @Override
    public DoubleKeyBuilder defaultsTo(Double ... defaults) {
        defaultValues = Arrays.asList(defaults.clone());
        return this;
    }

    @Override
    public DoubleKey done() {
        return new DoubleKeyImpl(this);
    }

    /**
     * A null bound leaves that side open, and equal bounds are allowed. Example: min 1 and max 0
     * throws, while min 1 and max 1 does not.
     */
    public DoubleKeyBuilder minMax(Double min, boolean minInclusive, Double max, boolean maxInclusive) {
        if (min != null && max != null && max < min)
            throw new IllegalArgumentException("Cannot define minMax with max < min");
        this.min = min;
        this.minInclusive = minInclusive;
        this.max = max;
        this.maxInclusive = maxInclusive;
        return this;
    }

    /**
     * Both sides bounded; lets callers give the bounds as plain numbers, such as 0 and 1.
     */
    public DoubleKeyBuilder minMax(double min, boolean minInclusive, double max, boolean maxInclusive) {
        return minMax(Double.valueOf(min), minInclusive, Double.valueOf(max), maxInclusive);
    }
}
