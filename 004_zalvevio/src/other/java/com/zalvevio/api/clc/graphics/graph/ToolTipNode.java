/*
 * Draws a tool-tip box. setText creates one StringNode child per line, stacked LINE_HEIGHT apart,
 * and records the widest line and the total height. internalDraw uses those two values to fill a
 * background rectangle with margins and outline it in black. The bounds getters report that
 * rectangle, margins included.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

public class ToolTipNode extends ChildDrawingNode {

    private float width = 0;
    private float height = 0;

    private static final float MARGIN = 4;
    private static final float TOP_MARGIN = 1;
    private static final float LINE_HEIGHT = 15;

    private static final Color BACKGROUND_COLOR = new Color(1.0f, 1.0f, 0.8f);

    public void setText(String[] lines) {
        removeAllChildren();
        width = 0;
        for (int i = 0; i < lines.length; i++) {
            // Anchor (0, 0.5) puts each line's left edge at x 0 and its vertical middle at the
            // offset; line i is centered at 15 × (i + 0.5), so three lines fill 0 to 45.
            StringNode sn = new StringNode(lines[i], 0, 0.5);
            if (width < sn.getWidth()) {
                width = (float) sn.getWidth();
            }
            sn.setOffset(0, LINE_HEIGHT * (i + 0.5));
            addChild(sn);
        }
        height = lines.length * LINE_HEIGHT;
    }

    public void setText(String text) {
        // String.split treats the separator from Platform.getLineSeparator as a regular
        // expression.
        setText(text.split(Platform.getLineSeparator()));
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g2d, boolean requestedAntiAlias,
            DrawingLayer layer, double x, double y, double worldWindowWidth, double worldWindowHeight) {

        GeneralPath bg = new GeneralPath();
        bg.moveTo(-MARGIN, -TOP_MARGIN);
        bg.lineTo(-MARGIN, height + TOP_MARGIN);
        bg.lineTo(width + MARGIN, height + TOP_MARGIN);
        bg.lineTo(width + MARGIN, -TOP_MARGIN);
        bg.closePath();

        g2d.setPaint(BACKGROUND_COLOR);
        Object oldRenderingHint = g2d.getRenderingHint(RenderingHints.KEY_ANTIALIASING);
        // Antialiasing is turned off only while the box is filled and outlined; the previous hint
        // is restored afterwards.
        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g2d.fill(bg);

        g2d.setPaint(Color.BLACK);
        g2d.draw(bg);

        g2d.setRenderingHint(RenderingHints.KEY_ANTIALIASING, oldRenderingHint);

        return DrawingResult.NORMAL;
    }

    public double getX() {
        return -MARGIN;
    }

    public double getWidth() {
        return width + 2 * MARGIN;
    }

    public double getY() {
        return -TOP_MARGIN;
    }

    /**
     * Example: three lines give height 45 and a box from -1 to 46, so getHeight returns 47.
     */
    public double getHeight() {
        return height + TOP_MARGIN * 2;
    }
}
