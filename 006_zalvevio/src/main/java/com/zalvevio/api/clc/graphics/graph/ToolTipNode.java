package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

/**
 * A node for showing tooltips.
 */
public class ToolTipNode extends ChildDrawingNode {

    /** The current width of the tooltip. */
    private float width = 0;

    /** The current height of the tooltip. */
    private float height = 0;

    /** The horizontal and vertical margins around text. */
    private static final float MARGIN = 4;

    /** The additional margin above text. */
    private static final float TOP_MARGIN = 1;

    /** The height of one line of text. */
    private static final float LINE_HEIGHT = 15;

    /** The background color of the tooltip. */
    private static final Color BACKGROUND_COLOR = new Color(1f, 1f, 0.8f);

     /**
     * Change the text of the tooltip, one line per array element.
     *
     * @param text  the tooltip text
     */
    public void setText(String[] text) {
        // Every call replaces all lines, and the size is recomputed from scratch.
        removeAllChildren();
        width = 0;

        StringNode sn;
        for(int i = 0; i < text.length; i++) {
            // relY 0.5 centres each line on its offset. Line i sits at the middle of its slot, for
            // example 7.5 for the first line and 22.5 for the second.
            sn = new StringNode(text[i], 0.0, 0.5);
            if(width < sn.getWidth()) {
                width = (float)sn.getWidth();
            }
            sn.setOffset(0.0, LINE_HEIGHT * (i + 0.5));
            addChild(sn);
        }

        // An empty array gives height 0, but the drawn box still keeps its margins.
        height = LINE_HEIGHT * text.length;
    }
    
    /**
     * Change the text of the tooltip, split into lines at line separators.
     *
     * @param text  the tooltip text
     */
    public void setText(String text) {
        // split drops trailing empty strings, so a trailing separator adds no empty line.
        setText(text.split(Platform.getLineSeparator()));
    }    

    /**
     * {@inheritDoc}.
     */
    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean isExcerpts, DrawingLayer drawLayer, double minX, double maxX, double minY, double maxY) {
        GeneralPath gp = new GeneralPath();
        // The box extends MARGIN left and right of the text and TOP_MARGIN above and below it,
        // matching getX, getY, getWidth and getHeight.
        gp.moveTo(-MARGIN, -TOP_MARGIN);
        gp.lineTo(-MARGIN, height + TOP_MARGIN);
        gp.lineTo(width + MARGIN, height + TOP_MARGIN);
        gp.lineTo(width + MARGIN, -TOP_MARGIN);
        gp.closePath();

        g2d.setPaint(BACKGROUND_COLOR);
        Object oldAAHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        // The previous antialiasing hint is restored after drawing, so later nodes drawn with the
        // same g2d are unaffected.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.fill(gp);
        g2d.setPaint(Color.BLACK);
        g2d.draw(gp);
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldAAHint);

        return DrawingResult.NORMAL;
    }

    /**
     * The left edge of the tooltip.
     */
    public double getX() {
        return -MARGIN;
    }

    /**
     * The width of the tooltip including margins.
     */
    public double getWidth() {
        // Text 100 wide gives 108.
        return width + 2.0 * MARGIN;
    }

    /**
     * The top edge of the tooltip.
     */
    public double getY() {
        return -TOP_MARGIN;
    }

    /**
     * The height of the tooltip including margins.
     */
    public double getHeight() {
        // Vertical padding uses TOP_MARGIN, as the drawn box does. Two lines give 30 + 2 = 32.
        return height + 2.0 * TOP_MARGIN;
    }
}
