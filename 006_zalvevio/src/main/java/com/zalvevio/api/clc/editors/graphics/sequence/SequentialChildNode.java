/*
 * Base for drawing nodes that render a track along the sequence inside a vertical band from minY
 * to maxY. It turns the visible x range into a span of sequence positions for subclasses to draw.
 * setScale chooses between a letter-level and a line-level position provider. internalDraw uses
 * the current provider to find the first and last positions worth drawing, translates the graphics
 * to the first one and passes control to the position-based internalDraw hook. The same y band
 * drives hit testing in isInside.
 */
package com.zalvevio.api.clc.editors.graphics.sequence;

import com.zalvevio.api.base.math.misc.NumericTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Graphics2D;

public abstract class SequentialChildNode extends ChildDrawingNode {
    
    /**
     * The letter provider is used when the horizontal scale is at least 1 and the line provider
     * below that; drawing always goes through currentPositionProvider.
     */
    protected PositionProvider letterPositionProvider, linePositionProvider;
    protected PositionProvider currentPositionProvider;
    private double minY, maxY;
    private double minX;
    private double splitY;
    
    public SequentialChildNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider, double minY, double maxY) {
        this.letterPositionProvider = letterPositionProvider;
        this.linePositionProvider = linePositionProvider;
        currentPositionProvider = letterPositionProvider;
        this.minY = minY;
        this.maxY = maxY;
    }

    public SequentialChildNode(PositionProvider letterPositionProvider, PositionProvider linePositionProvider) {
        this(letterPositionProvider, linePositionProvider, 0, 0);
    }
    
    @Override
    public void dumpBounds(int lvl) {
        // Prints one line per node, indented two spaces per nesting level and showing the simple
        // class name, then recurses into the children; only a lower x bound is known, hence the
        // question mark.
        String s = getClass().getName();
        String str = StringTools.fillUp(" ", 2 * lvl);
        System.out.println(str + "SequentialChildNode:" + s.substring(s.lastIndexOf('.') + 1)
            + ":[+(" + getOffsetX() + ", " + getOffsetY() + ")"
            + ", x=" + minX + "..?"
            + ", y=" + minY + ".." + maxY + ", splitY=" + splitY + "]");

        for (ChildDrawingNode cdn : getChildren()) {
            cdn.dumpBounds(lvl + 1);
        }
    }

    
    public final double getMinX() {
        return minX;
    }
    
    public final void setMinX(double minX) {
        this.minX = minX;
    }

    public double getMinY() {
        return minY;
    }

    public final void setMinY(double minY) {
        this.minY = minY;
    }

    public final double getSplitY() {
        return splitY;
    }

    public final void setSplitY(double splitY) {
        this.splitY = splitY;
    }

    public double getMaxY() {
        return maxY;
    }

    public final void setMaxY(double maxY) {
        this.maxY = maxY;
    }
    
    public PositionProvider getCurrentPositionProvider() {
        return currentPositionProvider;
    }

    public PositionProvider getLetterPositionProvider() {
        return letterPositionProvider;
    }

    public PositionProvider getLinePositionProvider() {
        return linePositionProvider;
    }
    
    
    @Override
    public void setScale(double scaleX, double scaleY) {
        // The superclass must run first because the provider choice reads the updated getScaleX.
        super.setScale(scaleX, scaleY);
        
        if(getScaleX() >= 1) {
            currentPositionProvider = letterPositionProvider;
        } else {
            currentPositionProvider = linePositionProvider;
        }
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean outline, DrawingLayer layer,
            double minX, double maxX, double minY, double maxY) {
        
        // A node whose band does not overlap the requested y range draws nothing but still reports
        // a normal result.
        if (getMaxY() < minY || maxY < getMinY()) {
            return DrawingResult.NORMAL;
        }

        int ppStart = currentPositionProvider.getStartPosition().position;
        
        
        
        // If maxX maps to the start position, the visible area lies at or before the first
        // position, so only that single position is drawn, at the start coordinate.
        if(currentPositionProvider.getPosition(maxX, getScaleX()) == ppStart) {
            final double offset = currentPositionProvider.getStartCoordinate(getScaleX());
            return internalDraw(g2d, outline, layer, ppStart, ppStart, offset);
        } else {
            // Pads each side by half a cell plus 3 so positions only partly visible at the edges
            // are still drawn; getPosition clamps both results into the provider's range.
            double posw = 0.5 * currentPositionProvider.getPositionWidth(getScaleX()) + 3;
            
            int start = currentPositionProvider.getPosition(minX - posw, getScaleX());
            int end = currentPositionProvider.getPosition(maxX + posw, getScaleX());

            // For coordinates beyond 2^24, widen the drawn position range by log2 of maxX
            if(Math.abs(maxX) > 0x1000000) {
                // For example, a maxX of 2^25 adds 25 positions on each side, still clamped to the
                // provider's start and end.
                final int extraPositions = (int) NumericTools.log2(maxX);
                start = Math.max(currentPositionProvider.getStartPosition().position,
                        start - extraPositions);
                end = Math.min(currentPositionProvider.getEndPosition().position,
                        end + extraPositions);
            }
            
            double offset = currentPositionProvider.getCoordinate(start, getScaleX());
            g2d.translate(offset, 0);
            return internalDraw(g2d, outline, layer, start, end, offset);
        }
    }

    /**
     * The default hook draws nothing; subclasses override it to draw positions from start to end,
     * with offset being the coordinate of start.
     */
    protected DrawingResult internalDraw(Graphics2D g2d, boolean outline, DrawingLayer layer,
            int start, int end, double offset) {
        return DrawingResult.NORMAL;
    }

    @Override
    protected boolean isInside(double x, double y) {
        // Hit testing looks only at y and excludes both band edges.
        return getMinY() < y && y < getMaxY();
    }
    
}
