package com.zalvevio.datatypes.bioinformatics.sequence;

import com.zalvevio.api.free.datatypes.lazyreference.ConditionalLazyReference;
import com.zalvevio.datatypes.bioinformatics.sequence.feature.FullFeatureContainer;
import com.zalvevio.datatypes.bioinformatics.sequence.feature.LazyFullFeatureContainer;

/**
 * lazy reference to the feature container of an AbstractSmartContainerSequence
 * 
 */
final class FeatureLazyReference extends ConditionalLazyReference<FullFeatureContainer> {

    private static final long serialVersionUID = 1L;

    /**
     * creates reference between the given sequence and one belonging to the given unique ID
     * 
     * @param sequence
     *            this is the "user" of the reference when calling getObject()
     * @param uniqueId
     *            the unique ID that will decide the belonging of the lazy reference
     */
    FeatureLazyReference(AbstractSmartContainerSequence sequence, String uniqueId) {
        super(sequence, uniqueId);
    }

    /**
     * creates reference between the given sequence and one belonging to the given unique ID
     * 
     * @param sequence
     *            this is the "user" of the reference when calling getObject()
     * @param uniqueId
     *            the unique ID that will decide the belonging of the lazy reference
     * @param id
     *            the id that will be used for anyone wanting to reference this lazy object
     * @param isEager
     *            true if the object should be loaded directly
     * @param eagerFeatureContainer
     *            must be non null if "isEager" is set to true
     */
    FeatureLazyReference(AbstractSmartContainerSequence sequence, String uniqueId, int id, boolean isEager,
            FullFeatureContainer eagerFeatureContainer) {
        super(sequence, uniqueId, id, isEager, eagerFeatureContainer);
    }

    /**
     * used for creating an empty lazy object that will be filled in when demanded
     */
    @Override
    protected FullFeatureContainer createObject() {
        // Sized with the owning sequence's length, so getUser() must be an
        // AbstractSmartContainerSequence.
        return new LazyFullFeatureContainer(((AbstractSmartContainerSequence) getUser()).length);
    }

    /**
     * checks if the container holds enough features to be handled lazily
     */
    @Override
    protected boolean handleLazily(FullFeatureContainer object) {
        // Lazy only from LazyThresholds.FEATURES (20) features up. A container with 19 stays
        // eager, and null counts as zero features.
        return LazyThresholds.FEATURES <= (object == null ? 0 : object.getFeatureCount(null));
    }
}
