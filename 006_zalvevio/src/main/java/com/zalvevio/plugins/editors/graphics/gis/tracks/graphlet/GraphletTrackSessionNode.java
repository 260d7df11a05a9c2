/*
 * Canvas node that draws a graphlet line graph and forwards mouse input to its presentation model.
 * Moves and clicks reach the model only when their x lies inside the node's current data span. A
 * move outside that span is reported as an exit. Shift-drag in pan mode and the shift-wheel are
 * passed on as gestures. Graph drawing must run as graphInitialize, then any number of
 * graphDrawToCanvasPos calls, then graphFinalize, because the first call flips the graphics
 * transform and the last restores it.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.graphlet;

import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.clc.graphics.framework.ClcMouseEvent;
import com.zalvevio.api.clc.plugins.editors.graphics.InsertionPositionProvider;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.BackgroundStamp;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.LineGraphRenderer;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps.ScaleStamp;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;
import com.zalvevio.api.free.editors.framework.MouseMode;

import java.awt.Color;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;

import javax.swing.event.MouseInputAdapter;

public final class GraphletTrackSessionNode extends AbstractTrackSessionNode<GraphletTrackSessionRenderer> implements GraphletTrackSessionRenderer {

    private final BackgroundStamp backgroundStamp;
    private final ScaleStamp scaleStamp;
    private LineGraphRenderer graphRenderer;
    /**
     * Saved by graphInitialize and put back by graphFinalize; it is only meaningful between those
     * two calls.
     */
    private AffineTransform originalTransform;
    /**
     * Last pointer position seen in a drag, in canvas coordinates, used to turn each drag event
     * into a delta.
     */
    private double dragLastX,dragLastY;
    /**
     * Set by a shift press in pan mode and cleared on any release; drag events are ignored while
     * it is false.
     */
    private boolean dragging=false;
    public GraphletTrackSessionNode(GraphletTrackSessionRendererPresentationModel model, RendererConfiguration config) {
        super(model, config);
        this.backgroundStamp = new BackgroundStamp();
        this.scaleStamp = new ScaleStamp();

        addMouseInputListener(new MouseInputAdapter() {
            @Override
            public void mouseMoved(MouseEvent e) {
                // Outside the data span the model receives an exit rather than a move.
                if (isInside(e)) {
                    model.handleMouseMoved(e, GraphletTrackSessionNode.this);
                } else {
                    model.handleMouseExited();
                }

            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (isInside(e)) {
                    model.handleMouseClicked(e);
                }
            }

            @Override
            public void mouseExited(MouseEvent e) {
                model.handleMouseExited();
            }

            @Override
            public void mousePressed(MouseEvent e) {

                            // A drag starts only in pan mode with shift held; the press position
                            // becomes the reference for the first delta.
                            if(model.getBaseMouseMode().equals(MouseMode.PAN_MODE)
                                    && e.isShiftDown()
                                    ) {
                                dragLastX = ((ClcMouseEvent) e).getDoubleX();
                                dragLastY = ((ClcMouseEvent) e).getDoubleY();
                                dragging = true;
                            }

                        }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragging
                        ) {
                    double dragNewX = ((ClcMouseEvent) e).getDoubleX();
                    double dragNewY = ((ClcMouseEvent) e).getDoubleY();
                    // The model gets deltas, not absolute positions: with a last x of 100 and a
                    // new x of 104 it gets dx 4, and 104 becomes the next reference.
                    model.handleDrag(e, dragNewX-dragLastX, dragNewY-dragLastY);
                    dragLastX = dragNewX;
                    dragLastY = dragNewY;
                    repaint();
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                dragging = false;
            }
        });

        addMouseWheelListener(new MouseWheelListener() {
            @Override
            public void mouseWheelMoved(MouseWheelEvent e) {
                // Wheel events without shift are not forwarded.
                if(e.isShiftDown()) {
                    model.handleMouseWheelMoved(e);
                }
            }
        });

    }

    private boolean isInside(MouseEvent e) {
        ClcMouseEvent event = (ClcMouseEvent) e;
        double x = event.getDoubleX();
        // Both bounds are inclusive and are computed at the current horizontal scale, so the span
        // moves with zoom.
        return x >= currentPositionProvider.getStartCoordinate(scaleX) && x <= currentPositionProvider.getEndCoordinate(scaleX);
    }

    @Override
    public boolean hasScales() {
        return true;
    }

    @Override
    public void setHeight(double height) {
        // The vertical range always starts at 0, so getMaxY equals the height that the graph
        // transform uses.
        setMinY(0);
        setMaxY(height);
    }

    @Override
    public void drawScale(String min, String max) {
        scaleStamp.stamp(g2d, this, min, max);
    }

    @Override
    public void drawBackground(Color fgColor, Color bgColor) {
        backgroundStamp.stampDataArea(g2d, this, start, end, offset, fgColor, bgColor);
    }

    @Override
    public void graphInitialize(LineGraphRenderer.GraphTypeEnum type) {
        // Translating by maxY and then flipping y puts data y 0 on the bottom edge; with a maxY of
        // 50, a y of 10 is drawn 40 pixels from the top.
        originalTransform = g2d.getTransform();
        g2d.translate(0,getMaxY());
        g2d.scale(1,-1);
        graphRenderer = new LineGraphRenderer(g2d, LineGraphRenderer.GraphTypeEnum.CONTINUOUS, getMaxY());
    }

    @Override
    public void graphDrawToCanvasPos(double x, double y) {
        graphRenderer.drawTo((float) x, (float)y);
    }

    @Override
    public void graphFinalize(Color fgColor, Color bgColor, boolean clearFirst, boolean highlight) {
        graphRenderer.finalize(fgColor, bgColor, clearFirst, highlight);
        // Restoring the saved transform undoes the flip, so later drawing is back in normal
        // orientation.
        g2d.setTransform(originalTransform);
    }

    @Override
    public Mapper<Integer, Double> getPositionMapper(InsertionPositionProvider insPoser) {
        return new Mapper<Integer, Double>() {
            @Override
            public Double getMappingOf(Integer source) {
                return pos2Canvas(source,RenderPosition.DIRECTION_FORWARD);
            }
        };
    }

    @Override
    public double adjustCanvasPosition(double canvasPos) {
        // Removes the node's offset from a canvas x; with an offset of 20, a canvas position of
        // 120 becomes 100.
        return canvasPos - (double)offset;
    }

    @Override
    public double getCanvasPos(int pos) {
        return pos2Canvas(pos,RenderPosition.DIRECTION_FORWARD);
    }

    @Override
    public int getPosFromCanvas(double canvasX) {
        return canvas2Pos(canvasX);
    }

    @Override
    public double getEndCanvasPos() {
        // End of the data span at the current horizontal scale, the same upper bound that isInside
        // uses.
        return currentPositionProvider.getEndCoordinate(scaleX);
    }

}
