/*
 * Builder for metadata column-value keys: it records the column-selection key the values come
 * from, takes string defaults, and creates a MetadataColumnValueKeyImpl in done.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;

import java.util.Arrays;

public class MetadataColumnValueKeyBuilder extends AbstractKeyBuilder<String, MetadataColumnValueKeyBuilder> {

    protected final MetadataColumnSelectionKey metadataDerivationKey;


    public MetadataColumnValueKeyBuilder(AlgoParameters parameters, String uniqueKey, MetadataColumnSelectionKey metadataDerivationKey) {
        super(parameters, uniqueKey);
        this.metadataDerivationKey = metadataDerivationKey;
        // New keys start unlocked in workflows; the copy constructor leaves that setting to the
        // superclass.
        this.unlockedInWorkflowsByDefault = true;
    }

    public MetadataColumnValueKeyBuilder(MetadataColumnValueKey key) {
        super(key, MetadataColumnValueKeyImpl.class);
        this.metadataDerivationKey = key.getMetadataSelectionDerivationKey();
    }

    @Override
    public MetadataColumnValueKey done() {
        return new MetadataColumnValueKeyImpl(this);
    }

    @Override
    public MetadataColumnValueKeyBuilder defaultsTo(String... values) {
            // The varargs array is cloned, so later changes by the caller do not reach the default
            // list.
            setDefaultValues(Arrays.asList(values.clone()));
        return this;
    }
}
