/*
 * Stores integer keys as integer parameters with optional closed bounds. The same min and max feed
 * both the value definition written on every put and validateNotNull, which posts a message worded
 * for the bound that was crossed.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.ParameterValidationHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.Mapper;

import java.util.List;

/**
 * Implementation of IntegerKey.
 *
 */
@SuppressWarnings({"RawUseOfParameterizedType"})
final class IntegerKeyImpl extends AbstractKey<Integer> implements IntegerKey {

    // The default user formatter set by IntegerKeyBuilder; it delegates to
    // KeysFormatting.formatInteger.
    static final Mapper<Integer,String> NUMBER_MAPPER = new Mapper<Integer, String>() {
        @Override
        public String getMappingOf(Integer source) {
            return KeysFormatting.formatInteger(source);
        }
    };

    private final Integer min;
    private final Integer max;

    IntegerKeyImpl(IntegerKeyBuilder builder) {
        super(Integer.class, builder);
        min = builder.min;
        max = builder.max;
    }

    /** {@inheritDoc} */
    @Override
    public Integer getMin() {
        return min;
    }

    /** {@inheritDoc} */
    @Override
    public Integer getMax() {
        return max;
    }

    /** {@inheritDoc} */
    @Override
    protected void validateNotNull(Integer value, ParameterValidationHandler handler, ApplicationContext context) {
        // Only one message is posted: the lower bound is checked first, and the upper bound only
        // when the value is not below min. With min 5 and value 3 the message reads "must be at
        // least 5", and with min 0 and value -2 it reads "cannot be negative".
        int n = value;
        if (min != null && n < min) {
            if (min == 0) {
                handler.postInvalidParameter("cannot be negative", this);
            } else if (min == 1) {
                handler.postInvalidParameter("must be positive", this);
            } else {
                handler.postInvalidParameter(String.format("must be at least %d", min), this);
            }
        } else if (max != null && max < n) {
            if (max == 0) {
                handler.postInvalidParameter("cannot be positive", this);
            } else if (max == -1) {
                handler.postInvalidParameter("must be negative", this);
            } else {
                handler.postInvalidParameter(String.format("can be at most %d", max), this);
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    public Integer get() {
        return (Integer) parameters.getIntegerParameter(uniqueKey).getValue();
    }

    /** {@inheritDoc} */
    @Override
    public List<Integer> getAll() {
        return parameters.getIntegerParameter(uniqueKey).getValues();
    }


    /** {@inheritDoc} */
    @Override
    protected void write(Integer value) {
        // The bounds go into the value definition on every write, so the stored parameter carries
        // the same limits that validation uses.
        parameters.putIntegerParameter(uniqueKey,
                                          pf.createIntegerParameter(option, shortDescription, longDescription,
                                             pf.createIntegerParameterValueDefinition(min, max),
                                             isMandatory, value));
    }

    /** {@inheritDoc} */
    @Override
    protected void writeAll(List<Integer> values) {
        parameters.putIntegerParameter(uniqueKey,
                                          pf.createIntegerParameter(option, shortDescription, longDescription,
                                             pf.createIntegerParameterValueDefinition(min, max),
                                             isMandatory, values));
    }


}
