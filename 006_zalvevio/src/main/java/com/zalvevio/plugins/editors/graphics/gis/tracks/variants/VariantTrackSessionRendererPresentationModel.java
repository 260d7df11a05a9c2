/*
 * Lays out and draws a variant track session and handles mouse interaction with the drawn
 * variants. The model is its own pre-renderer: prepareForRendering scans a result part's variants
 * and registers insertion lengths with insPoser, asking for revalidation when any are added.
 * renderData rebuilds the shared FeatureRenderSettings from the height model and maxRank. It then
 * collects the visible, non-hidden variants into VariantInfo objects, groups and ranks them into
 * linkage groups, and either requests another pass when a higher rank shows up or draws the
 * groups. The mouse handlers set status text, tooltip and highlight on the active context, and
 * clicks and popups act only on the variant this model currently highlights.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.variants;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.features.FeatureFontModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.variants.VariantFilterModeModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureNameMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.VariantTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Insertion;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.awt.Color;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Presentation model for VariantTrackSessionRenderer.
 * 
 */
public final class VariantTrackSessionRendererPresentationModel
    extends AbstractTrackSessionRendererPresentationModel<Iterator<Variant>, VariantTrackSession, VariantTrackSessionRenderer>
    implements TrackSessionRendererPresentationModel<VariantTrackSessionRenderer>,
    AbstractTrackSessionRendererPresentationModel.PreRenderer<Iterator<Variant>>
{

    /**
     * Cap shared by two loops: renderData fails with the too-much-data message once more than 5000
     * VariantInfos are collected, and updateAddInsertions gives up after scanning more than 5000
     * variants.
     */
    private static final int MAX_FEATURE_COUNT = 5000;

    /**
     * Half height of a variant box in pixels; with the connector extension it fixes the default
     * layer height.
     */
    private static final double DEFAULT_HALF_BOX_HEIGHT = 5.0;
    private static final double DEFAULT_ARROW_EXT = 0.0;
    /**
     * Connector extension; negative values would be ignored by the max(0, ...) in
     * DEFAULT_LAYER_HEIGHT.
     */
    private static final double DEFAULT_CONNECTOR_EXT = 4.0;
    /**
     * <p>
     * Constructor for VariantTrackSessionRendererPresentationModel.
     * </p>
     * 
     * @param activeContext
     *            a {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext}
     *            object.
     * @param backgroundContext
     *            a
     *            {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext}
     *            object.
     * @param session
     *            a
     *            {@link com.zalvevio.api.free.datatypes.bioinformatics.gis.session.VariantTrackSession}
     *            object.
     * @param viewModelProvider
     *            a
     *            {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider}
     *            object.
     * @param variantInfoFactory
     *            a {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.tracks.variants.VariantInfoFactory} object.
     */
    public VariantTrackSessionRendererPresentationModel(
        ActiveRenderingContext activeContext,
        BackgroundRenderingContext backgroundContext,
        VariantTrackSession session,
        TrackSessionViewModelProvider viewModelProvider,
        VariantInfoFactory variantInfoFactory)
    {
        // The superclass stores the session, so the view model lookups below must come after this
        // call, which sets this.session.
        super(activeContext, backgroundContext, session, viewModelProvider);
        // Look up the view models for this session:
        this.fontModel = viewModelProvider.getTrackSessionViewModel(FeatureFontModel.class, this.session);
        this.colorModel = viewModelProvider.getTrackSessionViewModel(VariantColorModel.class, this.session);
        this.heightModel = viewModelProvider.getTrackSessionViewModel(HeightModel.class, this.session);
        this.filterModel = viewModelProvider.getTrackSessionViewModel(VariantFilterModeModel.class, this.session);
        this.variantInfoFactory = variantInfoFactory;
        // One settings object is created here and mutated on every render by
        // setFeatureRenderSettings; the gradient flag set here is overwritten there from isPdf.
        this.frs = new FeatureRenderSettings();
        frs.gradient = true;
    }

    /**
     * Height of one rank layer: 2 * 5.0 + max(0, 4.0) = 14.0 pixels.
     */
    private static final double DEFAULT_LAYER_HEIGHT = 2.0 * DEFAULT_HALF_BOX_HEIGHT + Math.max(0.0, DEFAULT_CONNECTOR_EXT);
    /**
     * Vertical gap between adjacent rank layers.
     */
    private static final double DEFAULT_SPACING = 2.0;

    // Config models:
    private final HeightModel heightModel;
    private final VariantColorModel colorModel;
    private final FeatureFontModel fontModel;
    private VariantFilterModeModel filterModel;
    private final VariantInfoFactory variantInfoFactory;

    private final FeatureRenderSettings frs;
    /**
     * Highest linkage group rank seen so far, starting at 0. It only grows, in renderData, and
     * sets the number of layers (1 + maxRank) that the track height is split into.
     */
    private int maxRank;

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unused")
    protected void layout(VariantTrackSessionRenderer renderer, BackgroundRenderingContext context)
    {
        // The renderer takes its height straight from the user-set height model; the number of
        // layers does not change it.
        renderer.setHeight(heightModel.getHeight());
    }

    /**
     * Fits 1 + maxRank layers into the height model's height. Example: height 100 and maxRank 2
     * give 3 layers, a preferred height of 14 * 3 + 2 * 2 = 46 and fixedSpread = min(33.3, 16) =
     * 16, so the defaults apply. With height 23 the fraction is 23 / 46 = 0.5, giving halfWidth
     * 2.5, arrowDist 0, topDist 2 and no names.
     */
    private void setFeatureRenderSettings()
    {
        final FeatureRenderSettings frs = this.frs;
        final double height = (double) heightModel.getHeight();
        final double preferredHeight;
        final int layerCount = (1 + maxRank);
        final double preferredLayerHeight = DEFAULT_LAYER_HEIGHT;

        preferredHeight = preferredLayerHeight * layerCount + DEFAULT_SPACING * (layerCount - 1);
        frs.fixedSpread = Math.min(height / layerCount, preferredLayerHeight + DEFAULT_SPACING);
        frs.spread = null; // Vertical spread 
        frs.font = this.fontModel.getFont();
        if (height < preferredHeight) {
            // Same formula as preferredHeight, so the fraction is height / preferredHeight, capped
            // at 1.
            final double reducedPreferredHeight = DEFAULT_LAYER_HEIGHT * layerCount + DEFAULT_SPACING * (layerCount - 1);
            final double fraction = Math.min(1, height / (reducedPreferredHeight));
            // Scale down the box half height, the arrow extension and the connector extension to fit, and hide names.
            frs.halfWidth = (float) (fraction * DEFAULT_HALF_BOX_HEIGHT);
            frs.arrowDist = (float) (fraction * DEFAULT_ARROW_EXT);
            frs.topDist = (float) (fraction * DEFAULT_CONNECTOR_EXT);
            frs.nameMode = FeatureNameMode.NONE;
        } else {
            // Use the default box half height, arrow extension and connector extension.
            frs.halfWidth = (float) DEFAULT_HALF_BOX_HEIGHT;
            frs.arrowDist = (float) DEFAULT_ARROW_EXT;
            frs.topDist = (float) DEFAULT_CONNECTOR_EXT;
        }
        // Gradients and sub-pixel rendering are turned off when the active context is producing
        // PDF output.
        frs.gradient = !activeContext.isPdf();
        frs.allowSubPixelRendering = !activeContext.isPdf();
    }

    /** {@inheritDoc} */
    protected AbstractTrackSessionRendererPresentationModel.PreRenderer<Iterator<Variant>> getPreRenderer()
    {
        // The model itself implements PreRenderer, so the framework calls prepareForRendering on
        // this instance before rendering.
        return this;
    }

    /** {@inheritDoc} */
    public Object prepareForRendering(ResultPart<Iterator<Variant>> resultPart, Activity activity)
        throws InterruptedException
    {
        // The result part's bounds are reference coordinates; updateInsertions narrows them to the
        // part not yet scanned for insertions.
        final int refStart = resultPart.getStart();
        final int refEnd = resultPart.getEnd();
        if (updateInsertions(resultPart.getResult(), refStart, refEnd, activity)) {
            // New insertions shift the layout, so the framework is told to revalidate; null means
            // nothing changed.
            return DrawingResult.REVALIDATED;
        }
        return null;
    }

    /** {@inheritDoc} */
    @Override
    protected DrawingResult renderMetadata(
        VariantTrackSessionRenderer renderer,
        boolean drawOutline,
        DrawingLayer drawingLayer)
    {
        // This track draws no metadata; the result is always NORMAL.
        return DrawingResult.NORMAL;
    }

    /** {@inheritDoc} */
    @Override
    protected DrawingResult renderData(
        VariantTrackSessionRenderer renderer,
        boolean drawOutline,
        DrawingLayer drawingLayer,
        int insStart,
        int insEnd,
        Iterator<Variant> variants,
        Object transformed,
        int dataStart,
        boolean done)
    {
        // Recomputed on every call because the height model or maxRank may have changed since the
        // last pass.
        setFeatureRenderSettings();
        // The last argument tells the renderer whether this pass draws only the hover layer.
        renderer.initFeatureRendering(frs, this.insPoser, drawOutline, drawingLayer == DrawingLayer.MOUSE_HOVER);
        if (drawingLayer != DrawingLayer.MOUSE_HOVER) {
            // --------------------------------------------------
            // Draw data
            List<VariantInfo> vinfos = new ArrayList<VariantInfo>();
            // insStart and insEnd are positions that include inserted columns; they are mapped
            // back to reference positions to test variant overlap.
            int refStart = insPoser.getReferencePosition(insStart);
            int refEnd = insPoser.getReferencePosition(insEnd);
            while (variants.hasNext()) {
                final Variant v = variants.next();
                final int vstart = v.getSequenceAlteration().getStart();
                final int vend = v.getSequenceAlteration().getEnd();
                // Overlap test with one position of slack past the end: with refEnd 100, a variant
                // starting at 101 is still drawn.
                if (refStart <= vend && vstart <= refEnd + 1) {
                    // While data is still loading (done false) variants get the partial-data
                    // background color.
                    final Color backgroundColor = done ? colorModel.background(v) : colorModel.backgroundPartialData(v);
                    VariantFilterModeModel.FilterMode filterMode = filterModel.filterMode(v);
                    // Hidden variants are dropped before the size check, so they never count
                    // toward MAX_FEATURE_COUNT.
                    if (filterMode == VariantFilterModeModel.FilterMode.Hidden) {
                        continue;
                    }
                    VariantInfo vi = variantInfoFactory.create(v, backgroundColor, filterMode);
                    vinfos.add(vi);
                    // Fails as soon as the 5001st VariantInfo is added; the remaining variants are
                    // not read.
                    if (MAX_FEATURE_COUNT < vinfos.size()) {
                        return renderer.renderSessionFailure(getTooMuchDataMessage());
                    }
                }
            }
            // Linkage groups are built from the collected infos, then ranked and post-processed;
            // each group's rank picks its layer.
            List<LinkageGroupInfo> groups = LinkageGroupInfo.linkageGroupList(vinfos);
            VariantRankingTools.rankLinkageGroups(groups);
            VariantRankingTools.postProcess(groups);
            // The first group whose rank is above maxRank raises maxRank and forces another pass,
            // so the next call lays out more layers. Further increases are found in later passes,
            // since the loop returns at the first one.
            for (LinkageGroupInfo group : groups) {
                if (maxRank < group.getRank()) {
                    maxRank = group.getRank();
                    // This value lasts only until the next setFeatureRenderSettings call, which
                    // recomputes fixedSpread.
                    frs.fixedSpread = heightModel.getHeight() / (1 + maxRank);
                    return DrawingResult.REVALIDATED;
                }
            }
            return renderer.drawLinkageGroups(groups);
            // --------------------------------------------------
        } else {
            // --------------------------------------------------
            // Draw highlight
            if (activeContext.isHighlightSource(this)) {
                // The hover layer draws a highlight only when this model set it, so highlights
                // from other tracks are ignored.
                Object hilitedObject = activeContext.getHighlightedObject();
                // Highlighted objects of other types draw nothing here.
                if (hilitedObject instanceof VariantInfo) {
                    VariantInfo highlighted = (VariantInfo) hilitedObject;
                    renderer.highlightLinkageGroup(highlighted);
                }
            }
            return DrawingResult.NORMAL;
            // --------------------------------------------------
        }
    }

    /**
     * <p>
     * handleMouseOverVariant.
     * </p>
     * 
     * @param e
     *            a {@link java.awt.event.MouseEvent} object.
     * @param v
     *            a {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.tracks.variants.VariantInfo} object.
     */
    public void handleMouseOverVariant(MouseEvent e, VariantInfo v)
    {
        // Tooltip is placed 15 pixels right of and below the cursor.
        final int TOOLTIP_DELTA = 15;
        int tooltipX = e.getX() + TOOLTIP_DELTA;
        int tooltipY = e.getY() + TOOLTIP_DELTA;
        // Holding Shift shows the tooltip without delay.
        boolean immediately = (e.getModifiersEx() & InputEvent.SHIFT_DOWN_MASK) != 0;

        handleMouseOverVariant(v, tooltipX, tooltipY, immediately);
    }

    /**
     * <p>
     * handleMouseOverVariant.
     * </p>
     * 
     * @param v
     *            a {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.tracks.variants.VariantInfo} object.
     * @param tooltipX
     *            a int.
     * @param tooltipY
     *            a int.
     * @param immediately
     *            a boolean.
     */
    public void handleMouseOverVariant(VariantInfo v, int tooltipX, int tooltipY, boolean immediately)
    {
        // The highlight set here is what isVariantActive later checks, so hovering must come
        // before a click or popup can act on the variant.
        activeContext.setStatusInformation(this, statusInformation(v));
        activeContext.setToolTip(this, tooltipX, tooltipY, tooltipText(v), immediately);
        activeContext.highlightObject(this, v);

    }

    private String tooltipText(VariantInfo vi)
    {
        // For an insertion the tooltip gets both the variant's inserted length and the track's
        // total insertion length at that spot; other variant types pass 0 for both.
        if (vi.getVariant().getSequenceAlteration().getType() == SequenceAlterationType.INSERTION) {
            Insertion insertion = (Insertion) vi.getVariant().getSequenceAlteration();
            int variantInsertionLength = insertion.getInsertedSymbols().length;
            // Reads the insertion length stored one insertion-aware position before the one that
            // maps to the insertion's reference start.
            int trackInsertionLength = insPoser.getInsertionLength(insPoser.getInsertionPosition(insertion.getStart()) -1);
            return VariantRendererTools.getTooltipText(vi, trackInsertionLength, variantInsertionLength);
        } else {
            return VariantRendererTools.getTooltipText(vi, 0, 0);
        }
    }

    /**
     * Status text is built entirely by VariantRendererTools.
     */
    private String statusInformation(VariantInfo vi)
    {
        return VariantRendererTools.getStatusInformation(vi);
    }

    /**
     * <p>
     * handleMouseClickedOnVariant.
     * </p>
     * 
     * @param e
     *            a {@link java.awt.event.MouseEvent} object.
     * @param vi
     *            a {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.tracks.variants.VariantInfo} object.
     */
    public void handleMouseClickedOnVariant(MouseEvent e, VariantInfo vi)
    {
        // Only a click count of exactly 2 counts as a double click; triple clicks do not.
        boolean doubleClick = e.getClickCount() == 2;
        handleMouseClickedOnVariant(vi, doubleClick);
    }

    /**
     * <p>
     * handleMouseClickedOnVariant.
     * </p>
     * 
     * @param vi
     *            a {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.tracks.variants.VariantInfo} object.
     * @param doubleClick
     *            a boolean.
     */
    public void handleMouseClickedOnVariant(VariantInfo vi, boolean doubleClick)
    {
        // Clicks on a variant that is not this model's current highlight are ignored.
        if (!isVariantActive(vi)) {
            return;
        }

        // In zoom mouse modes a double click does nothing here. Otherwise the track selection is
        // moved to the variant's chromosome and region and a highlight event is fired.
        if (!activeContext.getMouseMode().isAnyZoomMode() && doubleClick) {
            Track<?> track = session.getTracklet().getTrack();
            // Follow-selection is suspended for the selection changes below and resumed only after
            // the highlight event has been fired.
            activeContext.suspendFollowSelection();

            track.getSelection().setChromosome(session.getTracklet().getChromosome());
            track.getSelection().setRegion(vi.getRegion());
            track.getSelection().fireHighlightEvent();

            activeContext.resumeFollowSelection();
        }
    }

    /**
     * <p>
     * handlePopupInvokedOnVariant.
     * </p>
     * 
     * @param e
     *            a {@link java.awt.event.MouseEvent} object.
     * @param vi
     *            a {@link com.zalvevio.api.clc.plugins.editors.graphics.gis.tracks.variants.VariantInfo} object.
     */
    public void handlePopupInvokedOnVariant(MouseEvent e, VariantInfo vi)
    {
        // Same rule as clicks: the popup opens only for the variant this model currently
        // highlights.
        if (!isVariantActive(vi)) {
            return;
        }
        activeContext.showPopupFor(vi, e);
    }

    private boolean isVariantActive(VariantInfo vi)
    {
        // Active only if this model is the highlight source and the highlighted object holds the same variant.
        final Object highlighted = activeContext.getHighlightedObject();
        // Both conditions are needed, since another source may have highlighted an object holding
        // the same variant.
        return activeContext.isHighlightSource(this) && vi.hasSameVariant(highlighted);
    }

    /**
     * <p>
     * handleMouseLeavingVariant.
     * </p>
     */
    public void handleMouseLeavingVariant()
    {
        // Undoes exactly what handleMouseOverVariant set; the null highlight also makes later
        // clicks and popups inert until the next hover.
        activeContext.clearStatusInformation(this);
        activeContext.removeToolTip(this);
        activeContext.highlightObject(this, null);
    }

    /** {@inheritDoc} */
    @Override
    @SuppressWarnings("unused")
    protected DrawingResult renderMissingData(
        VariantTrackSessionRenderer renderer,
        boolean drawOutline,
        DrawingLayer drawingLayer,
        int start,
        int end)
    {
        // Missing data is not marked for this track; the result is always NORMAL.
        return DrawingResult.NORMAL;
    }

    /**
     * <p>
     * updateInsertions.
     * </p>
     * 
     * @param data
     *            a {@link java.util.Iterator} object.
     * @param refStart
     *            a int.
     * @param refEnd
     *            a int.
     * @param activity
     *            a {@link com.zalvevio.api.base.process.Activity} object.
     * @return a boolean.
     * @throws java.lang.InterruptedException
     *             if interrupted.
     */
    protected boolean updateInsertions(Iterator<Variant> data, final int refStart, final int refEnd, final Activity activity)
        throws InterruptedException
    {
        // Throws InterruptedException if the activity was asked to stop.
        activity.checkStop();
        // Insertions are gathered only at granularity ONE and only when the insertion position
        // provider tracks insertions from this track.
        if (granularity == Granularity.ONE && insPoser.includesInsertionsFrom(session.getTracklet().getTrack())) {
            final DoubleInt minimalUnUpdatedRange = insPoser.getMinimalUnUpdatedInterval(
                session.getTracklet().getTrack(),
                refStart,
                refEnd);
            // A null interval means the whole range was already scanned, so nothing is added.
            if (minimalUnUpdatedRange != null) {
                return updateAddInsertions(data, minimalUnUpdatedRange.n1, minimalUnUpdatedRange.n2, activity);
            }
        }
        activity.setProgress(1.0);
        return false;
    }

    private boolean updateAddInsertions(Iterator<Variant> variants, final int refStart, final int refEnd,
        final Activity activity) throws InterruptedException
    {
        List<InsertionPositionProvider.InsertionInfo> insertions = new ArrayList<InsertionPositionProvider.InsertionInfo>();
        int chromosomeLength = session.getTracklet().getLength();
        // Counts every variant read, insertions or not; it drives both the progress updates and
        // the MAX_FEATURE_COUNT cutoff.
        int i = 0;
        for (Variant v : IteratorTools.foreach(variants)) {
            // Progress and stop checks happen at variants 0, 1000, 2000 and so on. Progress is
            // scaled to 80% of the chromosome: a variant starting at 50,000 on a 100,000 long
            // chromosome gives 0.4.
            if (i++ % 1000 == 0) {
                activity.setProgress(0.8 * v.getSequenceAlteration().getStart() / chromosomeLength);
                activity.checkStop();
            }
            final int insRef;
            if (v.getSequenceAlteration().getType() == SequenceAlterationType.INSERTION) {
                insRef = v.getSequenceAlteration().getStart();
                // Insertions outside the un-updated interval are skipped; they are either already
                // registered or outside the requested part.
                if (insRef < refStart || insRef > refEnd) {
                    continue;
                }
                final int insLength = v.getSequenceAlteration().getAlternativeSymbols().length;
                // Insertions with no alternative symbols take no columns and are not recorded.
                if (insLength > 0) {
                    insertions.add(new InsertionPositionProvider.InsertionInfo(insRef, insLength));
                }
            }
            // After more than 5000 variants the scan stops without calling addInsertions, so the
            // interval stays un-updated and is offered again on the next pass.
            if (i > MAX_FEATURE_COUNT) {
                activity.setProgress(1.0);
                return false;
            }
        }
        // Called even when the list is empty, so the provider still receives the scanned interval.
        this.insPoser.addInsertions(session.getTracklet().getTrack(), refStart, refEnd, insertions);
        // True only if at least one insertion was added; that turns into a revalidation request in
        // prepareForRendering.
        if (insertions.size() > 0) {
            return true;
        }
        activity.setProgress(1.0);
        return false;
    }

}
