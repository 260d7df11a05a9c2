package com.zalvevio.api.clc.graphics.components;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.Stroke;

/**
 * Tools for 'drawing highlighting' shapes
 */
public final class HighlightTools
{
	/** The default light blue highlighting colour */
	public static final Color HIGHLIGHT_COLOR = new Color(0f, 0f, 1f, 0.2f);
	
	/** A weak highlight colour */
	public static final Color WEAK_HIGHLIGHT_COLOR = new Color(0f, 0f, 1f, 0.1f);
	
	/**
	 * private empty constructor
	 */
	private HighlightTools()
	{
		// Empty constructor
	}

	/**
	 * Draws using a 'highlight pen' using its default width and the default light blue highlight colour.
	 * Many shapes can easily be drawn with this pen using 'g2d.draw(shape)'.
	 * 
	 * @param g2d a Graphics to draw on
	 * @param shape the shape to draw
	 */
	public static void highlight(final Graphics2D g2d, final Shape shape)
	{
		// A force of 0f keeps the base widths of 4, 3 and 2.
		highlight(g2d, HIGHLIGHT_COLOR, shape, 0f);
	}

	/**
	 * Draws using a 'highlight pen' using its default width and a given highlight colour.
	 * Many shapes can easily be drawn with this pen using 'g2d.draw(shape)'.
	 * 
	 * @param g2d a Graphics to draw on
	 * @param shape the shape to draw
	 * @param color a highlight colour
	 */
	public static void highlight(final Graphics2D g2d, final Color color, final Shape shape)
	{
		highlight(g2d, color, shape, 0);
	}

	/**
	 * Draws using a 'highlight pen' using a defined width (default width + 'force')
	 * and the default light blue highlight colour. 
	 * Many shapes can easily be drawn with this pen using 'g2d.draw(shape)'.
	 * 
	 * @param g2d a Graphics to draw on
	 * @param shape the shape to draw
	 * @param force increase (positive force) or decrease (negative force) the width 
	 *        of the standard 'pen width'
	 */
	public static void highlight(final Graphics2D g2d, final Shape shape, final float force)
	{
		highlight(g2d, HIGHLIGHT_COLOR ,shape, force);
	}

	/**
	 * Draws using a 'highlight pen' using a defined width (default width + 'force')
	 * and a given highlight colour.
	 * Many shapes can easily be drawn with this pen using 'g2d.draw(shape)'.
	 * 
	 * @param g2d a Graphics to draw on
	 * @param highlightColor a highlight colour
	 * @param shape the shape to draw
	 * @param force increase (positive force) or decrease (negative force) the width 
	 *        of the standard 'pen width'
	 */
	public static void highlight(final Graphics2D g2d, final Color highlightColor, final Shape shape, final float force)
	{
		// Colour and stroke are saved so the caller's Graphics2D state is the same after the call
		// as before.
		final Color color = g2d.getColor();
		final Stroke stroke = g2d.getStroke();
		g2d.setColor(highlightColor);
		// Three passes in the same translucent colour overlap. With alpha 0.2, the 2-wide core
		// under all three strokes reaches about 0.49 opacity (1 - 0.8³), the band out to 3 about
		// 0.36, and the band out to 4 only 0.2, giving a soft edge. Force must be at least -2, or
		// the last BasicStroke gets a negative width and its constructor throws
		// IllegalArgumentException.
		g2d.setStroke(new BasicStroke(4f + force, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(shape);
		g2d.setStroke(new BasicStroke(3f + force, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(shape);
		g2d.setStroke(new BasicStroke(2f + force, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND));
		g2d.draw(shape);
		
		g2d.setStroke(stroke);
		g2d.setColor(color);
	}
	
	
	/**
	 * Draws using a 'highlight pen' using its default width and the default light blue highlight colour. 
	 * This is a version that uses the end cap and line join styles of the current (basic) stroke
	 * instead of the 'cap round' and 'join round' styles.
	 * 
	 * @param g2d a Graphics to draw on
	 * @param shape the shape to draw
	 */
	public static void highlightPart(final Graphics2D g2d, final Shape shape)
	{
		highlightPart(g2d, HIGHLIGHT_COLOR, shape, 0f);
	}

	/**
	 * Draws using a 'highlight pen' using its default width and a given highlight colour.
	 * This is a version that uses the end cap and line join styles of the current (basic) stroke
	 * instead of the 'cap round' and 'join round' styles.
	 * 
	 * @param g2d a Graphics to draw on
	 * @param shape the shape to draw
	 * @param color a highlight colour
	 */
	public static void highlightPart(final Graphics2D g2d, final Color color, final Shape shape)
	{
		highlightPart(g2d, color, shape, 0);
	}

	/**
	 * Draws using a 'highlight pen' using a defined width (default width + 'force')
	 * and the default light blue highlight colour.
	 * This is a version that uses the end cap and line join styles of the current (basic) stroke
	 * instead of the 'cap round' and 'join round' styles.
	 * 
	 * @param g2d a Graphics to draw on
	 * @param shape the shape to draw
	 * @param force increase (positive force) or decrease (negative force) the width 
	 *        of the standard 'pen width'
	 */
	public static void highlightPart(final Graphics2D g2d, final Shape shape, final float force)
	{
		highlightPart(g2d, HIGHLIGHT_COLOR ,shape, force);
	}

	/**
	 * Draws using a 'highlight pen' using a defined width (default width + 'force')
	 * and a given highlight colour.
	 * This is a version that uses the end cap and line join styles of the current (basic) stroke
	 * instead of the 'cap round' and 'join round' styles.
	 * 
	 * @param g2d a Graphics to draw on
	 * @param highlightColor a highlight colour
	 * @param shape the shape to draw
	 * @param force increase (positive force) or decrease (negative force) the width 
	 *        of the standard 'pen width'
	 */
	public static void highlightPart(final Graphics2D g2d, final Color highlightColor, final Shape shape, final float force)
	{
		final Color color = g2d.getColor();
		// The cast requires the current stroke to be a BasicStroke; any other stroke throws
		// ClassCastException before the graphics state is changed.
		final BasicStroke stroke = (BasicStroke)g2d.getStroke();
		g2d.setColor(highlightColor);
		// Only cap and join are taken from the current stroke. Its dash pattern and miter limit
		// are not, so a dashed stroke still highlights as a solid line.
		g2d.setStroke(new BasicStroke(4f + force,
				                              stroke.getEndCap(),
				                              stroke.getLineJoin()));
		g2d.draw(shape);
		g2d.setStroke(new BasicStroke(3f + force,
				                              stroke.getEndCap(),
				                              stroke.getLineJoin()));
		g2d.draw(shape);
		g2d.setStroke(new BasicStroke(2f + force,
				                              stroke.getEndCap(),
				                              stroke.getLineJoin()));
		g2d.draw(shape);
		
		g2d.setStroke(stroke);
		g2d.setColor(color);
	}

}
