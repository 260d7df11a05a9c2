/*
 * Turns a count track session into bar plot drawing calls on a BarPlotTrackSessionRenderer. Counts
 * are grouped into buckets of granularity.level reference positions, and positions move between
 * insertion and reference coordinates through insPoser. layout settles the largest count once,
 * either from the session, from a background activity or as a provisional 1, and passes the height
 * model's height to the renderer. renderData then scales each positive count against that maximum.
 * The mouse hover layer redraws only the highlighted bucket, and a double click on it outside zoom
 * modes selects its region on the track.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.barplot;

import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractPositionalTrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.barplot.BarPlotColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.CountTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;

public final class BarPlotTrackSessionRendererPresentationModel extends AbstractPositionalTrackSessionRendererPresentationModel<int[], Integer, CountTrackSession, BarPlotTrackSessionRenderer>
        implements TrackSessionRendererPresentationModel<BarPlotTrackSessionRenderer> {

    /**
     * Part of one bucket's width trimmed from each side of a bar: with granularity level 100 the
     * margin is 10 positions, which the renderer adds to the bar start and subtracts from the bar
     * end.
     */
    static final double MARGIN_FRACTION = 0.10;
    static final String CALCULATING_MAX_BAR_HEIGHT = "Calculating max bar height";

    private final NumberFormat nf = NumberFormat.getIntegerInstance();
    private final BarPlotColorModel colorModel;
    private final HeightModel heightModel;
    private final Granularity granularity;
    private final int length;
    private final double barMargin;

    /**
     * A negative value means no maximum has been settled yet, so layout tries to settle it again;
     * every bar height is divided by this value.
     */
    private int maxCount = -1;
    /**
     * False while maxCount is only provisional; in that state renderData may still raise it from
     * the counts it is given.
     */
    private boolean maxCountIsKnown = false;

    public BarPlotTrackSessionRendererPresentationModel(ActiveRenderingContext activeContext,
            BackgroundRenderingContext backgroundContext, CountTrackSession session,
            TrackSessionViewModelProvider viewModelProvider) {
        super(activeContext, backgroundContext, session, viewModelProvider);
        this.colorModel = viewModelProvider.getTrackSessionViewModel(BarPlotColorModel.class, (TrackSession) session);
        this.heightModel = viewModelProvider.getTrackSessionViewModel(HeightModel.class, (TrackSession) session);
        this.granularity = session.getGranularity();
        this.length = session.getLength();
        this.barMargin = granularity.level * MARGIN_FRACTION;
    }

    @Override
    public void handleMouseClicked(MouseEvent e, int seqPos) {
        if (!isInsideHighlightedBar(seqPos)) {
            return;
        }
        if (!activeContext.getMouseMode().isAnyZoomMode()) {
            if (e.getClickCount() == 2) {
                Track<?> track = ((CountTrackSession) session).getTracklet().getTrack();
                activeContext.suspendFollowSelection();
                track.getSelection().setChromosome(((CountTrackSession) session).getTracklet().getChromosome());
                track.getSelection().setRegion(getHighlightedRegion());
                track.getSelection().fireHighlightEvent();
                activeContext.resumeFollowSelection();
            }
        }
    }

    /**
     * Maps the highlighted insertion position to a reference position and floors it to the bucket
     * grid. The highlighted start must not be null here, because unboxing a null Integer throws.
     */
    private int getStartOfBarReferencePosition() {
        int insPos = getHighlightedBucketStart();
        return granularity.floor(insPoser.getReferencePosition(insPos));
    }

    /**
     * Adds one bucket width to the start, cut at the session length for the last bucket: with
     * level 100, length 1050 and start 1000, the end is 1050 rather than 1100.
     */
    private int getEndOfBarReferencePosition() {
        int refPos = getStartOfBarReferencePosition();
        int width = Math.min(granularity.level, length - refPos);
        return refPos + width;
    }

    private Region getHighlightedRegion() {
        return new Region(getStartOfBarReferencePosition(), getEndOfBarReferencePosition());
    }

    /**
     * The click's reference position must lie between the bar's start and end, both inclusive, and
     * the bar's count must be above zero. A bar outside the current data's result array counts as
     * zero. For example, data starting at 500 with level 100 puts the bar starting at 800 at index
     * 3.
     */
    private boolean isInsideHighlightedBar(int clickedPos) {
        if (getHighlightedBucketStart() == null) {
            return false;
        }
        int refClickedPos = insPoser.getReferencePosition(clickedPos);
        int refPos = getStartOfBarReferencePosition();
        ResultPart<int[]> currentData = getCurrentData();
        int count = 0;
        if (currentData != null) {
            int barIndex = (refPos - currentData.getStart()) / granularity.level;
            if (0 <= barIndex && barIndex < currentData.getResult().length) {
                count = currentData.getResult()[barIndex];
            }
        }
        return refPos <= refClickedPos && refClickedPos <= getEndOfBarReferencePosition() && 0 < count;
    }

    /**
     * The maximum is settled only while maxCount is negative. A maximum the session already knows
     * is final. In a synchronous context it is computed under a named background activity.
     * Otherwise 1 serves as a provisional maximum that renderData raises.
     */
    @Override
    protected void layout(BarPlotTrackSessionRenderer renderer, BackgroundRenderingContext context) {
        if (maxCount < 0) {
            Integer maxCount = ((CountTrackSession) session).getMaxCountIfKnown();
            if (maxCount != null) {
                this.maxCount = maxCount;
                maxCountIsKnown = true;
            } else if (context.isSynchronous()) {
                Activity findingMax = context.startBackgroundActivity(CALCULATING_MAX_BAR_HEIGHT);
                try {
                    this.maxCount = ((CountTrackSession) session).getMaxCount(findingMax);
                    maxCountIsKnown = true;
                    context.backgroundActivityEnded(findingMax);
                } catch (TrackDataAccessException e) {
                    context.handleException(findingMax, e);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag so that callers further up can still see the
                    // interruption.
                    Thread.currentThread().interrupt();
                }
            } else {
                this.maxCount = 1;
                maxCountIsKnown = false;
            }
        }
        // Runs on every layout, whatever happened to the count; the node turns this height into
        // the lowest Y of its drawing area.
        renderer.setMaxBarHeight(heightModel.getHeight());
    }

    @Override
    protected DrawingResult renderMetadata(BarPlotTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer) {
        // Background and scale are drawn only on the bottom-most layer. The scale runs from 0 to
        // maxCount formatted as an integer, which may still be the provisional value.
        if (DrawingLayer.isBottomMost(drawingLayer)) {
            renderer.drawBackground(null, colorModel.getBackgroundColor());
            renderer.drawScale("0", nf.format(maxCount));
        }
        return DrawingResult.NORMAL;
    }

    @Override
    protected DrawingResult renderData(BarPlotTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer,
            int insStart, int insEnd, int[] counts, Object transformed, int dataStart, boolean done) {
        int refStart = insPoser.getReferencePosition(insStart);
        int refEnd = insPoser.getReferencePosition(insEnd);
        double height = heightModel.getHeight();
        Color fg = done ? colorModel.getLineColor() : colorModel.getPartialDataLineColor();
        Color bg = done ? colorModel.getFillColor() : colorModel.getPartialDataFillColor();
        if (drawingLayer != DrawingLayer.MOUSE_HOVER) {

            int refFloor = granularity.floor(refStart);
            int refCeil = granularity.ceil(refEnd);
            int gl = granularity.level;

            // While the maximum is provisional, the visible buckets are scanned first. If any
            // count exceeds maxCount, maxCount is raised and REVALIDATED is returned before
            // anything is drawn. As a result, no bar in this range is drawn taller than the full
            // height against a stale maximum.
            if (!maxCountIsKnown) {
                int newMaxCount = Integer.MIN_VALUE;
                if (maxCount > newMaxCount) {
                    newMaxCount = maxCount;
                }
                // The counts index is the bucket's distance from dataStart in levels: with
                // dataStart 1000 and level 50, the bucket at 1150 reads counts[3].
                for (int refPos = refFloor; refPos < refCeil; refPos += gl) {
                    int count = counts[(refPos - dataStart) / gl];
                    if (newMaxCount < count) {
                        newMaxCount = count;
                    }
                }
                if (maxCount < newMaxCount) {
                    maxCount = newMaxCount;
                    return DrawingResult.REVALIDATED;
                }
            }

            // Only buckets with a positive count get a bar. Height is count times height over
            // maxCount, so count 30 of a maximum of 120 at height 80 gives 20. The last bucket's
            // width is cut at the session length.
            for (int refPos = refFloor; refPos < refCeil; refPos += gl) {
                int width = Math.min(gl, length - refPos);
                int count = counts[(refPos - dataStart) / gl];
                if (0 < count) {
                    int barInsStart = insPoser.getInsertionPosition(refPos);
                    int barInsEnd = insPoser.getInsertionPosition(refPos + width);
                    renderer.drawBar(barInsStart, barInsEnd, barMargin, count * height / maxCount, fg, bg, false);
                }
            }
        } else {
            // The highlighted bucket is drawn, with highlight on, only when its insertion position
            // falls in the half-open range from insStart to insEnd.
            Integer highlight = getHighlightedBucketStart();
            if (highlight != null) {
                int insPos = highlight;
                if (insStart <= insPos && insPos < insEnd) {
                    int refPos = granularity.floor(insPoser.getReferencePosition(insPos));
                    int width = Math.min(granularity.level, length - refPos);
                    int count = counts[(refPos - dataStart) / granularity.level];
                    if (0 < count) {
                        int barInsStart = insPoser.getInsertionPosition(refPos);
                        int barInsEnd = insPoser.getInsertionPosition(refPos + width);
                        renderer.drawBar(barInsStart, barInsEnd, barMargin, count * height / maxCount, fg, bg, true);
                    }
                }
            }
        }
        return DrawingResult.NORMAL;
    }

    @Override
    protected DrawingResult renderMissingData(BarPlotTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer,
            int insStart, int insEnd) {
        Color fg = colorModel.getMissingDataLineColor();
        Color bg = colorModel.getMissingDataFillColor();
        double height = heightModel.getHeight();
        int refStart = insPoser.getReferencePosition(insStart);
        int refEnd = insPoser.getReferencePosition(insEnd);
        for (int refPos = granularity.floor(refStart); refPos < granularity.ceil(refEnd); refPos += granularity.level) {
            int barInsStart = insPoser.getInsertionPosition(refPos);
            int barInsEnd = insPoser.getInsertionPosition(Math.min(length, refPos + granularity.level));
            renderer.drawBar(barInsStart, barInsEnd, barMargin, height / 2.0, fg, bg, false);
        }
        return DrawingResult.NORMAL;
    }

}
