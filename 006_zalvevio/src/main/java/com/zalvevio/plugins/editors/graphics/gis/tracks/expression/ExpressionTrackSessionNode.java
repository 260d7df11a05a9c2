/*
 * Scene node for an expression track: it reuses the feature track session node base, typed with
 * the expression presentation model, and implements the feature track renderer interface named in
 * those type parameters; the constructor only forwards its arguments.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.expression;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.plugins.editors.graphics.gis.tracks.AbstractFeatureTrackSessionNode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.features.FeatureTrackSessionRenderer;

public final class ExpressionTrackSessionNode extends
        AbstractFeatureTrackSessionNode<FeatureTrackSessionRenderer, ExpressionTrackSessionRendererPresentationModel>
        implements
        FeatureTrackSessionRenderer {
    public ExpressionTrackSessionNode(ExpressionTrackSessionRendererPresentationModel pm, RendererConfiguration configuration) {
        super(pm, configuration);
    }
}
