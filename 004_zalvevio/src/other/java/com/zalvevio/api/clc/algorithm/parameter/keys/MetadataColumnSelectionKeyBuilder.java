/*
 * Builder for metadata column-selection keys: it records the table key that columns are chosen
 * from, takes string defaults, and creates a MetadataColumnSelectionKeyImpl in done.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;

import java.util.Arrays;

public class MetadataColumnSelectionKeyBuilder extends AbstractKeyBuilder<String, MetadataColumnSelectionKeyBuilder> {


    protected final MetadataTableObjectKey metadataDerivationKey;


    public MetadataColumnSelectionKeyBuilder(AlgoParameters parameters, String uniqueKey, MetadataTableObjectKey metadataDerivationKey) {
        super(parameters, uniqueKey);
        this.metadataDerivationKey = metadataDerivationKey;
        // New keys start unlocked in workflows; the copy constructor leaves that setting to the
        // superclass.
        this.unlockedInWorkflowsByDefault = true;
    }

    public MetadataColumnSelectionKeyBuilder(MetadataColumnSelectionKey key) {
        super(key, MetadataColumnSelectionKeyImpl.class);
        this.metadataDerivationKey = key.getMetadataDerivationKey();
    }

    @Override
    public MetadataColumnSelectionKeyBuilder defaultsTo(String... values) {
        // The varargs array is cloned, so later changes by the caller do not reach the default
        // list.
        setDefaultValues(Arrays.asList(values.clone()));
        return this;
    }

    @Override
    public MetadataColumnSelectionKey done() {
        return new MetadataColumnSelectionKeyImpl(this);
    }
}
