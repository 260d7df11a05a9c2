package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

import java.util.Arrays;

/**
 * Builds BooleanKeys.
 */
public final class BooleanKeyBuilder extends AbstractKeyBuilder<Boolean, BooleanKeyBuilder> {

    /**
     * Constructs a BooleanKeyBuilder.
     * @param parameters the AlgoParameters the key keeps from which it reads and writes values
     * @param uniqueKey the String that identifies the parameter in the parent
     * object.
     */
    public BooleanKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        // Boolean keys use the yes/no formatter by default. The copy constructor instead takes the
        // formatter of the copied key.
        this.userFormatter = BooleanKeyImpl.YES_NO_MAPPER;
    }

    /**
     * Constructs a BooleanKeyBuilder that constructs keys like the argument key.
     * @param copyKey a BooleanKeys
     * @throws IllegalArgumentException if copyKey is not a BooleanKey
     */
    public BooleanKeyBuilder(BooleanKey copyKey) throws IllegalArgumentException {
        super(copyKey, BooleanKeyImpl.class);
    }

    @Override
    public BooleanKeyBuilder defaultsTo(Boolean... defaults) {
        // The varargs array is cloned so that later changes to the caller's array do not alter the
        // defaults. The result is a fixed-size list.
        this.defaultValues = Arrays.asList(defaults.clone());
        return this;
    }

    @Override
    public BooleanKey done() {
        return new BooleanKeyImpl(this);
    }
}
