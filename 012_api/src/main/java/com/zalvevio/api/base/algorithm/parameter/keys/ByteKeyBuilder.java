package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.util.Null;

import java.util.Arrays;

/**
 * Builds ByteKeys.
 */
public final class ByteKeyBuilder extends AbstractKeyBuilder<Byte, ByteKeyBuilder> {

    /**
     * A null bound leaves that side unbounded. Both bounds are read as unsigned values.
     */
    Byte min, max;

    /**
     * Constructs a ByteKeyBuilder.
     * @param parameters the AlgoParameters the key keeps from which it reads and writes values
     * @param uniqueKey the String that identifies the parameter in the parent
     * object.
     */
    public ByteKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        this.userFormatter = ByteKeyImpl.NON_NEGATIVE_MAPPER;
    }

    /**
     * Constructs a ByteKeyBuilder that constructs keys like the argument key.
     * @param copyKey a ByteKey(s)
     * @throws IllegalArgumentException if copyKey is not a ByteKey
     */
    public ByteKeyBuilder(ByteKey copyKey) {
        super(copyKey, ByteKeyImpl.class);
        this.min = copyKey.getMin();
        this.max = copyKey.getMax();
    }

    @Override
    public ByteKeyBuilder defaultsTo(Byte... defaults) {
        this.defaultValues = Arrays.asList(defaults.clone());
        return this;
    }

    @Override
    public ByteKey done() {
        return new ByteKeyImpl(this);
    }

    public ByteKeyBuilder minMax(Byte min, Byte max) {
        // Bounds are compared as unsigned bytes: (byte) -1 counts as 255. minMax(0, -1) is
        // therefore accepted as 0..255, while minMax(-1, 0) throws. The order check is skipped
        // when either bound is null.
        Integer unsignedMin = Null.asUnsignedInteger(min);
        Integer unsignedMax = Null.asUnsignedInteger(max);
        if (unsignedMin != null && unsignedMax != null) {
            if (unsignedMax < unsignedMin) {
                throw new IllegalArgumentException("Cannot define minMax with max < min");
            }
        }
        this.min = min;
        this.max = max;
        return this;
    }
}
