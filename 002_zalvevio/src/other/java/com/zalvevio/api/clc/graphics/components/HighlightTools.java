package com.zalvevio.api.clc.graphics.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * Tool for helping to draw all kinds of highlights
 *
 */
public final class HighlightTools {
	/**
	 * Translucent blue, with alpha 0.2 for the normal highlight and 0.1 for the weak one.
	 */
	public static final Color HIGHLIGHT_COLOR = new Color(0f, 0f, 1f, 0.2f);
	public static final Color WEAK_HIGHLIGHT_COLOR = new Color(0f, 0f, 1f, 0.1f);
	
	private HighlightTools() {
		
	}
	
	/**
	 * Apply an highlighting of the given shape using the supplied graphics. <br>
	 * The exact design of the highlighting may change, but currently the 
	 * highlighting is just a few strokes above the shape.
	 * @param g the graphics environment to use
	 * @param shape the shape to highlight
	 */
	public static void highlight(Graphics2D g, Shape shape) {
		// extra 0 gives stroke widths 4, 3 and 2.
		highlight(g, HIGHLIGHT_COLOR, shape, 0f);
	}
	
	/**
	 * Apply an highlighting of the given shape using the supplied graphics. <br>
	 * The exact design of the highlighting may change, but currently the 
	 * highlighting is just a few strokes above the shape.
	 * @param g the graphics environment to use
	 * @param color the color to highlight the shape with
	 * @param shape the shape to highlight
	 */
	public static void highlight(Graphics2D g, Color color, Shape shape) {
		highlight(g, color, shape, 0f);
	}
    /**
     * apply an highlighting of the given shape using the supplied graphics. <br>
     * the exact design of the highlighting may change, but currently the 
     * highlighting is just a few strokes above the shape.
     * @param g the graphics environment to use
     * @param shape the shape to highlight
     * @param extra an extra offset to add to the strokeWidth for highlighting.
     */
    public static void highlight(Graphics2D g, Shape shape, float extra) {
        highlight(g, HIGHLIGHT_COLOR, shape, extra);
    }
	
    /**
     * Apply an highlighting of the given shape using the supplied graphics. <br>
     * @param g the graphics environment to use
     * @param color the color to highlight the shape with
     * @param shape the shape to highlight
     * @param extra an extra offset to add to the strokeWidth for highlighting.
     */
    public static void highlight(Graphics2D g, Color color, Shape shape, float extra) {
	    // The caller's colour and stroke are saved here and restored at the end, so the graphics
	    // state is unchanged on return.
	    Color curColor = g.getColor();
		Stroke curStroke = g.getStroke();
		g.setColor(color);

		// The three translucent strokes stack. With alpha 0.2 the inner 2-unit band is covered
		// three times, about 1 - 0.8³ ≈ 0.49 opacity, and the outer edge once, 0.2, so the
		// highlight is strongest at the centre.
		Stroke s1 = new BasicStroke(4.0f + extra, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		g.setStroke(s1);
		g.draw(shape);
		Stroke s2 = new BasicStroke(3.0f + extra, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		g.setStroke(s2);
		g.draw(shape);
		Stroke s3 = new BasicStroke(2.0f + extra, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND);
		g.setStroke(s3);
		g.draw(shape);
		
		g.setStroke(curStroke);
		g.setColor(curColor);
	}
	
	
	public static void highlightPart(Graphics2D g, Shape shape) {
		highlightPart(g, HIGHLIGHT_COLOR, shape, 0f);
	}
	
	public static void highlightPart(Graphics2D g, Color color, Shape shape) {
		highlightPart(g, color, shape, 0f);
	}
    
    public static void highlightPart(Graphics2D g, Shape shape, float extra) {
        highlightPart(g, HIGHLIGHT_COLOR, shape, extra);
    }
    
    /**
     * Like highlight, but the strokes keep the end cap and line join of the
     * current stroke, which must be a BasicStroke.
     */
    public static void highlightPart(Graphics2D g, Color color, Shape shape, float extra) {
        Color curColor = g.getColor();
        // The current stroke must be a BasicStroke; any other Stroke throws ClassCastException
        // here.
        BasicStroke curStroke = (BasicStroke) g.getStroke();
        g.setColor(color);

        // The end cap and line join are taken from the current stroke, not the round ones
        // highlight uses.
        Stroke s1 = new BasicStroke(4.0f+extra, curStroke.getEndCap(), curStroke.getLineJoin());
        g.setStroke(s1);
        g.draw(shape);
        Stroke s2 = new BasicStroke(3.0f+extra, curStroke.getEndCap(), curStroke.getLineJoin());
        g.setStroke(s2);
        g.draw(shape);
        Stroke s3 = new BasicStroke(2.0f+extra, curStroke.getEndCap(), curStroke.getLineJoin());
        g.setStroke(s3);
        g.draw(shape);
        
        g.setStroke(curStroke);
        g.setColor(curColor);
    }
    
	
}
