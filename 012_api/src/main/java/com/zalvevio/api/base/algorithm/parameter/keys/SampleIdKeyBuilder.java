/*
 * Configures a string-valued sample id key for a set of algorithm parameters, then builds the key
 * from this builder's state.
 */
package com.zalvevio.api.base.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

import java.util.Arrays;

/**
 * Builder for a sample id key. As usual, this builder is mutable.
 *
 */
public class SampleIdKeyBuilder extends AbstractKeyBuilder<String, SampleIdKeyBuilder> {

    public SampleIdKeyBuilder(final AlgoParameters parameters, final String uniqueKey) {
        super(parameters, uniqueKey);
    }

    @Override
    public SampleIdKey done() {
        // The new key is given this builder itself, so it is built from whatever state the builder
        // holds when called.
        return new SampleIdKeyImpl(this);
    }

    @Override
    public SampleIdKeyBuilder defaultsTo(final String... defaults) {
        // Arrays.asList wraps the array it is given, so cloning first stops later edits to the
        // caller's array from changing these defaults.
        this.defaultValues = Arrays.asList(defaults.clone());
        return this;
    }

}
