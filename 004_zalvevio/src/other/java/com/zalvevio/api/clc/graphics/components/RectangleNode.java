/*
 * Draws an axis-aligned box between start and end corners, with optional fill, frame color, stroke
 * and XOR mode. Every setter and invalidateShapes drops the cached outline. validateShapes
 * rebuilds it from the current scale, and internalDraw relies on that rebuild having happened
 * first. isInside tests points against the unscaled corners.
 */
package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.GeneralPath;

public class RectangleNode extends ChildDrawingNode {

    private double startX;
    private double startY;
    private double endX;
    private double endY;

    /**
     * Scaled outline cached between draws; it is null whenever a corner or the scale has changed.
     */
    private GeneralPath boxPath = null;

    private Color xorColor = null;

    private Color fillColor = null;
    private Color frameColor = null;

    private Stroke stroke = null;

    /**
     * Arguments come in the order startX, endX, startY, endY, not as two x/y pairs.
     */
    public RectangleNode(double startX, double endX, double startY, double endY) {
        this.startX=startX;
        this.endX=endX;
        this.startY=startY;
        this.endY=endY;
    }

    public void setStartX(double startX) {
        this.startX = startX;
        boxPath=null;
    }

    public void setEndX(double endX) {
        this.endX = endX;
        boxPath=null;
    }

    public void setStartY(double startY) {
        this.startY = startY;
        boxPath=null;
    }

    public void setEndY(double endY) {
        this.endY = endY;
        boxPath=null;
    }

    @Override
    public void invalidateShapes(boolean x, boolean y) {
        boxPath=null;
    }

    @Override
    protected void validateShapes() {
        if (boxPath == null){
            boxPath=new GeneralPath();
            // Corners are multiplied by the inherited scale here, so a scale change must go
            // through invalidateShapes to take effect.
            boxPath.moveTo((float)(startX*scaleX),(float)(startY*scaleY));
            boxPath.lineTo((float)(startX*scaleX),(float)(endY*scaleY));
            boxPath.lineTo((float)(endX*scaleX),(float)(endY*scaleY));
            boxPath.lineTo((float)(endX*scaleX),(float)(startY*scaleY));
            boxPath.closePath();
        }
    }

    public void setFrameColor(Color frameColor) {
        this.frameColor=frameColor;
    }
    public void setFillColor(Color fillColor) {
        this.fillColor=fillColor;
    }

    public void setXorColor(Color xorColor) {
        this.xorColor = xorColor;
    }

    public void setStroke(Stroke stroke) {
        this.stroke=stroke;    
    }


    @Override
    protected DrawingResult internalDraw(Graphics2D g2,
                                         boolean firstDraw,
                                         DrawingLayer currentLayer,
                                         double minX,
                                         double maxX,
                                         double minY,
                                         double maxY) {

        // Painting in XOR mode lets a second draw at the same spot erase the box. Paint mode is
        // restored at the end.
        if (xorColor!=null) {
            g2.setXORMode(xorColor);
        }

        if (fillColor!=null){
            g2.setColor(fillColor);
            g2.fill(boxPath);
        }

        // With no frame color, the outline reuses the current color, which after a fill is the
        // fill color.
        if (frameColor!=null) {
            g2.setColor(frameColor);
        }
        
        if (stroke!=null) {
            g2.setStroke(stroke);
        }

        // The outline is always drawn, whatever colors are set.
        g2.draw(boxPath);

        if (xorColor!=null) {
            g2.setPaintMode();
        }

        return DrawingResult.NORMAL;
    }

    @Override
    protected boolean isInside(double x, double y) {
        // Uses strict comparisons on unscaled coordinates, so points on the border count as
        // outside. If start is greater than end on either axis, no point is inside.
        return startX<x && x<endX && startY<y&&y<endY;
    }
}
