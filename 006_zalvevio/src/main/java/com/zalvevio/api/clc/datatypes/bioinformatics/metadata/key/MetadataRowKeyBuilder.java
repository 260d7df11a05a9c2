/*
 * Configures a parameter key that holds metadata row references, and done produces it as a
 * MetadataRowKeyImpl. The builder is created either against parameters and a unique key or from an
 * existing row key.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.metadata.key;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.MetadataRowReference;

import java.util.Arrays;

@SuppressWarnings("WeakerAccess")
public final class MetadataRowKeyBuilder extends AbstractKeyBuilder<MetadataRowReference, MetadataRowKeyBuilder> {

    MetadataRowKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        // Users see row references in their asString form through NAME_MAPPER.
        userFormatter(MetadataRowKeyImpl.NAME_MAPPER);
    }

    MetadataRowKeyBuilder(MetadataRowKey copyKey) {
        super(copyKey, MetadataRowKeyImpl.class);
    }

    @Override
    public MetadataRowKeyBuilder defaultsTo(MetadataRowReference... defaultValues) {
        // The defaults keep the argument order; a call with no arguments gives an empty default
        // list.
        setDefaultValues(Arrays.asList(defaultValues));
        return this;
    }

    @Override
    public MetadataRowKey done() {
        return new MetadataRowKeyImpl(this);
    }
}
