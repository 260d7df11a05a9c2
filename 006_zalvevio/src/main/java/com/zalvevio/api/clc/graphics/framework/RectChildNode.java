/*
 * Draws a rectangle outline and both of its diagonals as one path, filling a box of 100 times
 * scaleX by 100 times scaleY, and always reports a normal result.
 */
package com.zalvevio.api.clc.graphics.framework;

import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;

/**
 * A node drawing a rectangle with its diagonals
 * 
 */
public class RectChildNode extends ChildDrawingNode {

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {
        GeneralPath gp = new GeneralPath();

        // Inset on every side, so with scaleX 1 the rectangle runs from x 2 to 98.
        float o = 2;

        gp.moveTo(o, o);
        gp.lineTo(100 * (float) scaleX - o, o);
        gp.lineTo(100 * (float) scaleX - o, 100 * (float) scaleY - o);
        gp.lineTo(o, 100 * (float) scaleY - o);
        gp.closePath();
        gp.moveTo(100 * (float) scaleX - o, o);
        gp.lineTo(o, 100 * (float) scaleY - o);

        gp.moveTo(o, o);
        gp.lineTo(100 * (float) scaleX - o, 100 * (float) scaleY - o);

        g2d.draw(gp);

        return DrawingResult.NORMAL;
    }
}
