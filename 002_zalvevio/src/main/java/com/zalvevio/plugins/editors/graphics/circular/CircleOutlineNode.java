/*
 * Strokes the map's outer circle with a 2-unit line, centred on the origin, with radius
 * outerRadius times scaleX.
 */
package com.zalvevio.plugins.editors.graphics.circular;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;

class CircleOutlineNode extends ChildDrawingNode {

    protected DrawingResult internalDraw(Graphics2D g, boolean inhalt, DrawingLayer ld, double d, double d1, double d2,
                                         double d3)
    {
        BasicStroke b = new BasicStroke(2.0f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER);
        g.setStroke(b);
        double r = scaleX * CircularMetrics.outerRadius;
        float rf = (float) r;
        // Only scaleX sizes both axes, so the outline stays round; for example r = 100 gives the
        // box -100, -100, 200, 200.
        Ellipse2D e = new Ellipse2D.Float(-rf, -rf, 2.0f * rf, 2.0f * rf);
        g.draw(e);
        return DrawingResult.NORMAL;
    }
}
