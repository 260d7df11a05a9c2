package com.zalvevio.api.clc.graphics.util;

import com.zalvevio.api.clc.graphics.components.HighlightTools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

/**
 * Various text drawing utilities.
 */
public final class TextTools
{
	private TextTools()
	{

	}

	/**
	 * Reused by every draw call instead of allocating a new rectangle each time.
	 */
	private static Rectangle2D clearRect = new Rectangle2D.Double();

	/** Draws a string on the {@code graphics} context with the given {@code font}.
	 * If {@code clearBg} is true, the area below the text is cleared first.
	 *
	 * @param g the graphics context to draw on
	 * @param font the font to use for drawing {@code text}.
	 * @param text the text to draw.
	 * @param x the x coordinate to start drawing from
	 * @param y the y coordinate to start drawing from
	 * @param clearBg if <code>true</code> the area the string is drawn in will be cleared.
	 */
	public static void draw(
			final Graphics2D g,
			final Font font,
			final String text,
			final double x,
			final double y,
			final HorizontalAlignment halign,
			final VerticalAlignment valign,
			final boolean clearBg)
	{
		final GlyphVector gv = font.createGlyphVector(g.getFontRenderContext(), text);
		final Rectangle2D logicalBounds = gv.getLogicalBounds();
		final Rectangle2D visualBounds = gv.getVisualBounds();
		// Horizontal placement uses the logical bounds, which include the advance, while vertical
		// placement uses the visual bounds, which cover only the drawn glyph outlines.
		final float rx = (float) halign.adjust(x, logicalBounds);
		// Both coordinates are narrowed to float because that is what drawGlyphVector takes.
		final float ry = (float) valign.adjust(y, visualBounds);
		if (clearBg)
		{
			// The caller's colour is saved and restored, so clearing the background leaves it
			// unchanged.
			final Color col = g.getColor();
			g.setColor(g.getBackground());
			// ry is the baseline, so the box extends upward by the visual height plus a 1 unit
			// margin. For ry 20, height 10 and width 30, the box is (rx-1, 9, 32, 12).
			clearRect.setRect(rx - 1, ry - visualBounds.getHeight() - 1, logicalBounds.getWidth() + 2, visualBounds.getHeight() + 2);
			g.fill(clearRect);
			g.setColor(col);
		}
		g.drawGlyphVector(gv, rx, ry);
	}

	/** Highlights the area used to draw a string on the {@code graphics} context with the given {@code font}.
	 *
	 * @param g the graphics context to draw on
	 * @param font the font to use for drawing {@code text}.
	 * @param text the text to draw.
	 * @param x the x coordinate to start drawing from
	 * @param y the y coordinate to start drawing from
	 */
	public static void highlight(
			final Graphics2D g,
			final Font font,
			final String text,
			final double x,
			final double y,
			final HorizontalAlignment halign,
			final VerticalAlignment valign)
	{
		final GlyphVector gv = font.createGlyphVector(g.getFontRenderContext(), text);
		final Rectangle2D logicalBounds = gv.getLogicalBounds();
		final Rectangle2D visualBounds = gv.getVisualBounds();
		final double rx = halign.adjust(x, logicalBounds);
		final double ry = valign.adjust(y, visualBounds);
		// Uses a 2 unit margin, so the highlight covers slightly more than the area draw clears.
		HighlightTools.highlight(
				g,
				new Rectangle2D.Double(
						rx - 2,
						ry - visualBounds.getHeight() - 2,
						logicalBounds.getWidth() + 4,
						visualBounds.getHeight() + 4));
	}
}
