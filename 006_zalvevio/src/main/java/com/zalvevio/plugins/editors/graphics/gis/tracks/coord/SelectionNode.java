/*
 * Draws the current track selection as a feature box and turns mouse input over it into calls on a
 * SelectionNodePresentationModel. On the bottom-most drawing layer, internalDraw refreshes
 * featureInfosRendered from the model. The mouse listener hit-tests against that cached list, so
 * hit testing reflects the last bottom-most draw. The listener tracks whether the pointer is
 * within EDGE_DRAG_PIXELS of the selection's left or right edge and reports only enter and exit
 * transitions to the model. During left-button drags it converts the pointer x into a reference
 * position, which the model uses to resize the selection. drawingDone forwards to the model's
 * renderingDone.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.coord;

import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.FeatureBoxTool;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.drawing.FeatureShapeTool;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureRenderSettings;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.SelectionLines;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.Graphics2D;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

/**
 * Drawing node for selection a selected area on the chromosome track.
 *
 */
public class SelectionNode extends SequentialChildNode {

    /**
     * The pointer counts as on an edge when its distance to the edge is strictly below this. For
     * an edge at x = 100, that means 95 < x < 105.
     */
    private static final int EDGE_DRAG_PIXELS = 5;

    private final SelectionNodePresentationModel model;

    private final InsertionPositionProvider insPoser;
    private final FeatureRenderSettings frs;
    private final FeatureShapeTool fst;
    private final FeatureBoxTool fbt;
    /**
     * Written only by internalDraw on the bottom-most layer and read by the mouse handlers. It
     * holds at most one entry, because getFeatureInfos returns either an empty or a singleton
     * list.
     */
    private final List<FeatureInfo> featureInfosRendered = new ArrayList<>();

    /**
     * Constructor
     *
     * @param model  model handling most of the data and control in relation to the
     *               SelectionNode
     * @param config Renderer configuration.
     */
    public SelectionNode(SelectionNodePresentationModel model, RendererConfiguration config) {
        super(config.getLetterPositionProvider(), config.getLinePositionProvider());

        this.model = model;
        this.insPoser = config.getInsertionPositionProvider();
        frs = new FeatureRenderSettings();
        // Selection boxes are drawn with a blunt end, no label, no gradient and no connecting
        // lines, and are flagged as a selection.
        frs.frontEndType = FeatureRenderSettings.BLUNT_END;
        frs.isSelection = true;
        frs.connect = false;
        frs.gradient = false;
        frs.drawLabel = false;
        frs.selectionLines = SelectionLines.NORMAL;

        fbt = new FeatureBoxTool();
        // fst is given fbt. The scale, offset and position provider are later set on fbt, not on
        // fst.
        fst = new FeatureShapeTool(model.getActiveRenderingContext(), fbt);

        addMouseInputListener(
                model.getActiveRenderingContext().decorateWithAutoPan(new MouseInputAdapter() {

                    // These flags remember the last edge state reported to the model, so the model
                    // gets one enter call and one exit call per crossing rather than a call on
                    // every move.
                    private boolean inLeftEdge = false;
                    private boolean inRightEdge = false;

                    // Every handler below returns at once unless the mouse mode is select, text or
                    // any drag mode.
                    private boolean inValidState() {
                        MouseMode mouseMode = model.getActiveRenderingContext().getMouseMode();
                        return mouseMode == MouseMode.SELECT_MODE || mouseMode == MouseMode.TEXT_MODE
                                || mouseMode.isAnyDragMode();
                    }

                    @Override
                    public void mouseMoved(MouseEvent e) {
                        if (!inValidState()) {
                            return;
                        }
                        ClcMouseEvent event = (ClcMouseEvent) e;
                        FeatureInfo f = getFeature(event);
                        // Edge and inside checks run only for exactly one rendered selection with
                        // a single interval. In every other case the model is told the pointer is
                        // not inside the selection.
                        if (featureInfosRendered.size() == 1 && featureInfosRendered.get(0).region.isSingleInterval()) {
                            FeatureInfo fi = featureInfosRendered.get(0);
                            updateLeftEdge(isInsideLeftEdge(event, fi));
                            updateRightEdge(isInsideRightEdge(event, fi));
                            model.handleMouseInSelection(event, isInsideFeature(event, fi));
                        } else {
                            model.handleMouseInSelection(event, false);
                        }
                        // getFeature returns null outside the selection box, which clears the
                        // highlight and status text.
                        if (f != null) {
                            model.handleMouseOverFeature(e, f);
                        } else {
                            model.handleMouseLeavingFeature();
                        }
                    }

                    @Override
                    public void mouseExited(MouseEvent e) {
                        if (!inValidState()) {
                            return;
                        }
                        model.handleMouseLeavingFeature();
                        updateLeftEdge(false);
                        updateRightEdge(false);
                    }

                    @Override
                    public void mousePressed(MouseEvent e) {
                        if (!inValidState()) {
                            return;
                        }
                        ClcMouseEvent event = (ClcMouseEvent) e;
                        FeatureInfo f = getFeature(event);
                        model.handleMousePressed(e, f);
                    }

                    @Override
                    public void mouseReleased(MouseEvent e) {
                        if (!inValidState()) {
                            return;
                        }
                        ClcMouseEvent event = (ClcMouseEvent) e;
                        FeatureInfo f = getFeature(event);
                        model.handleMouseReleased(e, f);
                    }

                    @Override
                    public void mouseDragged(MouseEvent e) {
                        if (!inValidState()) {
                            return;
                        }
                        // Only drags with button 1 held go on to resize the selection.
                        if ((e.getModifiersEx() & InputEvent.BUTTON1_DOWN_MASK) == 0) {
                            return;
                        }
                        ClcMouseEvent event = (ClcMouseEvent) e;
                        FeatureInfo f = getFeature(event);
                        int position;
                        double x = ClcMouseEvent.cast(e).getDoubleX();
                        // Pointer x is clamped to the drawn span. Past the end coordinate it maps
                        // to the reference position of the view's end residue; before the start it
                        // maps to 0. Otherwise the residue under x is converted to a reference
                        // position.
                        if (x > currentPositionProvider.getEndCoordinate(scaleX)) {
                            position = insPoser
                                    .getReferencePosition(currentPositionProvider.getEndPosition().position);
                        } else if (x < currentPositionProvider.getStartCoordinate(scaleX)) {
                            position = 0;
                        } else {
                            position = insPoser.getReferencePosition(
                                    currentPositionProvider.getResiduePosition(x, scaleX));
                        }

                        // The model changes the selection only if an earlier press on an edge
                        // started a drag.
                        model.handleMouseDragged(event, f, position);
                    }

                    // Calls the model only when the state changes. Entering twice in a row
                    // produces a single handleMouseEnteredFeatureLeftEdge call.
                    private void updateLeftEdge(boolean isInsideLeftEdge) {
                        if (isInsideLeftEdge && !inLeftEdge) {
                            model.handleMouseEnteredFeatureLeftEdge();
                            inLeftEdge = true;
                        } else if (!isInsideLeftEdge && inLeftEdge) {
                            model.handleMouseExitedFeatureLeftEdge();
                            inLeftEdge = false;
                        }
                    }

                    private void updateRightEdge(boolean isInsideRightEdge) {
                        if (isInsideRightEdge && !inRightEdge) {
                            model.handleMouseEnteredFeatureRightEdge();
                            inRightEdge = true;
                        } else if (!isInsideRightEdge && inRightEdge) {
                            model.handleMouseExitedFeatureRightEdge();
                            inRightEdge = false;
                        }
                    }
                }));
    }

    /**
     * Returns null when x lies outside the drawn coordinate span. Otherwise it searches the cached
     * features from last to first, so the last one drawn, which lies on top, wins.
     */
    private FeatureInfo getFeature(MouseEvent event) {
        double x = ((ClcMouseEvent) event).getDoubleX();

        double startCoord = currentPositionProvider.getStartCoordinate(scaleX);
        double endCoord = currentPositionProvider.getEndCoordinate(scaleX);

        if (x < startCoord || endCoord < x) {
            return null;
        }

        double y = ((ClcMouseEvent) event).getDoubleY();
        for (int i = featureInfosRendered.size() - 1; 0 <= i; --i) {
            FeatureInfo fi = featureInfosRendered.get(i);
            if (isInside(x, y, startCoord, endCoord, fi)) {
                return fi;
            }
        }

        return null;
    }

    /**
     * Sets fbt's offset to the pointer x and passes the span bounds relative to x, so the shape
     * test runs with the pointer at the origin. For example, x = 150 and startCoord = 100 give a
     * relative start of -50. Because this changes fbt's offset, internalDraw sets the offset again
     * before it draws.
     */
    private boolean isInside(double x, double y, double startCoord, double endCoord, FeatureInfo fi) {
        fbt.setOffset(x);

        if (fst.isInside(fi, 0.0, 0.0, y, (float) (startCoord - x), (float) (endCoord - x))) {
            return true;
        }

        return false;
    }

    /**
     * Compares the pointer with the x coordinate of the region's first minimum position. The
     * distance must be below EDGE_DRAG_PIXELS, with no direction argument.
     */
    private boolean isInsideLeftEdge(MouseEvent event, FeatureInfo fi) {
        double leftEdgeXCoordinate = currentPositionProvider.getCoordinate(fi.region.getFirstPos().getMin(),
                scaleX);
        double x = ((ClcMouseEvent) event).getDoubleX();
        return Math.abs(leftEdgeXCoordinate - x) < EDGE_DRAG_PIXELS;
    }

    private boolean isInsideRightEdge(MouseEvent event, FeatureInfo fi) {
        double rightEdgeXCoordinate = currentPositionProvider.getCoordinate(fi.region.getLastPos().getMax(),
                scaleX);
        double x = ((ClcMouseEvent) event).getDoubleX();
        return Math.abs(rightEdgeXCoordinate - x) < EDGE_DRAG_PIXELS;
    }

    /**
     * Chooses the forward direction for PLUS-strand regions and the backward direction otherwise.
     * Both edge coordinates are inclusive, so a pointer exactly on an edge counts as inside.
     */
    private boolean isInsideFeature(MouseEvent event, FeatureInfo fi) {
        if (fi == null) {
            return false;
        }
        RenderPosition.RenderPositionDirection direction = fi.region.getStrand() == Region.Strand.PLUS
                ? RenderPosition.DIRECTION_FORWARD
                : RenderPosition.DIRECTION_BACKWARD;
        double rightEdgeXCoordinate = currentPositionProvider.getCoordinate(fi.region.getLastPos().getMax(),
                direction, scaleX);
        double leftEdgeXCoordinate = currentPositionProvider.getCoordinate(fi.region.getFirstPos().getMin(),
                direction, scaleX);
        double x = ((ClcMouseEvent) event).getDoubleX();
        return rightEdgeXCoordinate >= x && leftEdgeXCoordinate <= x;
    }

    /**
     * The left bound is the larger of the current clip's left and getClipLeft, and result[1] is
     * the smaller of the clip's right and getClipRight. The clip is narrowed to a band starting at
     * result[0] that spans y from -20000 to 20000. Both values are returned.
     */
    private double[] clip(Graphics2D g2d, double offset) {
        double[] result = new double[2];
        Rectangle2D clipBounds = g2d.getClipBounds();
        result[0] = Math.max(clipBounds.getMinX(), getClipLeft(offset));
        result[1] = Math.min(clipBounds.getMaxX(), getClipRight(offset));
        g2d.clip(new Rectangle2D.Double(result[0], -20000, result[1], 40000));
        return result;
    }

    private double getClipLeft(double offset) {
        // One pixel left of the x that the negated offset gives.
        return -offset - 1;
    }

    private double getClipRight(double offset) {
        // Two pixels past the coordinate of the view's last position at the current scale.
        return currentPositionProvider.getEndCoordinate(getScaleX()) + 2;
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, int start, int end,
            double offset) {
        // An empty range draws nothing and leaves the cache as it was.
        if (start == end) {
            return DrawingResult.NORMAL;
        }
        // The cache is refreshed only on the bottom-most layer, and other layers reuse it. The
        // early return applies only there; other layers simply loop over an empty list.
        if (DrawingLayer.isBottomMost(drawingLayer)) {
            featureInfosRendered.clear();
            featureInfosRendered.addAll(model.getFeatureInfos(start, end));
            if (featureInfosRendered.isEmpty()) {
                return DrawingResult.NORMAL;
            }
        }

        // Half the visual height of the digit and separator glyphs in the model's font, so the box
        // size follows the tick font.
        frs.halfWidth = (float) (model.getFont().createGlyphVector(g2d.getFontRenderContext(), "0123456789,.")
                .getVisualBounds().getHeight() / 2.0);
        // The box bottom is aligned with this node's maximum y.
        frs.lineBottom = (float) getMaxY();
        fst.setRenderSettings(frs);
        fbt.setRenderSettings(frs);
        // Clipping is applied before any feature is drawn, so the boxes stay within the computed
        // horizontal bounds.
        clip(g2d, offset);

        // fbt must be set on every draw, because isInside moves its offset to the pointer x during
        // mouse handling.
        fbt.setScaleX(getScaleX());
        fbt.setOffset(offset);
        fbt.setPositionProvider(currentPositionProvider);

        // When drawOutline is true, the shape tool is switched to simple drawing.
        fst.setSimple(drawOutline);
        for (FeatureInfo info : featureInfosRendered) {
            fst.drawFeature(g2d, offset, info, start, end, false, null);

            // On the hover layer, a feature that the model reports as highlighted is drawn a
            // second time with the highlight flag set.
            if (drawingLayer == DrawingLayer.MOUSE_HOVER && model.highlight(info)) {
                fst.drawFeature(g2d, offset, info, start, end, true, null);
            }
        }

        return DrawingResult.NORMAL;
    }

    @Override
    protected void drawingDone() {
        // Lets the model report the rendered selection to the background context.
        model.renderingDone();
    }
}
