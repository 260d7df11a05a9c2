/*
 * Draws a positional graph track from a BaseGraphTrackSession's per-position double values,
 * keeping a shared y range in a GraphBounds. layout settles that range first: fixed limits from
 * the y-bounds model, else the session's known min and max, else a synchronous background
 * computation, else an empty-range marker. renderData widens the range from each fetched chunk and
 * returns REVALIDATED when it grows, so drawing repeats against the new scale; hover passes draw
 * only the highlighted bucket. renderMetadata draws scale labels and background from the same
 * range, and mouse wheel and drag events go to GraphBounds.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graph;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractPositionalTrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.LineGraphRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.BaseGraphColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.GraphYBoundsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.BaseGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;

/**
 * A GraphTrackSessionRendererPresentationModel that is based directly of BaseGraphTrackSession, i.e. not Stats.
 */
public final class BaseGraphTrackSessionRendererPresentationModel
        extends AbstractPositionalTrackSessionRendererPresentationModel<double[], Double, BaseGraphTrackSession, GraphTrackSessionRenderer>
        implements GraphTrackSessionRendererPresentationModel {

    /**
     * Label of the background activity that layout starts when min and max must be computed.
     */
    static final String CALCULATING_MIN_AND_MAX = "Calculating min and max";

    /**
     * Largest span, end minus start, that proceedWithFetch accepts.
     */
    private static final int MAX_DATA = 10000;

    private final BaseGraphColorModel colorModel;
    private final HeightModel heightModel;
    /**
     * Shared y range: minY set to NaN makes the next automatic layout recompute it, and minY at
     * positive infinity with maxY at negative infinity marks a range that holds no values yet.
     */
    private final GraphBounds bounds;
    private final GraphYBoundsModel yBoundsModel;
    /**
     * Records whether the previous layout used fixed limits, so that switching back to automatic
     * mode can discard them.
     */
    private boolean wasFixedYBound = false;

    public BaseGraphTrackSessionRendererPresentationModel(ActiveRenderingContext activeContext,
                                                          BackgroundRenderingContext backgroundContext,
                                                          BaseGraphTrackSession session,
                                                          TrackSessionViewModelProvider viewModelProvider) {

        super(activeContext, backgroundContext, session, viewModelProvider);

        colorModel = viewModelProvider.getTrackSessionViewModel(BaseGraphColorModel.class, (TrackSession) session);
        heightModel = viewModelProvider.getTrackSessionViewModel(HeightModel.class, (TrackSession) session);

        bounds = new GraphBounds(heightModel);

        yBoundsModel = viewModelProvider.getTrackSessionViewModel(GraphYBoundsModel.class, (TrackSession) session);
    }

    /**
     * Setting both ends to NaN makes the next layout in automatic mode fetch or compute the range
     * again.
     */
    public void resetBounds() {
        bounds.minY = Double.NaN;
        bounds.maxY = Double.NaN;
    }

    @Override
    protected void layout(GraphTrackSessionRenderer renderer, BackgroundRenderingContext context) {

        // This runs before the fixed check so that leaving fixed mode clears the fixed limits;
        // without it they would stay, because the automatic branch only recomputes when minY is
        // NaN.
        if (!yBoundsModel.isFixedYBound() && wasFixedYBound) {
            bounds.minY = Double.NaN;
            bounds.maxY = Double.NaN;
            wasFixedYBound = false;
        }
        if (yBoundsModel.isFixedYBound()) {
            bounds.minY = yBoundsModel.getMinYBound();
            bounds.maxY = yBoundsModel.getMaxYBound();
            wasFixedYBound = true;
        } else if (Double.isNaN(bounds.minY)) {

            // The session may already know its extremes; null means they still have to be
            // computed.
            DoubleDouble minMaxIfKnown = session.getMinMaxIfKnown();
            if (minMaxIfKnown != null) {

                bounds.minY = minMaxIfKnown.d1;

                // convert extreme values to special case
                if (bounds.minY == Double.NEGATIVE_INFINITY) {
                    bounds.minY = Double.POSITIVE_INFINITY;
                }

                bounds.maxY = minMaxIfKnown.d2;

                if (bounds.maxY == Double.POSITIVE_INFINITY) {
                    bounds.maxY = Double.NEGATIVE_INFINITY;
                }

            } else if (context.isSynchronous()) {

                Activity findingMinMax = context.startBackgroundActivity(CALCULATING_MIN_AND_MAX);

                try {

                    DoubleDouble minMax = session.getMinMax(findingMinMax);

                    bounds.minY = minMax.d1;
                    bounds.maxY = minMax.d2;

                    // The activity is ended only after both bounds are stored.
                    context.backgroundActivityEnded(findingMinMax);

                } catch (TrackDataAccessException e) {

                    context.handleException(findingMinMax, e);

                } catch (InterruptedException e) {

                    // Restores the interrupt flag; the bounds stay NaN, as they also do after a
                    // TrackDataAccessException, so a later layout tries again.
                    Thread.currentThread().interrupt();

                }
            } else {

                // use a special case to denote this in case no additional refresh is pending
                bounds.minY = Double.POSITIVE_INFINITY;
                bounds.maxY = Double.NEGATIVE_INFINITY;
            }
        }

        // The height is applied on every layout, whichever branch ran.
        renderer.setHeight(heightModel.getHeight());
    }

    @Override
    protected DrawingResult renderMetadata(GraphTrackSessionRenderer renderer,
                                           boolean drawOutline,
                                           DrawingLayer drawingLayer) {

        // Scale and background are drawn only on the bottom-most layer.
        if (DrawingLayer.isBottomMost(drawingLayer)) {

            String formatString = session.getValueFormatString();

            // When GraphBounds reports Integer.MAX_VALUE as the display minimum and
            // Integer.MIN_VALUE as the display maximum, both labels show zero in the session's
            // format instead of those extremes.
            if (bounds.getDisplayMinY() == Integer.MAX_VALUE &&
                    bounds.getDisplayMaxY() == Integer.MIN_VALUE) {

                renderer.drawScale(String.format(formatString, 0d), String.format(formatString, 0d));

            } else {

                renderer.drawScale(String.format(formatString, bounds.getDisplayMinY()),
                        String.format(formatString, bounds.getDisplayMaxY()));
            }

            renderer.drawBackground(null, colorModel.getBackgroundColor());
        }

        return DrawingResult.NORMAL;
    }

    /**
     * Allows a fetch only for a span of at most MAX_DATA positions: start 0 with end 10000 passes,
     * end 10001 does not.
     */
    protected boolean proceedWithFetch(int start, int end) {
        return end - start <= MAX_DATA;
    }

    @Override
    protected DrawingResult renderData(GraphTrackSessionRenderer renderer,
                                       boolean drawOutline,
                                       DrawingLayer drawingLayer,
                                       int insStart,
                                       int insEnd,
                                       double[] data,
                                       Object transformed,
                                       int dataStart,
                                       boolean done) {

        // Insertion coordinates are mapped to reference positions, which index data relative to
        // dataStart.
        int refStart = insPoser.getReferencePosition(insStart);
        int refEnd = insPoser.getReferencePosition(insEnd);

        // Nothing is drawn unless both the first and the last reference positions fall inside
        // data; with dataStart 100 and three values, refStart 100 and refEnd 103 pass, but refEnd
        // 104 does not.
        if (!isValidData(data, dataStart, refStart) || !isValidData(data, dataStart, refEnd - 1)) {
            return DrawingResult.NORMAL;
        }

        if (drawingLayer != DrawingLayer.MOUSE_HOVER) {

            if (yBoundsModel.isFixedYBound()) {
                bounds.minY = yBoundsModel.getMinYBound();
                bounds.maxY = yBoundsModel.getMaxYBound();
            } else {

                // In automatic mode this chunk is scanned for finite values, skipping infinities,
                // to widen the range.
                double newMinY = bounds.minY;
                double newMaxY = bounds.maxY;

                for (int refPos = refStart; refPos < refEnd; refPos++) {

                    int index = refPos - dataStart;
                    double y = index < data.length ? data[index] : 0;

                    if (!Double.isInfinite(y)) {
                        if (y > newMaxY) {
                            newMaxY = y;
                        }

                        if (y < newMinY) {
                            newMinY = y;
                        }
                    }
                }
                // If the range grew, the stored bounds change and REVALIDATED is returned without
                // drawing, so the pass repeats with the new scale; bounds 0..10 and a chunk value
                // of 12 give 0..12. If nothing grew but minY still exceeds maxY, as with the
                // empty-range marker and an all-infinite chunk, the range becomes negative to
                // positive infinity.
                if (newMinY < bounds.minY || bounds.maxY < newMaxY) {
                    bounds.minY = newMinY;
                    bounds.maxY = newMaxY;
                    return DrawingResult.REVALIDATED;
                } else if (bounds.minY > bounds.maxY) {
                    bounds.minY = Double.NEGATIVE_INFINITY;
                    bounds.maxY = Double.POSITIVE_INFINITY;
                    return DrawingResult.REVALIDATED;
                }
            }

            // The same polyline is drawn twice, first with negativeGraph true and then false, each
            // with its own initialize and finalize.
            for (boolean negativeGraph : new boolean[]{true, false}) {
                renderer.graphInitialize(LineGraphRenderer.GraphTypeEnum.CONTINUOUS,
                        bounds.getDisplayMinY(),
                        bounds.getDisplayMaxY(),
                        negativeGraph);


                // The path starts at insStart with the first value, steps through the insertion
                // position of each reference position, and ends at insEnd with the last value.
                renderer.graphDrawToPos(insStart, RenderPosition.DIRECTION_FORWARD,
                        bounds.getDrawY(getY(data, dataStart, refStart)));

                for (int refPos = refStart; refPos < refEnd; refPos++) {

                    int insPos = insPoser.getInsertionPosition(refPos);
                    renderer.graphDrawToResidue(insPos, bounds.getDrawY(getY(data, dataStart, refPos)));
                }

                renderer.graphDrawToPos(insEnd, RenderPosition.DIRECTION_FORWARD,
                        bounds.getDrawY(getY(data, dataStart, refEnd - 1)));

                // Chunks that are not yet done use the partial line and fill colours.
                renderer.graphFinalize(colorModel.getLineColor(!done), colorModel.getFillColor(!done), false, false);
            }
        } else {
            // On the hover layer only the bucket under the mouse is drawn, and only if it falls
            // inside this chunk's data.
            Integer highlight = getHighlightedBucketStart();

            if(highlight != null) {
                int insPos = highlight;
                int refPos = insPoser.getReferencePosition(insPos);

                if (dataStart <= refPos && refPos < dataStart + data.length) {

                    int insPosStart = insPoser.getInsertionPosition(refPos);
                    int insPosEnd = insPoser.getInsertionPosition(refPos + 1);

                    for (boolean negativeGraph : new boolean[]{true, false}) {
                        // Neighbour positions are clamped to the data, so at the edges the
                        // bucket's own value is reused. For data [2, 5, 3] at dataStart 10 and
                        // refPos 10, the heights come from 2, 2 and 5; the segment runs from the
                        // midpoint of the first two drawn heights to the bucket's own height and
                        // ends at the midpoint of the last two.
                        double highlightY1 = bounds.getDrawY(getYNoInf(data, dataStart, Math.max(refPos - 1, dataStart)));
                        double highlightY2 = bounds.getDrawY(getYNoInf(data, dataStart, refPos));
                        double highlightY3 = bounds.getDrawY(getYNoInf(data, dataStart, Math.min(refPos + 1, data.length + dataStart - 1)));


                        renderer.graphInitialize(LineGraphRenderer.GraphTypeEnum.CONTINUOUS,
                                bounds.getDisplayMinY(),
                                bounds.getDisplayMaxY(),
                                negativeGraph);
                        renderer.graphDrawToPos(insPosStart, RenderPosition.DIRECTION_FORWARD,
                                (highlightY1 + highlightY2)/2);
                        renderer.graphDrawToResidue(insPosStart, highlightY2);
                        renderer.graphDrawToPos(insPosEnd, RenderPosition.DIRECTION_BACKWARD,
                                (highlightY2 + highlightY3)/2);
                        renderer.graphFinalize(null, null, false, true);
                    }
                }
            }
        }

        return DrawingResult.NORMAL;
    }

    /**
     * Same as getY, except that an infinite value is replaced by the current maxY or minY.
     */
    private double getYNoInf(double[] data, int dataStart, int pos) {
        double y = getY(data, dataStart, pos);

        if (y == Double.POSITIVE_INFINITY) {
            return bounds.maxY;
        } else if (y == Double.NEGATIVE_INFINITY) {
            return bounds.minY;
        }
        return y;
    }

    /**
     * Returns the value at pos relative to dataStart, or 0 when pos lies past the end of data;
     * with dataStart 100 and three values, pos 103 gives 0.
     */
    private double getY(double[] data, int dataStart, int pos) {
        int index = pos - dataStart;
        double y = index < data.length ? data[index] : 0;
        return y;
    }

    /**
     * True only for a non-empty array whose index, pos minus dataStart, lies in 0..length-1.
     */
    private boolean isValidData(double[] data, int dataStart, int pos) {
        int index = pos - dataStart;
        return data.length > 0 && index >= 0 && index < data.length;
    }

    /**
     * Positions without data draw nothing.
     */
    @Override
    protected DrawingResult renderMissingData(GraphTrackSessionRenderer renderer,
                                              boolean drawOutline,
                                              DrawingLayer drawingLayer,
                                              int start,
                                              int end) {
        return DrawingResult.NORMAL;
    }

    /**
     * Scrolling and dragging adjust the range through GraphBounds; the sequence position is not
     * used.
     */
    @Override
    public void handleMouseWheelMoved(MouseWheelEvent e, int seqPos) {
        bounds.handleMouseWheelMoved(e);
    }

    @Override
    public void handleDrag(MouseEvent e, int seqPos, double dragX, double dragY) {
        bounds.handleDrag(e, dragX, dragY);
    }
}
