/*
 * Builder for metadata table keys that keeps a ClcObjectKeyBuilder alongside itself to carry the
 * type restriction and the defaults, and creates a MetadataTableObjectKeyImpl in done.
 */
package com.zalvevio.api.clc.algorithm.parameter.keys;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.ClcUrlBean;
import com.zalvevio.api.base.algorithm.parameter.keys.AbstractKeyBuilder;
import com.zalvevio.api.base.algorithm.parameter.keys.ClcObjectKeyBuilder;
import com.zalvevio.api.clc.datatypes.bioinformatics.metadata.bridge.MetadataTableObject;

public class MetadataTableObjectKeyBuilder extends AbstractKeyBuilder<ClcUrlBean, MetadataTableObjectKeyBuilder> {

    public static final String ALLOWED_TYPE_DESCRIPTION = "Metadata";

    /**
     * Shares the parameters and unique key with this builder.
     */
    final ClcObjectKeyBuilder delegatorBuilder;
    /**
     * Set only through excludeFromWorkflowInput.
     */
    boolean wizardOnly;

    public MetadataTableObjectKeyBuilder(AlgoParameters parameters, String uniqueKey) {
        super(parameters, uniqueKey);
        delegatorBuilder = new ClcObjectKeyBuilder(parameters, uniqueKey);
        delegatorBuilder.allowedTypes(MetadataTableObject.class);
        delegatorBuilder.allowedTypesDescription(ALLOWED_TYPE_DESCRIPTION);
        // New keys start unlocked in workflows; the copy constructor leaves that setting to the
        // superclass.
        this.unlockedInWorkflowsByDefault = true;
    }

    public MetadataTableObjectKeyBuilder(MetadataTableObjectKey key) {
        super(key, MetadataTableObjectKeyImpl.class);
        // Requires key to be a MetadataTableObjectKeyImpl; any other implementation makes this
        // cast throw ClassCastException.
        delegatorBuilder = new ClcObjectKeyBuilder(((MetadataTableObjectKeyImpl) key).delegatorKey);
    }

    public MetadataTableObjectKeyBuilder excludeFromWorkflowInput() {
        this.wizardOnly = true;
        return this;
    }

    @Override
    public MetadataTableObjectKey done() {
        return new MetadataTableObjectKeyImpl(this);
    }

    @Override
    public MetadataTableObjectKeyBuilder defaultsTo(ClcUrlBean... beans) {
        // done is called twice here to build temporary keys just to read the multiplicity bounds
        // n1 and n2 for the delegate. The defaults are then given to the delegate, not to this
        // builder.
        delegatorBuilder.withMultiplicity(done().getMultiplicity().n1, done().getMultiplicity().n2);
        delegatorBuilder.defaultsTo(beans);
        return this;
    }
}
