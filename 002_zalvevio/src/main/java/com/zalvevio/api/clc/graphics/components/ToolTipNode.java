/*
 * Draws a light yellow, black-outlined box behind lines of text, each line held as a StringNode
 * child. setText rebuilds the children and records the widest line and the total height.
 * internalDraw then paints the rectangle around that area, widened by MARGIN horizontally and
 * TOP_MARGIN vertically, and the bounds getters report that same widened area. Until setText runs,
 * width and height stay zero.
 */
package com.zalvevio.api.clc.graphics.components;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

/**
 * Yellow popup box with a bunch of lines of text as content.
 */

public class ToolTipNode extends ChildDrawingNode {

    private float width = 0;
    private float height = 0;

    private static final float MARGIN = 4;
    private static final float TOP_MARGIN = 1;
    private static final float LINE_HEIGHT = 15;
    private static final Color BACKGROUND_COLOR =  new Color(1f, 1f, 0.8f);

    public ToolTipNode() {
    }

    public void setText(String[] lines) {
        removeAllChildren();
        width = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            StringNode s = new StringNode(line, 0.0, 0.5);
            if (width < s.getWidth())
                width = (float)s.getWidth();
            // Line i is offset to LINE_HEIGHT * (i + 0.5), the middle of its slot: the first three
            // lines get 7.5, 22.5 and 37.5.
            s.setOffset( 0.0, LINE_HEIGHT * (i + 0.5) );
            addChild( s );
        }
        // Three lines give a height of 45; an empty array gives 0, leaving only the margins.
        height = lines.length * LINE_HEIGHT;
    }

    public void setText(String string) {
        // Only the platform line separator splits the text, so text using another separator stays
        // on one line.
        setText( string.split(Platform.getLineSeparator()) );
    }

    @Override
    protected DrawingResult internalDraw(Graphics2D g,
                                         boolean parentSelected,
                                         DrawingLayer drawingLayer,
                                         double containerX,
                                         double containerY,
                                         double containerWidth,
                                         double containerHeight)
    {
        GeneralPath p = new GeneralPath();
        p.moveTo( -MARGIN, -TOP_MARGIN );
        p.lineTo( -MARGIN, height + TOP_MARGIN );
        p.lineTo( width + MARGIN, height + TOP_MARGIN );
        p.lineTo( width + MARGIN, -TOP_MARGIN );
        p.closePath();
        g.setPaint( BACKGROUND_COLOR );
        // The fill and outline are drawn with antialiasing off, and the previous hint is put back
        // afterwards so later drawing with this Graphics2D is unaffected.
        Object prev = g.getRenderingHint( RenderingHints.KEY_ANTIALIASING );
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF );
        g.fill( p );
        g.setPaint( Color.BLACK );
        g.draw( p );
        g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, prev );
        return DrawingResult.NORMAL;
    }

    public double getX() {
        return -MARGIN;
    }

    public double getWidth() {
        // The margin counts on both sides, so a width of 100 gives 108, matching the drawn path.
        return width + 2.0 * MARGIN;
    }

    public double getY() {
        return -TOP_MARGIN;
    }

    public double getHeight() {
        return height + 2.0 * TOP_MARGIN;
    }
}
