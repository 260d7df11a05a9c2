/*
 * Feature track session node that serves as its own FeatureTrackSessionRenderer, with all
 * behaviour inherited from the feature-node superclass.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.plugins.editors.graphics.gis.tracks.AbstractFeatureTrackSessionNode;

public final class FeatureTrackSessionNode
        extends AbstractFeatureTrackSessionNode<FeatureTrackSessionRenderer, FeatureTrackSessionRendererPresentationModel>
        implements FeatureTrackSessionRenderer {

    /**
     * Model and configuration are passed to the superclass unchanged.
     */
    public FeatureTrackSessionNode(
            FeatureTrackSessionRendererPresentationModel model,
            RendererConfiguration config
    ) {
        super(model, config);
    }
}
