/*
 * Draws a statistical comparison track session and handles mouse events on its items. For each
 * pass, it collects the track items that overlap the visible insertion range, colours each one by
 * the selected numeric value, and ranks overlapping items into stacked layers before handing them
 * to the renderer. Every renderData call first rebuilds the FeatureRenderSettings from the height
 * model and the stored maxRank, then refreshes the value range, and only then collects items. The
 * maxRank field carries across passes: when the visible ranking departs far enough from it, the
 * pass stores the new rank and returns REVALIDATED instead of drawing. The click and popup
 * handlers act only on the item that this model last highlighted through handleMouseOverVariant.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.expression;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureFontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureLayoutModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.Tag;
import com.zalvevio.api.free.datatypes.bioinformatics.experiment.TagPropertyEnum;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.StatisticalComparisonTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.StatisticalComparisonTrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.main.tracks.FeaturePositionInformation;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The model serves as its own pre-renderer, and its renderer receives the raw item iterator of
 * each result part.
 */
public final class StatisticalComparisonTrackSessionRendererPresentationModel extends
        AbstractTrackSessionRendererPresentationModel<Iterator<StatisticalComparisonTrackItem>, StatisticalComparisonTrackSession, StatisticalComparisonTrackSessionRenderer>
        implements
        TrackSessionRendererPresentationModel<StatisticalComparisonTrackSessionRenderer>,
        AbstractTrackSessionRendererPresentationModel.PreRenderer<Iterator<StatisticalComparisonTrackItem>> {
    private static final String UNICODE_HORIZONTRAL_BAR = "\u2015";
    /**
     * Holds the colour-scale range for the selected value property, as d1 for the minimum and d2
     * for the maximum; it is refreshed at the start of every renderData pass.
     */
    private DoubleDouble minMax;

    private final FeatureLayoutModel layoutModel;
    /**
     * Caps the number of visible items in one pass; the 5001st overlapping item turns the pass
     * into a session failure.
     */
    private static final int MAX_FEATURE_COUNT = 5000;
    /**
     * These defaults size one layer: a box 5 above and 5 below the centre, plus the larger of the
     * arrow and connector extensions.
     */
    private static final double DEFAULT_HALF_BOX_HEIGHT = 5;
    private static final double DEFAULT_ARROW_EXT = 0;
    private static final double DEFAULT_CONNECTOR_EXT = 4;

    public StatisticalComparisonTrackSessionRendererPresentationModel(final ActiveRenderingContext activeContext,
            final BackgroundRenderingContext backgroundContext, final StatisticalComparisonTrackSession session,
            TrackSessionViewModelProvider viewModelProvider) {
        super(activeContext, backgroundContext, session, viewModelProvider);
        // The font, colour, height and layout view models are looked up per session, so each
        // session keeps its own settings.
        this.fontModel = viewModelProvider.getTrackSessionViewModel(FeatureFontModel.class, session);
        this.colorModel = viewModelProvider.getTrackSessionViewModel(StatisticalComparisonColorModel.class, session);

        this.heightModel = viewModelProvider.getTrackSessionViewModel(HeightModel.class, session);
        this.frs = new FeatureRenderSettings();
        layoutModel = viewModelProvider.getTrackSessionViewModel(FeatureLayoutModel.class, session);
        // This value only holds until the first render, because setFeatureRenderSettings resets
        // gradient from the PDF flag on every pass.
        frs.gradient = true;
    }

    /**
     * Works out to 5 * 2 + max(0, 4) = 14 units per layer.
     */
    private static final double DEFAULT_LAYER_HEIGHT = DEFAULT_HALF_BOX_HEIGHT * 2
            + Math.max(DEFAULT_ARROW_EXT, DEFAULT_CONNECTOR_EXT);
    private static final double DEFAULT_SPACING = 2;

    private final HeightModel heightModel;
    private final StatisticalComparisonColorModel colorModel;
    private final FeatureFontModel fontModel;
    private final FeatureRenderSettings frs;
    /**
     * Highest layer rank drawn so far, kept across passes; layer count is maxRank + 1, and it
     * stays 0 until drawRankedFeatures raises it.
     */
    private int maxRank;

    @Override
    protected void layout(StatisticalComparisonTrackSessionRenderer renderer, BackgroundRenderingContext context) {
        // The track height comes from the height model alone, not from how many layers are
        // stacked.
        renderer.setHeight(heightModel.getHeight());
    }

    /**
     * Fits maxRank + 1 layers into the track height and shrinks the boxes when they don't fit. For
     * example, with maxRank 2 there are 3 layers, so the preferred height is 14 * 3 + 2 * 2 = 46.
     * At height 100, fixedSpread is min(33.3, 16) = 16. At height 23, fixedSpread is 7.67, and the
     * fraction 23 / 46 = 0.5 gives halfWidth 2.5, arrowDist 0, topDist 2, with names turned off.
     */
    private void setFeatureRenderSettings() {
        final FeatureRenderSettings frs = this.frs;
        final double height = heightModel.getHeight();
        final int layerCount = maxRank + 1;
        final double preferredLayerHeight = DEFAULT_LAYER_HEIGHT;
        final double preferredHeight = preferredLayerHeight * layerCount + DEFAULT_SPACING * (layerCount - 1);
        frs.fixedSpread = Math.min(height / layerCount, preferredLayerHeight + DEFAULT_SPACING);
        frs.spread = null;
        frs.font = fontModel.getFont();
        frs.nameMode = layoutModel.getNameMode();
        if (height < preferredHeight) {
            final double reducedPreferredHeight = DEFAULT_LAYER_HEIGHT * layerCount + DEFAULT_SPACING
                    * (layerCount - 1);
            final double fraction = Math.min(1, height / reducedPreferredHeight);
            frs.halfWidth = (float) (fraction * DEFAULT_HALF_BOX_HEIGHT);
            frs.arrowDist = (float) (fraction * DEFAULT_ARROW_EXT);
            frs.topDist = (float) (fraction * DEFAULT_CONNECTOR_EXT);
            // Names are hidden whenever the layers are compressed, since the reduced boxes leave
            // no room for labels.
            frs.nameMode = FeatureNameMode.NONE;
        } else {
            frs.halfWidth = (float) DEFAULT_HALF_BOX_HEIGHT;
            frs.arrowDist = (float) DEFAULT_ARROW_EXT;
            frs.topDist = (float) DEFAULT_CONNECTOR_EXT;
        }
        // PDF output gets neither gradients nor sub-pixel rendering; the screen gets both.
        frs.gradient = !activeContext.isPdf();
        frs.allowSubPixelRendering = !activeContext.isPdf();
    }

    protected PreRenderer<Iterator<StatisticalComparisonTrackItem>> getPreRenderer() {
        return this;
    }

    /**
     * Does no preparation and returns null, so nothing is precomputed per result part.
     */
    public Object prepareForRendering(ResultPart<Iterator<StatisticalComparisonTrackItem>> resultPart, Activity activity)
            throws InterruptedException {
        return null;
    }

    /**
     * This model draws no metadata and reports the normal result.
     */
    @Override
    protected DrawingResult renderMetadata(StatisticalComparisonTrackSessionRenderer renderer, final boolean drawOutline,
            final DrawingLayer drawingLayer) {
        return DrawingResult.NORMAL;
    }

    protected void initRenderDataInner(StatisticalComparisonTrackSession session) {
        // Uses the session's known range for the currently selected property. If the session has
        // none, it falls back to the full negative-to-positive infinity range.
        minMax = session.getMinMaxIfKnown(getValueProperty());
        if(minMax==null)
            minMax = new DoubleDouble(Double.NEGATIVE_INFINITY,Double.POSITIVE_INFINITY);
    }

    private TagPropertyEnum<Double> getValueProperty() {
        return colorModel.getStatisticalComparisonValueSelection();
    }

    @Override
    protected DrawingResult renderData(StatisticalComparisonTrackSessionRenderer renderer, final boolean drawOutline,
            final DrawingLayer drawingLayer, final int insStart, final int insEnd, final Iterator<StatisticalComparisonTrackItem> features,
            final Object transformed, final int dataStart, boolean done) {
        // Settings and value range are recomputed on every call, so changes to height, font, name
        // mode or the selected property show up on the next pass.
        setFeatureRenderSettings();
        initRenderDataInner((StatisticalComparisonTrackSession)session);
        renderer.initFeatureRendering(frs, drawOutline, drawingLayer == DrawingLayer.MOUSE_HOVER);

        if (drawingLayer != DrawingLayer.MOUSE_HOVER) {
            // Maps the insertion-space bounds to reference positions; the +1 on the end widens the
            // range by one position for the overlap test below.
            final int refStart = insPoser.getReferencePosition(insStart);
            final int refEnd = insPoser.getReferencePosition(insEnd) + 1;
            List<StatisticalComparisonTrackItemInfo> featureInfos = new ArrayList<StatisticalComparisonTrackItemInfo>();

            while (features.hasNext()) {
                final StatisticalComparisonTrackItem f = features.next();
                final Region r = f.getRegion();
                // Keeps an item when its region touches the range at all: its last position's max
                // must reach refStart, and its first position's min must not pass refEnd.
                if (refStart <= r.getLastPos().getMax() && r.getFirstPos().getMin() <= refEnd) {
                    StatisticalComparisonTrackItemInfo featureInfo = getFeatureInfoForRendering(f, done);
                    featureInfos.add(featureInfo);
                    if (featureInfos.size() > MAX_FEATURE_COUNT) {
                        return renderer.renderSessionFailure(getTooMuchDataMessage());
                    }
                }
            }
            // Items are built with rank 0, and rankItems assigns the layer ranks that
            // drawRankedFeatures then reads.
            StatisticalComparisonInfoTools.rankItems(featureInfos);
            return drawRankedFeatures(renderer, featureInfos);
        } else {
            // The hover layer draws no items of its own. It only re-highlights the object when
            // this model is the highlight source.
            StatisticalComparisonTrackItemInfo highlighted = activeContext.isHighlightSource(this) ? (StatisticalComparisonTrackItemInfo) activeContext
                    .getHighlightedObject() : null;
            if (highlighted != null) {
                renderer.highlightItem(highlighted);
            }
            return DrawingResult.NORMAL;
        }
    }

    /**
     * Finds the largest rank among the visible items and either draws them or updates maxRank.
     * After an update, fixedSpread becomes the track height divided by the new layer count, and
     * the pass returns REVALIDATED without drawing any item.
     */
    protected DrawingResult drawRankedFeatures(StatisticalComparisonTrackSessionRenderer renderer,
            List<StatisticalComparisonTrackItemInfo> featureInfos) {
        int currentViewMaxRank = 0;
        for (StatisticalComparisonTrackItemInfo featureInfo : featureInfos) {
            if (featureInfo.getRank() > currentViewMaxRank) {
                currentViewMaxRank = featureInfo.getRank();
            }
        }

        if (shouldUpdateRenderedOverlappingFeaturesAmount(currentViewMaxRank, getMaxRank())) {
            setMaxRank(currentViewMaxRank);
            frs.fixedSpread = heightModel.getHeight() / (1 + getMaxRank());
            return DrawingResult.REVALIDATED;
        } else {
            return renderer.drawItems(featureInfos);
        }
    }

    /**
     * Compares against the stored maxRank. The answer is yes whenever the view needs more layers.
     * It is also yes when the view needs fewer, but only if it is more than 5 below the stored
     * rank and under half of it. With stored 20: current 8 gives 12 > 5 and 8 < 10, so true;
     * current 12 fails 12 < 10, so false.
     */
    private boolean shouldUpdateRenderedOverlappingFeaturesAmount(int currentViewMaxRank, int storedMaxRank) {
        if (currentViewMaxRank > getMaxRank()) {
            return true;
        }
        final int minOverlappingFeatureBeforeUpdate = 5; // do not bother to
                                                         // update if difference
                                                         // less then 5
        final double percentageDifferenceBetweenOverlappingFeaturesAmountBeforeUpdate = 0.50; // difference
                                                                                              // of
                                                                                              // 50%
        if (getMaxRank() - currentViewMaxRank > minOverlappingFeatureBeforeUpdate
                && currentViewMaxRank < getMaxRank()
                        * percentageDifferenceBetweenOverlappingFeaturesAmountBeforeUpdate) {
            return true;
        } else {
            return false;
        }
    }

    protected int getMaxRank() {
        return maxRank;
    }

    protected void setMaxRank(int maxRank) {
        this.maxRank = maxRank;
    }

    /**
     * Reads the item's value for the selected property through its tag, colours it, and converts
     * its reference region into insertion coordinates. The rank starts at 0 until rankItems sets
     * it.
     */
    protected StatisticalComparisonTrackItemInfo getFeatureInfoForRendering(final StatisticalComparisonTrackItem item, boolean done) {
        final TagPropertyEnum<Double> vp = getValueProperty();
        final Tag t = item.asTag();
        double statisticalAnalysisResultValue = t.getValue(vp);
        final Color backgroundColor = getColor(statisticalAnalysisResultValue,minMax);

        final Region insRegion = insPoser.convertReferenceRegionToInsertionRegion(item.getRegion());

        final StatisticalComparisonTrackItemInfo featureInfo = new StatisticalComparisonTrackItemInfo(item, insRegion,
                backgroundColor, 0);

        return featureInfo;
    }

    /**
     * NaN values are grey. Other values are placed linearly within minMax before the gradient
     * lookup; with range -2 to 2, a value of 1 maps to (1 + 2) / 4 = 0.75.
     */
    private Color getColor(double statisticalAnalysisResultValue, DoubleDouble minMax) {
        if(Double.isNaN(statisticalAnalysisResultValue))
            return Color.GRAY;
        return colorModel.getStatisticalComparisonValueColorGradient()
                .getColor((float) ((statisticalAnalysisResultValue-minMax.d1)/(minMax.d2-minMax.d1)));
    }


    /**
     * Status text, tooltip and highlight are all keyed to this model. Setting the highlight is
     * what later enables the click and popup handlers for this item.
     */
    public void handleMouseOverVariant(final StatisticalComparisonTrackItemInfo v, final int pos, final int tooltipX,
            final int tooltipY, final boolean immediately) {
        activeContext.setStatusInformation(this, getStatusInformation(v, insPoser.getReferencePosition(pos)));
        activeContext.setToolTip(this, tooltipX, tooltipY, getTooltipText(v), immediately);
        activeContext.highlightObject(this, v);
    }

    /**
     * Builds one status line from the feature's position details. Counts use the default locale's
     * integer format, and the reference position is shown 1-based, so pos 99 appears as 100.
     */
    private static String getStatusInformation(final StatisticalComparisonTrackItemInfo itemInfo, final int pos) {
        final FeatureInfo fi = itemInfo.asFeatureInfo();
        final FeaturePositionInformation info = FeaturePositionInformation.newInstance(fi.feature, pos);
        NumberFormat nf = NumberFormat.getIntegerInstance();
        String statusInfo = info.getFeatureType() + "   " + info.getFeatureName() + "   position:"
                + info.getRelativePosition(nf) + "/" + nf.format(info.getSize()) + "   part:"
                + info.getExonIndexAsString() + "/" + Integer.toString(info.getTotalExonCount()) + "   strand:"
                + info.getStrand().toString() + "   reference:" + nf.format(pos + 1);
        return statusInfo;
    }

    /**
     * Lists the item's values one per line, followed by a horizontal bar and a hint about the
     * Shift key.
     */
    private static String getTooltipText(StatisticalComparisonTrackItemInfo itemInfo) {
        return itemInfo.getItem().getValuesString(Platform.getLineSeparator()) + Platform.getLineSeparator()
                + UNICODE_HORIZONTRAL_BAR + Platform.getLineSeparator() + "Hold Shift to display tooltip without delay";
    }

    public void handleMouseClickedOnItem(MouseEvent e, StatisticalComparisonTrackItemInfo vi) {
        // Only a click count of exactly 2 counts as a double-click.
        boolean doubleClick = e.getClickCount() == 2;
        handleMouseClickedOnItem(vi, doubleClick);
    }

    /**
     * Does nothing unless the item is this model's current highlight, and does nothing in any zoom
     * mode. A double-click selects the item's region on the track's chromosome.
     */
    public void handleMouseClickedOnItem(final StatisticalComparisonTrackItemInfo vi, boolean doubleClick) {
        if (!isItemActive(vi)) {
            return;
        }
        if (!activeContext.getMouseMode().isAnyZoomMode()) {
            if (doubleClick) {
                final Track<?> track = session.getTracklet().getTrack();
                // Following the selection is suspended while chromosome and region are set and the
                // highlight event fires, and resumed afterwards.
                activeContext.suspendFollowSelection();
                track.getSelection().setChromosome(session.getTracklet().getChromosome());
                track.getSelection().setRegion(vi.getItem().getRegion());
                track.getSelection().fireHighlightEvent();
                activeContext.resumeFollowSelection();
            }
        }
    }

    /**
     * Shows the context popup only for the item this model currently highlights.
     */
    public void handlePopupInvokedOnItem(MouseEvent e, StatisticalComparisonTrackItemInfo vi) {
        if (!isItemActive(vi)) {
            return;
        }
        activeContext.showPopupFor(vi, e);
    }

    /**
     * Checks that this model is the highlight source and that the highlighted object wraps an
     * equal track item; the wrapper objects themselves may differ.
     */
    private boolean isItemActive(StatisticalComparisonTrackItemInfo vi) {
        Object highlighted = activeContext.getHighlightedObject();
        return activeContext.isHighlightSource(this) && highlighted instanceof StatisticalComparisonTrackItemInfo
                && vi.getItem().equals(((StatisticalComparisonTrackItemInfo) highlighted).getItem());
    }

    /**
     * Undoes everything handleMouseOverVariant set: status text, tooltip and highlight.
     */
    public void handleMouseLeavingVariant() {
        activeContext.clearStatusInformation(this);
        activeContext.removeToolTip(this);
        activeContext.highlightObject(this, null);
    }

    /**
     * Regions with no data draw nothing and report the normal result.
     */
    @Override
    protected DrawingResult renderMissingData(StatisticalComparisonTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end) {
        return DrawingResult.NORMAL;
    }

    /**
     * Same guard and popup as the MouseEvent overload, but for the framework's own mouse event
     * type.
     */
    public void handlePopupInvokedOnItem(ClcMouseEvent event, StatisticalComparisonTrackItemInfo vi) {
        if (!isItemActive(vi)) {
            return;
        }
        activeContext.showPopupFor(vi, event);
    }

}
