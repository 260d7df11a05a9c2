/*
 * Strokes the sequence line as a full circle centred on the drawing origin, with radius
 * SCALABLE_RADIUS scaled by scaleX.
 */
package com.zalvevio.plugins.editors.graphics.circular.drawing;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.plugins.editors.graphics.circular.layout.CircularLayoutConstants;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

/**
 * Draws the sequence line in a circular plot
 */
class CircularSequenceLineNode extends ChildDrawingNode {

    /**
     * The 2-unit stroke has butt caps, and the ellipse box spans minus to plus the radius on both
     * axes, so it is centred on the origin; the clip bounds are not used.
     */
    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        g2d.setStroke(new BasicStroke(2, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
        final float size = (float)(scaleX * CircularLayoutConstants.SCALABLE_RADIUS);
        Ellipse2D.Float circle = new Ellipse2D.Float(-size, -size, size * 2, size * 2);
        g2d.draw(circle);
        return DrawingResult.NORMAL;
    }
}
