/*
 * Key for number values with optional inclusive or exclusive bounds. Each write stores a parameter
 * built with a definition made from the same bounds. validateNotNull reports at most one bound
 * violation, worded by which bound failed and whether that bound is zero.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Mapper;

import java.util.List;

final class DoubleKeyImpl extends AbstractKey<Double> implements DoubleKey {

    static final Mapper<Double,String> NUMBER_MAPPER = new Mapper<Double, String>() {
        @Override
        public String getMappingOf(Double source) {
            return KeysFormatting.formatDouble(source);
        }
    };

    private final Double min;
    private final boolean minInclusive;

    private final Double max;
    private final boolean maxInclusive;

    DoubleKeyImpl(DoubleKeyBuilder builder) {
        super(Double.class, builder);
        min = builder.min;
        minInclusive = builder.minInclusive;
        max = builder.max;
        maxInclusive = builder.maxInclusive;
    }

    @Override
    public Double getMin() {
        return min;
    }

    @Override
    public boolean isMinInclusive() {
        return minInclusive;
    }

    @Override
    public Double getMax() {
        return max;
    }

    @Override
    public boolean isMaxInclusive() {
        return maxInclusive;
    }

    /**
     * NaN passes without a check. The tests run in order: inclusive minimum, exclusive minimum,
     * inclusive maximum, exclusive maximum, and only the first that fails is reported. Example:
     * with an exclusive minimum of 0 and value 0, it reports "must be positive". With an inclusive
     * minimum of 2.5 and value 1, it reports "must be at least" followed by 2.5 formatted by
     * NUMBER_MAPPER.
     */
    @Override
    protected void validateNotNull(Double value, ParameterValidationHandler handler, ApplicationContext context) {
        if (value.isNaN())
            return;
        double d = value;
        if (min != null &&  minInclusive && d < min) {
            // Double.equals tells -0.0 apart from 0.0, so a bound of -0.0 gets the general message
            // with the number rather than the sign wording.
            if (min.equals(0.0)) {
                handler.postInvalidParameter("cannot be negative", this);
            } else {
                handler.postInvalidParameter(String.format("must be at least %s", NUMBER_MAPPER.getMappingOf(min)), this);
            }
        } else if (min != null && !minInclusive && d <= min) {
            if (min.equals(0.0)) {
                handler.postInvalidParameter("must be positive", this);
            } else {
                handler.postInvalidParameter(String.format("must be greater than %s", NUMBER_MAPPER.getMappingOf(min)), this);
            }
        } else if (max != null && maxInclusive && max < d) {
            if (max.equals(0.0)) {
                handler.postInvalidParameter("cannot be positive", this);
            } else {
                handler.postInvalidParameter(String.format("can be at most %s", NUMBER_MAPPER.getMappingOf(max)), this);
            }
        } else if (max != null && !maxInclusive && max <= d) {
            if (max.equals(0.0)) {
                handler.postInvalidParameter("must be negative", this);
            } else {
                handler.postInvalidParameter(String.format("must be less than %s", NUMBER_MAPPER.getMappingOf(max)), this);
            }
        }
    }

    @Override
    public Double get() {
        return parameters.getDoubleParameter(uniqueKey).getValue();
    }

    @Override
    public List<Double> getAll() {
        return parameters.getDoubleParameter(uniqueKey).getValues();
    }

    @Override
    public void write(Double value) {
        parameters.putDoubleParameter(uniqueKey,
            pf.createDoubleParameter(option, shortDescription, longDescription,
                pf.createDoubleParameterValueDefinition(min, minInclusive, max, maxInclusive), isMandatory, value));
    }

    @Override
    protected void writeAll(List<Double> values) {
        parameters.putDoubleParameter(uniqueKey,
            pf.createDoubleParameter(option, shortDescription, longDescription,
                pf.createDoubleParameterValueDefinition(min, minInclusive, max, maxInclusive), isMandatory, values));
    }
}
