/*
 * Draws up to three text labels at 80% of the current font size, right-aligned just left of a
 * SequentialChildNode's origin: one at its top, one at its bottom, and in splitScaleStamp one at a
 * middle offset. Null labels are skipped. The colour is set to black and left that way, while g's
 * font is untouched because the glyph vectors carry the derived font.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.gis.stamps;

import com.zalvevio.api.clc.editors.graphics.sequence.SequentialChildNode;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

public class ScaleStamp {
	private final double fixedXOffset;
	
	public ScaleStamp() {
		// With the default, labels sit 10 further left.
		this.fixedXOffset = -10;
	}
	public ScaleStamp(double fixedXOffset) {
		this.fixedXOffset = fixedXOffset;
	}
	
	public void stamp(Graphics2D g, 
			SequentialChildNode creator,
			String bottom, String top) {
		
		if (top == null && bottom == null) return;
		final Font oldFont = g.getFont();
		final Font font = oldFont.deriveFont(Font.PLAIN, oldFont.getSize2D()*0.8f);
		final GlyphVector tglyphs = font.createGlyphVector(g.getFontRenderContext(), 
			top == null ? "" : top);
		final GlyphVector bglyphs = font.createGlyphVector(g.getFontRenderContext(), 
			bottom == null ? "" : bottom);
		
		g.setColor(Color.BLACK);
		if (top != null) {
			final Rectangle2D bounds = tglyphs.getVisualBounds();
			// The label's right edge sits at -2 - globalFullOffsetX + fixedXOffset, so width 20,
			// offset 30 and the default -10 give x = -62, ending at -42. The baseline is moved
			// down by the label height plus 1 so the text hangs below minY.
			g.drawGlyphVector(tglyphs, (float)(-bounds.getWidth()-2
									-creator.getGlobalFullOffsetX()+fixedXOffset), 
							  (float)(creator.getMinY() + bounds.getHeight()+1));
		}
		if (bottom != null) {
			final Rectangle2D bounds = bglyphs.getVisualBounds();
			// The baseline sits one unit above maxY.
			g.drawGlyphVector(bglyphs, (float)(-bounds.getWidth()-2
									-creator.getGlobalFullOffsetX()+fixedXOffset), 
							  (float)(creator.getMaxY() - 1));
		}
	}
	
	public void splitScaleStamp(Graphics2D g, 
			SequentialChildNode creator, double midOffset,
			String top, String middle, String bottom) {
		// Unlike stamp, there is no early return when all labels are null, and each label is still
		// skipped on its own.
		final Font oldFont = g.getFont();
		final Font font = oldFont.deriveFont(Font.PLAIN, oldFont.getSize2D()*0.8f);
		final GlyphVector tglyphs = font.createGlyphVector(g.getFontRenderContext(), 
			top == null ? "" : top);
		final GlyphVector mglyphs = font.createGlyphVector(g.getFontRenderContext(), 
			middle == null ? "" : middle);
		final GlyphVector bglyphs = font.createGlyphVector(g.getFontRenderContext(), 
			bottom == null ? "" : bottom);
		
		g.setColor(Color.BLACK);
		if (top != null) {
			final Rectangle2D bounds = tglyphs.getVisualBounds();
			g.drawGlyphVector(tglyphs, (float)(-bounds.getWidth()-2
									-creator.getGlobalFullOffsetX()+fixedXOffset), 
							  (float)(creator.getMinY() + bounds.getHeight()+1));
		}
		if (middle != null) {
			final Rectangle2D bounds = mglyphs.getVisualBounds();
			// The middle baseline is half the label height below minY, plus midOffset.
			g.drawGlyphVector(mglyphs, (float)(-bounds.getWidth()-2
									-creator.getGlobalFullOffsetX()+fixedXOffset), 
							  (float)(creator.getMinY() + bounds.getHeight()/2 + midOffset));
		}
		if (bottom != null) {
			final Rectangle2D bounds = bglyphs.getVisualBounds();
			g.drawGlyphVector(bglyphs, (float)(-bounds.getWidth()-2
									-creator.getGlobalFullOffsetX()+fixedXOffset), 
							  (float)(creator.getMaxY() - 1));
		}
	}

}
