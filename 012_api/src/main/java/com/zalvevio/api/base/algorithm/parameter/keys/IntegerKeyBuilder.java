package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

import java.util.Arrays;

/**
 * A builder for {@link IntegerKey#getMultiplicity multi-integer} keys.
 *
 */
public final class IntegerKeyBuilder extends AbstractKeyBuilder<Integer,IntegerKeyBuilder> {

    /**
     * A null bound means no limit on that side. Both bounds are closed.
     */
    Integer min;
    Integer max;

    @SuppressWarnings("RawUseOfParameterizedType")
    public IntegerKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        // Values are shown through KeysFormatting.formatInteger unless another formatter is set.
        userFormatter = IntegerKeyImpl.NUMBER_MAPPER;
    }

    /**
     * "Copy constructor"
     *
     * @param copyKey
     *         key to copy
     */
    public IntegerKeyBuilder(IntegerKey copyKey) {
        super(copyKey, IntegerKeyImpl.class);
        min = copyKey.getMin();
        max = copyKey.getMax();
    }

    /** {@inheritDoc} */
    public IntegerKeyBuilder defaultsTo(Integer... defaults) {
        // The array is cloned so that later changes to the caller's array leave the defaults
        // unchanged.
        defaultValues = Arrays.asList(defaults.clone());
        return this;
    }

    /** {@inheritDoc} */
    public IntegerKey done() {
        return new IntegerKeyImpl(this);
    }

    /**
     * Set the closed-bounds for the key
     *
     * @param min
     *         min bound (set to null for no lower bound)
     * @param max
     *         max bound (set to null for no upper bound)
     * @return this
     * @throws IllegalArgumentException
     *         if min &gt; max and both aren't null.
     */
    public IntegerKeyBuilder minMax(Integer min, Integer max) {
        // Checked only when both bounds are set. Equal bounds are allowed, so minMax(5, 5) accepts
        // only 5, while minMax(5, 4) throws.
        if (min != null && max != null && max < min) {
            throw new IllegalArgumentException("Cannot define minMax with max < min");
        }
        this.min = min;
        this.max = max;
        return this;
    }
}
