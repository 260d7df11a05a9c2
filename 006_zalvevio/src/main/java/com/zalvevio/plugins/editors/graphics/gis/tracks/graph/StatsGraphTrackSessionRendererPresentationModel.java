/*
 * Draws a statistics track as a set of stacked line graphs, one for each Stats value, and a
 * highlight around the hovered bucket on the mouse-hover layer. The constructor takes color,
 * height and y-bound view models from the provider. layout settles the vertical range before
 * drawing: it uses fixed bounds, known or computed session extremes, or an inverted empty range.
 * renderData widens that range from each block's MIN and MAX arrays, asking for a revalidation
 * whenever the range changes. It draws only once the range holds. The shared GraphBounds and the
 * wasFixedYBound flag carry state between these calls, and wheel and drag input go straight to the
 * bounds.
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
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.GraphYBoundsModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graph.StatsGraphColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.match.AggregationModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Granularity;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.Stats;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.StatsGraphTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.TrackDataAccessException;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Presentation model whose data blocks map each Stats value to one value per granularity bucket,
 * counted from the block's dataStart.
 */
public final class StatsGraphTrackSessionRendererPresentationModel extends AbstractPositionalTrackSessionRendererPresentationModel<Map<Stats, double[]>, Map<Stats, Double>, StatsGraphTrackSession, GraphTrackSessionRenderer> implements GraphTrackSessionRendererPresentationModel {
    /**
     * Constructor.
     *
     * @param activeContext     context
     * @param backgroundContext context
     * @param session The session
     * @param viewModelProvider view model provider
     */
    public StatsGraphTrackSessionRendererPresentationModel(ActiveRenderingContext activeContext, BackgroundRenderingContext backgroundContext, StatsGraphTrackSession session, TrackSessionViewModelProvider viewModelProvider) {
        super(activeContext, backgroundContext, session, viewModelProvider);
        // All three view models are looked up for this same session, so other views of the session
        // share their settings.
        colorModel = viewModelProvider.getTrackSessionViewModel(StatsGraphColorModel.class, (TrackSession) session);
        heightModel = viewModelProvider.getTrackSessionViewModel(HeightModel.class, (TrackSession) session);
        yBoundsModel = viewModelProvider.getTrackSessionViewModel(GraphYBoundsModel.class, (TrackSession) session);
                        
        // The track counts as aggregated whenever the granularity is coarser than ONE; if the
        // lookup throws IllegalArgumentException, no flag is set and construction still finishes.
        try {
            AggregationModel aggregationModel = viewModelProvider.getTrackSessionViewModel(AggregationModel.class, (TrackSession) session);
            aggregationModel.setAggregated(granularity != Granularity.ONE);
        } catch (IllegalArgumentException e) {           
        }
        // Built after heightModel is assigned because GraphBounds is created from it.
        bounds = new GraphBounds(heightModel);
    }
    
    /**
     * Label for the background activity started while computing extremes synchronously.
     */
    final static String CALCULATING_MIN_AND_MAX = "Calculating min and max";
    private final StatsGraphColorModel colorModel;
    private final HeightModel heightModel;
    private final GraphBounds bounds;
    private final GraphYBoundsModel yBoundsModel;
    /**
     * Records whether the last layout used fixed bounds, so that layout can notice the switch back
     * to automatic bounds.
     */
    private boolean wasFixedYBound = false;

    /**
     * NaN marks the range as unknown, and the next layout then derives it again, because layout
     * tests minY with isNaN.
     */
    public void resetBounds() {
        bounds.minY = Double.NaN;
        bounds.maxY = Double.NaN;
    }

    @Override
    protected void layout(GraphTrackSessionRenderer renderer, BackgroundRenderingContext context) {
        if (!yBoundsModel.isFixedYBound() && wasFixedYBound) {
            // When the bounds transition from fixed to not fixed we have to reinitialize
            // to recalculate the actual minimum and maximum
            bounds.minY = Double.NaN;
            bounds.maxY = Double.NaN;
            wasFixedYBound = false;
        }
        // Fixed bounds are copied on every layout, so edits in the bounds model take effect on the
        // next pass.
        if (yBoundsModel.isFixedYBound()) {
            bounds.minY = yBoundsModel.getMinYBound();
            bounds.maxY = yBoundsModel.getMaxYBound();
            wasFixedYBound = true;
        } else if (Double.isNaN(bounds.minY)) {
            // With automatic bounds, extremes are only sought while minY is still NaN; a cached
            // session answer is preferred.
            DoubleDouble minMaxIfKnown = session.getMinMaxIfKnown();
            if (minMaxIfKnown != null) {
                bounds.minY = minMaxIfKnown.d1;
                // An infinite known extreme is swapped for the inverted sentinel (min +inf, max
                // -inf), which any finite value in renderData widens; with min=-inf it becomes
                // +inf, so the first data value 3 sets minY to 3.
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
                    context.backgroundActivityEnded(findingMinMax);
                } catch (TrackDataAccessException e) {
                    // After a failure or interruption the bounds stay NaN, so the next layout
                    // tries again.
                    context.handleException(findingMinMax, e);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                // The asynchronous case starts from the inverted empty range and lets renderData
                // widen it block by block.
                bounds.minY = Double.POSITIVE_INFINITY;
                bounds.maxY = Double.NEGATIVE_INFINITY;
            }
        }
        // The height is applied on every path, whatever happened to the bounds.
        renderer.setHeight(heightModel.getHeight());
    }

    @Override
    protected DrawingResult renderMetadata(GraphTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer) {
        // The scale and background are painted only on the bottom-most layer, not again on overlay
        // layers.
        if (DrawingLayer.isBottomMost(drawingLayer)) {
            String formatString = session.getValueFormatString();
            // The inverted sentinel means no finite value has been seen, so both labels are
            // formatted as 0.0 with the session's format string.
            if (bounds.getDisplayMinY() == Double.POSITIVE_INFINITY && bounds.getDisplayMaxY() == Double.NEGATIVE_INFINITY) {
                // span covered by no information, so set the scale to be informative about that.
                renderer.drawScale(String.format(formatString, 0.0), String.format(formatString, 0.0));
            } else {                
                renderer.drawScale(String.format(formatString, bounds.getDisplayMinY()), String.format(formatString, bounds.getDisplayMaxY()));
            }
            renderer.drawBackground(null, colorModel.getBackgroundColor());
        }
        return DrawingResult.NORMAL;
    }

    @Override
    protected DrawingResult renderData(GraphTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer, int insStart, int insEnd, Map<Stats, double[]> data, Object transformed, int dataStart, boolean done) {
        // Data arrays are indexed by reference position, so the requested insertion range is
        // converted first; the end is exclusive, hence the check of refEnd - 1.
        int refStart = insPoser.getReferencePosition(insStart);
        int refEnd = insPoser.getReferencePosition(insEnd);
        if (!isValidRefPos(data, dataStart, refStart) || !isValidRefPos(data, dataStart, refEnd - 1)) {
            // the data does not cover the requested positions, so nothing is drawn
            return DrawingResult.NORMAL;
        }
        // The hover layer never alters the bounds; it only overlays the highlight.
        if (drawingLayer != DrawingLayer.MOUSE_HOVER) {
            if (yBoundsModel.isFixedYBound()) {
                bounds.minY = yBoundsModel.getMinYBound();
                bounds.maxY = yBoundsModel.getMaxYBound();
            } else {
                // MIN and MAX are walked in step by index from the current bounds; for example,
                // with the sentinel range and mins [2,1], maxs [5,7], this yields 1 and 7.
                double[] mins = data.get(Stats.MIN);
                double[] maxs = data.get(Stats.MAX);
                double newMinY = bounds.minY;
                double newMaxY = bounds.maxY;
                for (int i = 0; i < mins.length; i++) {
                    double localMin = mins[i];
                    double localMax = maxs[i];
                    if (Double.isInfinite(localMin) || Double.isInfinite(localMax)) {
                        continue; // infinite values do not contribute to the bounds
                    }
                    if (localMax > newMaxY) {
                        newMaxY = localMax;
                    }
                    if (localMin < newMinY) {
                        newMinY = localMin;
                    }
                }
                // Widened bounds return REVALIDATED without drawing, so the caller can redraw with
                // the new scale rather than paint this block on the old one.
                if ((newMinY < bounds.minY) || (bounds.maxY < newMaxY)) {
                    // data lies outside the current bounds, so widen them
                    if (bounds.maxY < newMaxY) {
                        bounds.maxY = newMaxY;
                    }
                    if (newMinY < bounds.minY) {
                        bounds.minY = newMinY;
                    }
                    return DrawingResult.REVALIDATED;
                } else if (bounds.minY > bounds.maxY) {
                    // no bounds known yet, so show a default range
                    bounds.minY = Double.NEGATIVE_INFINITY;
                    bounds.maxY = Double.POSITIVE_INFINITY;
                    return DrawingResult.REVALIDATED;
                }
            }

            // The drawn span is extended to whole buckets on both ends, in both coordinate
            // systems.
            int insFloor = granularity.floor(insStart);
            int insCeil = granularity.ceil(insEnd);
            int refFloor = granularity.floor(refStart);
            int refCeil = granularity.ceil(refEnd);
            int gl = granularity.level;
            // The session length in insertion coordinates caps the last point so the line never
            // runs past the sequence end.
            int expandedLength = insPoser.getInsertionPosition(session.getLength());

            // Each stat is drawn twice: the negative graph walks Stats in reverse order, the
            // positive one in declared order; values() returns a fresh array, so the reversal
            // doesn't touch the enum.
            for (boolean negativeGraph : new boolean[]{true, false}) {
                List<Stats> stats = Arrays.asList(Stats.values());
                if (negativeGraph) {
                    Collections.reverse(stats);
                }
                for (Stats s : stats) {
                    double[] ds = data.get(s);

                    renderer.graphInitialize(LineGraphRenderer.GraphTypeEnum.CONTINUOUS, bounds.getDisplayMinY(), bounds.getDisplayMaxY(), negativeGraph);
                    // The line starts at the left edge at the first bucket's value, then passes
                    // through each bucket's midpoint.
                    renderer.graphDrawToPos(insFloor, RenderPosition.DIRECTION_FORWARD, bounds.getDrawY(getY(ds, dataStart, refFloor)));
                    for (int refPos = refFloor; refPos < refCeil; refPos += gl) {
                        int insPos = insPoser.getInsertionPosition(refPos);
                        // A shortened final bucket uses its own midpoint; with gl=10,
                        // expandedLength=95 and insPos=90, the point lands at 90 + 5/2 = 92.
                        renderer.graphDrawToResidue(insPos + Math.min(gl, expandedLength - insPos) / 2/*mid*/, bounds.getDrawY(getY(ds, dataStart, refPos)));
                    }
                    // The line ends at the right edge, clamped to the sequence length, at the
                    // value of the last whole bucket.
                    renderer.graphDrawToPos(Math.min(insCeil, expandedLength), RenderPosition.DIRECTION_FORWARD, bounds.getDrawY(getY(ds, dataStart, refCeil - gl)));
                    // Colors are chosen per stat and per the negation of done.
                    renderer.graphFinalize(colorModel.getLineColor(s, !done), colorModel.getFillColor(s, !done), true, false);
                }
            }
        } else {
            Integer highlight = getHighlightedBucketStart();
            double[] dsMax = data.get(Stats.MAX);
            double[] dsMin = data.get(Stats.MIN);
            // Nothing is highlighted without a hovered bucket, or when it lies before this block
            // or past its arrays.
            if (highlight == null || dataStart > highlight || ((highlight - dataStart) / granularity.level >= dsMax.length)) {
                return DrawingResult.NORMAL;
            }
            int insPos = highlight;
            int refPos = granularity.floor(insPoser.getReferencePosition(insPos));
            int floor = granularity.floor(refStart);
            int ceil = granularity.ceil(refEnd);
            int gl = granularity.level;
            int length = session.getLength();
            // X2 is the hovered bucket's midpoint in reference coordinates, with X1 and X3 one
            // bucket either side, clamped to the span and length; gl=10, refPos=40 and length 100
            // give 35, 45 and 55.
            int highlightX2 = refPos + Math.min(gl, length - refPos) / 2;            
            int highlightX1 = Math.max(floor, highlightX2 - gl);
            int highlightX3 = Math.min(ceil, Math.min(length, highlightX2 + gl));
            
            int boxInsStart = insPoser.getInsertionPosition(refPos);
            int boxInsMid = insPoser.getInsertionPosition(highlightX2);
            // The box spans the hovered bucket, from its start to its end clamped to the session
            // length, in insertion coordinates.
            int x3n = Math.min(length, refPos + gl);
            int boxInsEnd = insPoser.getInsertionPosition(x3n);
                    
            for (boolean negativeGraph : new boolean[]{true, false}) {
                // The negative graph is highlighted from MIN values, the positive one from MAX.
                final double[] ds = negativeGraph ? dsMin : dsMax;
                // Infinite values are replaced by the current bounds so the slopes below stay
                // finite.
                double highlightY1 = bounds.getDrawY(getYNoInf(ds, dataStart, Math.max(refPos - gl, dataStart))); // use max to ensure not extrapolating into negative positions
                double highlightY2 = bounds.getDrawY(getYNoInf(ds, dataStart, refPos));
                double highlightY3 = bounds.getDrawY(getYNoInf(ds, dataStart, Math.min(refPos + gl, dataStart + ds.length * gl - 1))); // min to prevent extrapolation into too-large positions
                // These are the slopes of the segments each side of the midpoint; the box edges
                // take interpolated heights, so the box follows the drawn line, e.g. Y1=0, Y2=10,
                // X1=35, X2=45 gives a12=1 and height 5 at refPos 40.
                double a12 = (highlightY2 - highlightY1) / (double)(highlightX2 - highlightX1);
                double a23 = (highlightY3 - highlightY2) / (double)(highlightX3 - highlightX2);
                renderer.graphInitialize(LineGraphRenderer.GraphTypeEnum.CONTINUOUS, bounds.getDisplayMinY(), bounds.getDisplayMaxY(), negativeGraph);
                renderer.graphDrawToPos(boxInsStart, RenderPosition.DIRECTION_FORWARD, highlightY1 + a12 * (refPos - highlightX1));
                renderer.graphDrawToResidue(boxInsMid, highlightY2);
                renderer.graphDrawToPos(boxInsEnd, RenderPosition.DIRECTION_BACKWARD, highlightY2 + a23 * (x3n - highlightX2));                
                // Null colors and the last flag give this outline its own style, apart from the
                // data graphs.
                renderer.graphFinalize(null, null, false, true);
            }       
        }  
        return DrawingResult.NORMAL;
    }

    /**
     * Clamps infinite values to the current bounds, so highlight points stay on the visible scale.
     */
    private double getYNoInf(double[] data, int dataStart, int pos) {
        double y = getY(data, dataStart, pos);
        if (y == Double.POSITIVE_INFINITY) {
            return bounds.maxY;
        } else if (y == Double.NEGATIVE_INFINITY) {
            return bounds.minY;
        } else {
            return y;
        }
    }

    /**
     * Every stat array must be non-empty and reach the bucket index; with dataStart 0 and gl 10,
     * position 25 needs arrays of length at least 3.
     */
    private boolean isValidRefPos(Map<Stats, double[]> data, int dataStart, int refPos) {        
        // Java division truncates toward zero, so a position up to gl-1 before dataStart still
        // maps to index 0.
        int index = (refPos - dataStart) / granularity.level;
        for (Stats stat : Stats.values()) {
            double[] array = data.get(stat);
            if (array.length == 0 || index < 0 || index >= array.length) {
                return false;
            }
        }
        return true;
    }

    /**
     * Maps a reference position to its bucket index in this block and does no range check of its
     * own.
     */
    private double getY(double[] data, int dataStart, int pos) {
        return data[(pos - dataStart) / granularity.level];
    }

    /**
     * Missing data leaves the area blank and asks for no redraw.
     */
    @Override
    protected DrawingResult renderMissingData(GraphTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end) {
        // Nothing to do when we have missing information
        return DrawingResult.NORMAL;
    }

    /**
     * Wheel scaling is handled entirely by the bounds object.
     */
    @Override
    public void handleMouseWheelMoved(MouseWheelEvent e, int seqPos) {
        bounds.handleMouseWheelMoved(e);        
    }

    /**
     * Drag offsets are handed to the bounds object, which keeps the resulting range.
     */
    @Override
    public void handleDrag(MouseEvent e, int seqPos, double dragX, double dragY) {
        bounds.handleDrag(e, dragX, dragY);        
    }

}
