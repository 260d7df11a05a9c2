/*
 * Configures a parameter key that holds metadata column references. MetadataKeys creates it either
 * for a fresh key or from an existing key, settings such as defaultsTo are chained on it, and done
 * hands it to a new MetadataColumnKeyImpl.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataColumnReference;

import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public final class MetadataColumnKeyBuilder extends AbstractKeyBuilder<MetadataColumnReference, MetadataColumnKeyBuilder> {

    MetadataColumnKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        // Users see column references formatted through NAME_MAPPER, that is, as their asString
        // text.
        userFormatter(MetadataColumnKeyImpl.NAME_MAPPER);
    }

    MetadataColumnKeyBuilder(MetadataColumnKey copyKey) {
        super(copyKey, MetadataColumnKeyImpl.class);
    }

    @Override
    public MetadataColumnKeyBuilder defaultsTo(MetadataColumnReference... defaultValues) {
        // The varargs become the default list in the given order; a call with no arguments sets an
        // empty list.
        setDefaultValues(Arrays.asList(defaultValues));
        return this;
    }

    @Override
    public MetadataColumnKey done() {
        return new MetadataColumnKeyImpl(this);
    }
}
