/*
 * Draws a measuring grid with lines every 100 units over the visible area, and writes red y values
 * beside the horizontal lines.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

public class MeasureChildNode extends ChildDrawingNode {

    @Override
    protected DrawingResult internalDraw(final Graphics2D g2d, final boolean drawOutline, final DrawingLayer drawingLayer, final double minX, final double maxX, final double minY, final double maxY) {

        final GeneralPath gp = new GeneralPath();
        // Drawing starts at the multiple of 100 at or below the minimum, so minX 250 starts at 200
        // and every line sits on a multiple of 100.
        for(double x = Math.floor(minX / 100) * 100 ; x <= maxX ; x += 100) {
            gp.moveTo((float) x, (float) minY);
            gp.lineTo((float) x, (float) maxY);
        }

        for(double y = Math.floor(minY / 100) * 100 ; y <= maxY ; y += 100) {
            gp.moveTo((float) minX, (float) y);
            gp.lineTo((float) maxX, (float) y);
        }
        g2d.draw(gp);

        // Grid lines use the incoming colour, and the graphics context stays red after this method
        // returns.
        g2d.setColor(Color.RED);
        for(double y = Math.floor(minY / 100) * 100 ; y <= maxY ; y += 100) {
            g2d.drawString(Integer.toString((int) y), (float) minX + 10, (float) y + 15);
        }

        return DrawingResult.NORMAL;
    }

}
