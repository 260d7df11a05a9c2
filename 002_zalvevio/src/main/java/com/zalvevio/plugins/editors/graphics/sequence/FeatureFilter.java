/*
 * Adapts FastFeatureProvider.isVisible to the Filter interface by fixing a show model and a strand
 * mode. FeatureTools.expandFeatureListToIncludeOverlaps then tests the features it adds by the
 * same visibility rule that getFeatures uses.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.base.util.Filter;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;

/**
 * 
 * Internal filter for testing features.
 * 
 *
 */
class FeatureFilter implements Filter < Feature > {
    final FeatureShowModelIF model;
    final FeatureStrandMode showMode;
    final FastFeatureProvider provider;

    FeatureFilter( FastFeatureProvider provider, FeatureShowModelIF showModel, FeatureStrandMode showMode ) {
        this.provider = provider;
        this.model = showModel;
        this.showMode = showMode;
    }

    @Override
    public boolean doesInclude( Feature f ) {
        // Delegates wholly to the provider; the filter keeps no state beyond its three fields.
        return provider.isVisible( f, model, showMode );
    }
}
