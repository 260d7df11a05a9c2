/*
 * Turns features of a feature track session into FeatureInfo objects for drawing. For each feature
 * it takes the background color from the session's FeatureColorModel, using the partial-data color
 * while data is not done. It also maps the reference region into insertion coordinates through the
 * inherited insPoser. The injected FeatureInfoFactory builds the final object.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.features;

import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.FeatureTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.Color;

public final class FeatureTrackSessionRendererPresentationModel
        extends AbstractFeatureTrackSessionRendererPresentationModel<FeatureTrackSession, FeatureTrackSessionRenderer> {

    /**
     * The factory is injected so callers choose how FeatureInfo objects are built.
     */
    private final FeatureInfoFactory featureInfoFactory;

    public FeatureTrackSessionRendererPresentationModel(
            ActiveRenderingContext activeContext,
            BackgroundRenderingContext backgroundContext,
            FeatureTrackSession session,
            TrackSessionViewModelProvider viewModelProvider,
            FeatureInfoFactory featureInfoFactory
    ) {
        super(activeContext, backgroundContext, session, viewModelProvider);
        this.featureInfoFactory = featureInfoFactory;
    }

    /**
     * The color model is fetched on every call, so a model changed in the session takes effect at
     * the next render; with DefaultFeatureColorModel, done false gives a more transparent color.
     */
    protected Color getBackgroundColor(Feature f, boolean done) {
        FeatureColorModel colorModel = getTrackSessionViewModel(FeatureColorModel.class);
        return done
                ? colorModel.background(f)
                : colorModel.backgroundPartialData(f);
    }

    @Override
    protected FeatureInfo getFeatureInfoForRendering(Feature f, Region r, boolean done) {
        final Color backgroundColor = getBackgroundColor(f, done);
        // The region arrives in reference coordinates and must be converted before drawing, since
        // FeatureInfo receives the insertion-space region.
        final Region insRegion = this.insPoser.convertReferenceRegionToInsertionRegion(r);
        // Rank is always 0 here.
        FeatureInfo featureInfo = this.featureInfoFactory.create(f, insRegion, backgroundColor, 0);
        return featureInfo;
    }
}
