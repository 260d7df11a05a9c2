/*
 * Draws or highlights a single string anchored at a point, using a horizontal and a vertical
 * alignment to shift the glyph vector's drawing origin. The horizontal shift uses the logical
 * bounds and the vertical shift uses the visual bounds.
 */
package com.zalvevio.api.clc.graphics.util;

import com.zalvevio.api.clc.graphics.components.HighlightTools;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

public final class TextTools {
	
	private TextTools() {}
	
	/**
	 * A single rectangle shared by every call of draw that clears, refilled each time.
	 */
	private static Rectangle2D clearRect = new Rectangle2D.Double();
	
	public static void draw(Graphics2D g2d, Font font, String s, double x, double y, HorizontalAlignment ha, VerticalAlignment va, boolean clear) {
		GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), s);
		Rectangle2D logicalBounds = gv.getLogicalBounds();
		Rectangle2D visualBounds = gv.getVisualBounds();
		float drawX = (float)ha.adjust(x, logicalBounds);
		float drawY = (float)va.adjust(y, visualBounds);
		if (clear) {
			Color c = g2d.getColor();
			g2d.setColor(g2d.getBackground());
			// Box covers the logical width and visual height, rising from the baseline y, with 1
			// unit of margin on each side.
			clearRect.setRect(drawX-1, drawY - visualBounds.getHeight()-1,
					logicalBounds.getWidth()+2, visualBounds.getHeight()+2);
			g2d.fill(clearRect);
			// Restores the caller's colour so the text and later drawing are not painted in the
			// background colour.
			g2d.setColor(c);
		}
		g2d.drawGlyphVector(gv, drawX, drawY);
	}
	
	public static void highlight(Graphics2D g2d, Font font, String s, double x, double y, HorizontalAlignment ha, VerticalAlignment va) {
		GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), s);
		Rectangle2D logicalBounds = gv.getLogicalBounds();
		Rectangle2D visualBounds = gv.getVisualBounds();
		double drawX = ha.adjust(x, logicalBounds);
		double drawY = va.adjust(y, visualBounds);
		// Same box as the clearing in draw but with a 2-unit margin.
		HighlightTools.highlight(g2d, new Rectangle2D.Double(drawX-2, drawY - visualBounds.getHeight()-2,
				logicalBounds.getWidth()+4, visualBounds.getHeight()+4));
	}
	
}
