/*
 * Draws chromosome-style bands onto g2d, mapping positions to x through the inherited pos2Canvas
 * and length2Canvas. setBandHeight fixes the vertical range, and drawBand reads it back through
 * getMaxY as the band height, so it must be called first. Bands at most one pixel wide become a
 * single vertical line; wider ones are filled as a rectangle or an arrow-like shape. The name is
 * drawn only when it fits inside the shape. The shape objects are fields reused by every call.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.band;

import com.zalvevio.api.clc.graphics.util.HorizontalAlignment;
import com.zalvevio.api.clc.graphics.util.TextTools;
import com.zalvevio.api.clc.graphics.util.VerticalAlignment;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.AbstractTrackSessionNode;
import com.zalvevio.api.clc.plugins.editors.graphics.gis.session.RendererConfiguration;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.RenderPosition;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.font.GlyphVector;
import java.awt.geom.GeneralPath;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;

public final class BandTrackSessionNode extends AbstractTrackSessionNode<BandTrackSessionRenderer>
        implements BandTrackSessionRenderer {

    /**
     * Reused by each drawBand call, so every branch resets or re-frames them before drawing.
     */
    private final Rectangle2D box = new Rectangle2D.Double();
    private final GeneralPath trianglePath = new GeneralPath();
    private final Line2D line = new Line2D.Double();

    public BandTrackSessionNode(BandTrackSessionRendererPresentationModel model, RendererConfiguration config) {
        super(model, config);
    }

    /**
     * {@inheritDoc}
     *
     * Always false.
     */
    @Override
    public boolean hasScales() {
        return false;
    }

    @Override
    public void setBandHeight(double height) {
        // The Y range runs from 0 to the band height; drawBand later reads getMaxY as the full
        // band height.
        setMinY(0.0);
        setMaxY(height);
    }

    @Override
    public void drawBand(BandShape shape, int startPos, int endPos, String name, Font font, Color fg, Color bg) {
        double canvasStart = pos2Canvas(startPos, RenderPosition.DIRECTION_FORWARD);
        double canvasEnd = pos2Canvas(endPos, RenderPosition.DIRECTION_BACKWARD);

        g2d.setColor(bg);

        double height = getMaxY();

        // Bands too narrow to shape are drawn as one line whose stroke width is the band's length
        // in canvas units.
        if (canvasEnd - canvasStart <= 1.0) {
            // Integer division rounds down, so positions 10 and 13 give a midpoint of 11.
            double canvasMid = pos2Canvas((startPos + endPos) / 2, RenderPosition.DIRECTION_NO);
            double width = length2Canvas(endPos - startPos);
            g2d.setStroke(new BasicStroke((float) width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_BEVEL));
            line.setLine(canvasMid, 0, canvasMid, height);
            g2d.draw(line);
        } else {
            GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), name);
            Rectangle2D visualBounds = gv.getVisualBounds();
            Rectangle2D logicalBounds = gv.getLogicalBounds();

            // The flat part of a triangle shape is a tenth of the band width, capped at 10: a
            // 50-pixel band gives 5, a 300-pixel band gives 10.
            double boxPart = Math.min(10, (canvasEnd - canvasStart) / 10);

            final double textX;
            final double textSpace;
            final HorizontalAlignment textAlignment;
            switch (shape) {
                case SQUARE:
                    box.setFrame(canvasStart, 0, canvasEnd - canvasStart, height);
                    g2d.fill(box);

                    textAlignment = HorizontalAlignment.CENTER;
                    textX = box.getCenterX();
                    textSpace = box.getWidth() - 5;
                    break;
                case RIGHT_TRIANGLE:
                    // A flat strip of boxPart at the left, then the outline narrows to a point at
                    // mid-height on the right end; LEFT_TRIANGLE mirrors this.
                    trianglePath.reset();
                    trianglePath.moveTo((float) canvasStart, 0);
                    trianglePath.lineTo((float) (canvasStart + boxPart), 0);
                    trianglePath.lineTo((float) (canvasEnd), (float) (height / 2.0));
                    trianglePath.lineTo((float) (canvasStart + boxPart), (float) height);
                    trianglePath.lineTo((float) canvasStart, (float) height);

                    trianglePath.closePath();
                    g2d.fill(trianglePath);

                    textX = canvasStart + 5;
                    textAlignment = HorizontalAlignment.LEFT;
                    textSpace = (canvasEnd - canvasStart) / 2;
                    break;
                case LEFT_TRIANGLE:
                    trianglePath.reset();
                    trianglePath.moveTo((float) (canvasEnd), 0);
                    trianglePath.lineTo((float) (canvasEnd - boxPart), 0);
                    trianglePath.lineTo((float) (canvasStart), (float) (height / 2.0));
                    trianglePath.lineTo((float) (canvasEnd - boxPart), (float) height);
                    trianglePath.lineTo((float) canvasEnd, (float) height);

                    trianglePath.closePath();
                    g2d.fill(trianglePath);

                    textX = canvasEnd - 5;
                    textAlignment = HorizontalAlignment.RIGHT;
                    textSpace = (canvasEnd - canvasStart) / 2;
                    break;
                default:
                    // All three BandShape constants are handled above, so this is reached only if
                    // a new constant is added without a case.
                    throw new AssertionError();
            }

            // Text needs 2 pixels of vertical margin and must fit horizontally: width minus 5 for
            // a square, half the width for a triangle.
            boolean drawText = (visualBounds.getHeight() < height - 2) && (logicalBounds.getWidth() < textSpace);

            if (drawText) {
                g2d.setColor(fg);
                TextTools.draw(g2d, font, name, textX, height / 2.0, textAlignment, VerticalAlignment.MIDDLE, false);
            }
        }
    }

}
