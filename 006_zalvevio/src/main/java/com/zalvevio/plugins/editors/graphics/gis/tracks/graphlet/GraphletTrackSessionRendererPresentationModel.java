/*
 * Draws a session's graphlets as filled line graphs and lets the mouse highlight one of them. Each
 * layout resets the shared GraphBounds to an empty y-range. renderData then widens that range from
 * the graphlets' values and returns REVALIDATED whenever it had to grow, so graphlets are drawn
 * only on a pass where all their values already fit. Graphlets are sorted by ascending priority,
 * so later ones are painted over earlier ones. Hover hit-testing walks the same order backwards,
 * so the graph drawn on top is found first.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graphlet;

import com.zalvevio.api.base.math.misc.DoubleDouble;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProviderTools;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.ActiveRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.context.BackgroundRenderingContext;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.TrackSessionRendererPresentationModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.LineGraphRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.TrackSessionViewModelProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.graphlet.GraphletColorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.viewmodel.height.HeightModel;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.GraphletTrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.ResultPart;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.session.TrackSession;
import com.zalvevio.api.free.datatypes.bioinformatics.graphlet.Graphlet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.editors.framework.MouseMode;
import com.zalvevio.plugins.editors.graphics.gis.tracks.graph.GraphBounds;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public final class GraphletTrackSessionRendererPresentationModel extends AbstractTrackSessionRendererPresentationModel<Iterable<Graphlet>, GraphletTrackSession, GraphletTrackSessionRenderer> implements TrackSessionRendererPresentationModel<GraphletTrackSessionRenderer>  {

    /**
     * Gives the background colour, and the line and fill colours used when a graphlet returns null
     * for its own.
     */
    private final GraphletColorModel colorModel;
    private final HeightModel heightModel;
    /**
     * The y-range shared by layout, renderData and hover hit-testing; it is built on the height
     * model so it can map values to drawing rows.
     */
    private final GraphBounds bounds;

    /**
     * Tolerance that lets a sample sitting at an insertion's canvas start, up to rounding error,
     * still count as having reached it.
     */
    private static final double DELTA = 1E-9;

    public GraphletTrackSessionRendererPresentationModel(ActiveRenderingContext activeContext, BackgroundRenderingContext backgroundContext, GraphletTrackSession session, TrackSessionViewModelProvider viewModelProvider) {
        super(activeContext, backgroundContext, session, viewModelProvider);
        this.colorModel = viewModelProvider.getTrackSessionViewModel(GraphletColorModel.class, (TrackSession) session);
        this.heightModel = viewModelProvider.getTrackSessionViewModel(HeightModel.class, (TrackSession) session);
        this.bounds = new GraphBounds(heightModel);
    }

    @Override
    protected void layout(GraphletTrackSessionRenderer renderer, BackgroundRenderingContext context) {
        // Setting min above max makes an empty range, so the next renderData pass must widen it
        // from the data.
        bounds.minY = Double.MAX_VALUE;
        bounds.maxY = -Double.MAX_VALUE;
        renderer.setHeight(this.heightModel.getHeight());
    }

    @Override
    protected DrawingResult renderMetadata(GraphletTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer) {
        // The scale labels and background are drawn only on the bottom-most layer, so they sit
        // beneath the graphs.
        if (DrawingLayer.isBottomMost(drawingLayer)) {
            // draw minimum and maximum label
            String formatString = session.getValueFormatString();
            renderer.drawScale(String.format(formatString, bounds.getDisplayMinY()), String.format(formatString, bounds.getDisplayMaxY()));
            renderer.drawBackground(null, colorModel.getBackgroundColor());
        }
        return DrawingResult.NORMAL;
    }

    /**
     * Copies the data into a new list sorted by ascending priority. Collections.sort is stable, so
     * graphlets with equal priority keep their input order. Drawing and hit-testing both use this
     * method, so they agree on the stacking.
     */
    List<Graphlet> sortGraphlets(Iterable<Graphlet> data) {
        List<Graphlet> graphlets = new ArrayList<Graphlet>();
        for (Graphlet graphlet : data) {
            graphlets.add(graphlet);
        }

        Collections.sort(graphlets, new Comparator<Graphlet>() {
            public int compare(Graphlet g1, Graphlet g2) {
                // Taking the signum before the int cast keeps small differences: priorities 2.5
                // and 2.0 give 1, whereas casting the difference 0.5 would give 0.
                return (int) Math.signum(g1.getPriority() - g2.getPriority());
            }
        });

        return graphlets;
    }

    @Override
    protected DrawingResult renderData(GraphletTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer, int insStart, int insEnd, Iterable<Graphlet> data, Object transformedData, int dataStart, boolean done) {

        // Nothing is drawn on the hover layer; a highlight shows up when the base layer is
        // repainted with highlighted colours.
        if (drawingLayer != DrawingLayer.MOUSE_HOVER) {

            List<Graphlet> graphlets = sortGraphlets(data);

            // Compute min and max
            double newMinY = bounds.minY;
            double newMaxY = bounds.maxY;
            for (Graphlet graphlet : graphlets) {
                DoubleDouble minmax = graphlet.getMinMax();
                // A NaN in either half of getMinMax means that extreme is not precomputed; the
                // loop below then samples every value the resolution yields over each region
                // interval.
                if (!Double.isNaN(minmax.d1)) {
                    newMinY = Math.min(newMinY, minmax.d1);
                }
                if (!Double.isNaN(minmax.d2)) {
                    newMaxY = Math.max(newMaxY, minmax.d2);
                }
                if (Double.isNaN(minmax.d1) || Double.isNaN(minmax.d2)) {
                    for (Interval interval : graphlet.getRegion()) {
                        for (DoubleDouble positions : IteratorTools.foreach(graphlet.getResolution().iterate(interval, renderer.getPositionMapper(insPoser)))) {
                            double y = graphlet.value(interval, positions.d1);
                            newMinY = Math.min(newMinY, y);
                            newMaxY = Math.max(newMaxY, y);
                        }
                    }
                }
            }
            // If max did not end up above min, for example just after the layout reset with no
            // graphlets or when every value is equal, the range falls back to 0..1 and another
            // pass is requested.
            if (newMinY >= newMaxY) {
                bounds.minY = 0;
                bounds.maxY = 1;
                return DrawingResult.REVALIDATED;
            } else {
                // Within a layout cycle the range only widens. When it grows, nothing is drawn and
                // REVALIDATED asks for a redraw, so all graphlets in a pass share one scale. For
                // example, with bounds 0..10 a graphlet reaching 12 sets max to 12 and returns
                // before drawing.
                if (newMinY < bounds.minY || newMaxY > bounds.maxY) {
                    bounds.minY = newMinY;
                    bounds.maxY = newMaxY;
                    return DrawingResult.REVALIDATED;
                }
            }

            for (Graphlet graphlet : graphlets) {
                Object highlighted = activeContext.getHighlightedObject();
                // The highlighted object is the graphlet that handleMouseMoved stored in the
                // active context, compared with equals.
                boolean isHighlighted = highlighted != null && highlighted.equals(graphlet);

                Color lineColor = graphlet.getLineColor(isHighlighted);
                if (lineColor == null) {
                    lineColor = colorModel.getLineColor(isHighlighted);
                }
                Color fillColor = graphlet.getFillColor(isHighlighted);
                if (fillColor == null) {
                    fillColor = colorModel.getFillColor(isHighlighted);
                }

                for (Interval interval : graphlet.getRegion()) {

                    // The interval's ends are taken in reference coordinates and converted to
                    // insertion coordinates, which also count inserted columns.
                    int refIntervalStart = interval.getFirstPos().getMin();
                    int insIntervalStart = insPoser.getInsertionPosition(refIntervalStart);
                    int insIntervalEnd = insPoser.getInsertionPosition(interval.getLastPos().getMax());

                    List<Pair<Double, Double>> canvasInsertions = new ArrayList<Pair<Double, Double>>();
                    for (Pair<Integer, Integer> insertion : insPoser.getInsertions(insIntervalStart, insIntervalEnd)) {
                        // Insertions at or before the interval start are skipped; the shift they
                        // cause is what xInsertionsOffset starts with. The rest are kept as canvas
                        // start/end pairs, in the order insPoser returns them.
                        if (insertion.left() <= insIntervalStart) {
                            continue;
                        }
                        canvasInsertions.add(Pair.of(renderer.getCanvasPos(insertion.left()), renderer.getCanvasPos(insertion.right())));
                    }

                    renderer.graphInitialize(LineGraphRenderer.GraphTypeEnum.CONTINUOUS);

                    int canvasInsertionI = 0;
                    // This is the canvas distance between the interval start in insertion
                    // coordinates and in reference coordinates, i.e. the width of the insertions
                    // that come before it.
                    double xInsertionsOffset = renderer.getCanvasPos(insIntervalStart) - renderer.getCanvasPos(refIntervalStart);

                    for (DoubleDouble positions : IteratorTools.foreach(graphlet.getResolution().iterate(interval, renderer.getPositionMapper(insPoser)))) {
                        // Each sample gives a sequence position (d1) and a canvas x (d2). The x is
                        // moved right by the widths of the insertions passed so far.
                        double x = positions.d2 + xInsertionsOffset;
                        double pos = positions.d1;
                        double drawY = bounds.getDrawY(graphlet.value(interval, pos));

                        // Check if we've overlapped an insertion
                        if (canvasInsertionI < canvasInsertions.size()) {
                            double canvasInsStart = canvasInsertions.get(canvasInsertionI).left();
                            double canvasInsEnd = canvasInsertions.get(canvasInsertionI).right();

                            // When a sample reaches the next insertion, its width is added to the
                            // offset and the same y is drawn at the old and the new x, so the line
                            // runs flat across the gap. For example, an insertion at canvas
                            // 100..130 with a sample at x 100 and y 40 draws (100,40) and then
                            // (130,40).
                            if (x > canvasInsStart - DELTA) {
                                // Add the width of the insertion and proceed
                                // Add offset and finish the current line
                                xInsertionsOffset += (canvasInsEnd - canvasInsStart);
                                canvasInsertionI++;

                                renderer.graphDrawToCanvasPos(x, drawY);
                                x = positions.d2 + xInsertionsOffset;
                            }
                        }

                        renderer.graphDrawToCanvasPos(x, drawY);
                    }

                    // Each region interval is finalized as its own graph, so separate intervals
                    // are never joined by a line.
                    renderer.graphFinalize(lineColor, fillColor, false, false);
                }
            }
        }

        return DrawingResult.NORMAL;
    }

    @Override
    protected DrawingResult renderMissingData(GraphletTrackSessionRenderer renderer, boolean drawOutline, DrawingLayer drawingLayer, int start, int end) {
        // Regions without data draw nothing.
        return DrawingResult.NORMAL;
    }

    /**
     * Finds the topmost graphlet whose filled area lies under the mouse, then updates the tooltip,
     * status text and highlight in the active context.
     */
    public void handleMouseMoved(MouseEvent e, GraphletTrackSessionRenderer renderer) {
        double mouseX = ((ClcMouseEvent)e).getDoubleX();
        double mouseY = ((ClcMouseEvent)e).getDoubleY();

        ResultPart<Iterable<Graphlet>> currentData = getCurrentData();

        if (currentData != null) {
            List<Graphlet> graphlets = sortGraphlets(currentData.getResult());

            // The mouse x becomes a position, is mapped back to reference coordinates and then to
            // a canvas x again. The hit test therefore works in the insertion-free coordinates of
            // the mapper below.
            double adjustedMouseX = renderer.adjustCanvasPosition(mouseX);
            int insMousePos = renderer.getPosFromCanvas(adjustedMouseX);
            int refMousePos = insPoser.getReferencePosition(insMousePos);
            adjustedMouseX = renderer.getCanvasPos(refMousePos);

            Graphlet highlighted = null;
            // y0 is the track height, the bottom edge of the filled area in the mouse coordinates
            // used below.
            double y0 = heightModel.getHeight();

            outer:
            for (int i = graphlets.size() - 1; i >= 0; i--) {
                Graphlet graphlet = graphlets.get(i);

                for (Interval interval : graphlet.getRegion()) {
                    Mapper<Integer, Double> posMapper = renderer.getPositionMapper(InsertionPositionProviderTools.getNothingInsertionProvider());
                    double startX = posMapper.getMappingOf(interval.getFirstPos().getMin());
                    double endX = posMapper.getMappingOf(interval.getLastPos().getMax());

                    if (adjustedMouseX >= startX && adjustedMouseX <= endX) {
                        DoubleDouble lastPositions = null;

                        for (DoubleDouble positions : IteratorTools.foreach(graphlet.getResolution().iterate(interval, posMapper))) {
                            if (lastPositions != null) {
                                // The segment is half-open, so a mouse x equal to the next
                                // sample's x belongs to the next segment.
                                if (adjustedMouseX >= lastPositions.d2 && adjustedMouseX < positions.d2) {
                                    // We have a hit.  Compute interpolated values
                                    double y1 = y0 - bounds.getDrawY(graphlet.value(interval, lastPositions.d1));
                                    double y2 = y0 - bounds.getDrawY(graphlet.value(interval, positions.d1));

                                    // Linear interpolation between two samples: at x 10 with y 20
                                    // and at x 20 with y 40, a mouse at x 15 gives y 30.
                                    double y = y1 + (y2 - y1) * (adjustedMouseX - lastPositions.d2) / (positions.d2 - lastPositions.d2);

                                    // It is a hit only when the mouse lies between the curve and
                                    // the track's bottom edge, i.e. inside the fill.
                                    if (mouseY >= y && mouseY <= y0) {
                                        highlighted = graphlet;
                                        break outer;
                                    }
                                }
                            }
                            lastPositions = positions;
                        }
                    }

                }
            }

            Object oldHighlighted = activeContext.getHighlightedObject();

            if (highlighted != null) {
                String s = highlighted.getToolTipText();
                // The tooltip, offset 15 pixels from the pointer, is refreshed on every move.
                // Status text and the base-layer repaint happen only when the highlighted graphlet
                // changes.
                activeContext.setToolTip(this, e.getX() + 15, e.getY() + 15, s);
                if (oldHighlighted != null && oldHighlighted.equals(highlighted)) {
                    return;
                }
                activeContext.setStatusInformation(this, s);
                activeContext.highlightObject(this, highlighted);
                activeContext.repaint(DrawingLayer.BASE);
                return;
            } else {
                // Clearing happens only if something was highlighted, so moving over empty space
                // does not repaint each time.
                if (oldHighlighted != null) {
                    activeContext.clearStatusInformation(this);
                    activeContext.removeToolTip(this);
                    activeContext.highlightObject(this, null);
                    activeContext.repaint(DrawingLayer.BASE);
                    return;
                }
            }
        }
    }

    /**
     * Clears the status, tooltip and highlight unconditionally and repaints the base layer.
     */
    public void handleMouseExited() {
        activeContext.clearStatusInformation(this);
        activeContext.removeToolTip(this);
        activeContext.highlightObject(this, null);
        activeContext.repaint(DrawingLayer.BASE);
    }

    public void handleMouseClicked(MouseEvent e) {
    }

    /**
     * Wheel and drag events change the shared bounds, which renderData and hit-testing then read.
     */
    public void handleMouseWheelMoved(MouseWheelEvent e) {
        bounds.handleMouseWheelMoved(e);
    }

    public void handleDrag(MouseEvent e, double dragX, double dragY) {
        bounds.handleDrag(e, dragX, dragY);
    }

    public MouseMode getBaseMouseMode() {
        return activeContext.getBaseMouseMode();
    }
}
