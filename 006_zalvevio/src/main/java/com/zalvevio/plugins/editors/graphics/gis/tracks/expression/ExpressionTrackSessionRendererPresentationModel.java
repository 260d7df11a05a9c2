/*
 * Turns the features of an expression track session into feature infos whose background color
 * encodes each feature's expression value. The expression color model is looked up once at
 * construction. The min/max range is read from the session in initRenderDataInner, which has to
 * run before getFeatureInfoForRendering, since the color lookup reads that range. Each value is
 * mapped through a logarithmic fraction onto the color model's gradient, and its region is
 * converted to insertion coordinates.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.expression;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.ExpressionColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ExpressionTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.ExpressionFeature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.plugins.editors.graphics.gis.tracks.features.AbstractFeatureTrackSessionRendererPresentationModel;
import com.zalvevio.plugins.editors.graphics.gis.tracks.features.FeatureInfoFactory;
import com.zalvevio.plugins.editors.graphics.gis.tracks.features.FeatureTrackSessionRenderer;

import java.awt.Color;
import java.awt.event.MouseEvent;

public final class ExpressionTrackSessionRendererPresentationModel
        extends
        AbstractFeatureTrackSessionRendererPresentationModel<ExpressionTrackSession, FeatureTrackSessionRenderer> {
    private final ExpressionColorModel colorModel;
    private final FeatureInfoFactory featureInfoFactory;
    /**
     * Minimum (d1) and maximum (d2) expression values of the session, reread on each
     * initRenderDataInner call.
     */
    private DoubleDouble minMax;

    public ExpressionTrackSessionRendererPresentationModel(ActiveRenderingContext activeContext, BackgroundRenderingContext backgroundContext,
            ExpressionTrackSession session, TrackSessionViewModelProvider viewModelProvider, FeatureInfoFactory featureInfoFactory) {
        super(activeContext, backgroundContext, session, viewModelProvider);
        // The session is cast to TrackSession for the provider lookup.
        colorModel = viewModelProvider.getTrackSessionViewModel(ExpressionColorModel.class, (TrackSession) session);

        this.featureInfoFactory = featureInfoFactory;
    }

    @Override
    protected boolean initialGradientSetting() {
        return false;
    }

    @Override
    protected void initRenderDataInner(ExpressionTrackSession session) {
        minMax = session.getMinMaxIfKnown();

    }

    private Color getColor(double expressionValue) {
        // NaN is caught before the logarithmic scaling, and such features get a fixed gray instead
        // of a gradient color.
        if (Double.isNaN(expressionValue)) {
            return Color.GRAY;
        }
        return colorModel.getExpressionColorGradient().getColor(getGradientFraction(expressionValue, minMax));
    }

    /**
     * Scales the value logarithmically relative to the range (max - min + 1), so that the minimum maps to 0 and the
     * maximum maps to 1. The result is bounded to the range from 0 to 1.
     *
     * @param expressionValue
     * @param minMax the minimum (d1) and maximum (d2) expression values
     * @return
     */
    static float getGradientFraction(double expressionValue, DoubleDouble minMax) {
        // Example with min 0 and max 99: a value of 9 gives log(10)/log(100) = 0.5, the minimum
        // gives log(1) = 0 and the maximum gives 1; the +1 keeps the logarithm's argument at 1 or
        // more for values at or above the minimum.
        float value = (float) (Math.log(expressionValue - minMax.d1 + 1) / Math.log(minMax.d2 - minMax.d1 + 1));
        // Results past either end are cut back, so a value above the maximum, which scores over 1,
        // becomes 1.
        float boundedValue = Math.min(1f, Math.max(0f, value));
        return boundedValue;
    }

    /** {@inheritDoc} */
    @Override
    public void handleMouseOverFeature(MouseEvent e, FeatureInfo f, int sequenceResiduePosition) {
        activeContext.setStatusInformation(this,
                String.format("%s: %,.2f", f.feature.getName(), ExpressionFeature.extractExpressionValue(f.feature)));
        // The tooltip is placed 15 pixels right of and below the cursor.
        activeContext.setToolTip(this, e.getX() + 15, e.getY() + 15, FeatureTools.getTooltipText(f.feature));
        activeContext.highlightObject(this, f);
    }

    @Override
    protected FeatureInfo getFeatureInfoForRendering(Feature f, Region r, boolean done) {
        double expressionValue = ExpressionFeature.extractExpressionValue(f);

        Color backgroundColor = getColor(expressionValue);
        // insPoser maps the reference region into the insertion region that the feature info is
        // drawn at.
        Region insRegion = insPoser.convertReferenceRegionToInsertionRegion(r);
        return featureInfoFactory.create(f, insRegion, backgroundColor, 0);
    }
}
