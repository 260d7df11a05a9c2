/*
 * Supplies the two hooks of a sequence's feature-store reference: createObject builds an empty
 * store sized to the owning sequence's length, and handleLazily reports whether a store has enough
 * features to be treated lazily.
 */
package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.datatypes.bioinformatics.sequence.feature.FeatureStore;
import com.zalvevio.datatypes.bioinformatics.sequence.feature.LazyFullFeatureContainer;

final class FeatureLazyReference extends ConditionalLazyReference<FeatureStore> {
    private static final long serialVersionUID = 1L;

    FeatureLazyReference(AbstractSmartContainerSequence owner, String key) {
        super(owner, key);
    }

    FeatureLazyReference(AbstractSmartContainerSequence owner, String key, int factor, boolean onDisk, FeatureStore fullObject) {
        super(owner, key, factor, onDisk, fullObject);
    }

    @Override
    protected FeatureStore createObject() {
        // The cast relies on the user being the AbstractSmartContainerSequence passed to the
        // constructor as owner.
        AbstractSmartContainerSequence as = (AbstractSmartContainerSequence)this.getUser();
        return new LazyFullFeatureContainer(as.length);
    }

    @Override
    protected boolean handleLazily(FeatureStore low) {
        // A null store counts as zero features; with a threshold of 1000, a store of 999 features
        // yields false and one of 1000 yields true.
        return LazyFeatureThresholds.minimumFeatureCount <= (low==null?0:low.getFeatureCount(null));
    }
}
