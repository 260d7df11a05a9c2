/*
 * Turns a list of lines into glyph vectors and measures the widest line and their summed height.
 * It then draws the lines stacked upward from the bottom of that height. A prepared result can be
 * drawn many times or given a new height without measuring again.
 */
package com.zalvevio.api.clc.graphics.util;

import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

/*
 * Utilities for rendering multi-line text as prepared glyph vectors.
 */
public class MultiLineTextRendering {

	/**
	 * Width is truncated and height rounded up: line widths 30.7 and 42.2 with heights 12.4 each
	 * give 42 by 25. An empty list gives 0 by 0.
	 */
	public static MultiLineTextPreparation prepare(Graphics2D g2d, Font font, List<? extends String> lines) {
		List<GlyphVector> gvs = new ArrayList<GlyphVector>(lines.size());
		double maxWidth = 0;
		double sumHeight = 0;
		for (String line : lines) {
			GlyphVector gv = font.createGlyphVector(g2d.getFontRenderContext(), line);
			Rectangle2D bounds = gv.getLogicalBounds();
			double width = bounds.getWidth();
			double height = bounds.getHeight();
			gvs.add(gv);
			maxWidth = Math.max(maxWidth, width);
			sumHeight += height;
		}
		return new MultiLineTextPreparation(gvs, (int)maxWidth, (int)Math.ceil(sumHeight));
	}
	
	public static void draw(Graphics2D g2d, Font font, List<? extends String> lines, int xLeft, int yTop) {
		MultiLineTextPreparation preparation = prepare(g2d, font, lines);
		draw(g2d, preparation, xLeft, yTop);
	}
	
	public static void draw(Graphics2D g2d, MultiLineTextPreparation preparation, int xLeft, int yTop) {
		List<? extends GlyphVector> gvs = preparation.getGlyphVectors();
		// The y given to drawGlyphVector is the baseline, so the last line's baseline lands at
		// yTop plus the height.
		float curYBottom = yTop + preparation.getHeight();
		// Each earlier line is drawn one logical line height higher than the line below it, so
		// line order is kept even though drawing runs in reverse.
		for (int i=gvs.size()-1; i>=0; i--) {
			GlyphVector gv = gvs.get(i);
			g2d.drawGlyphVector(gv, xLeft, curYBottom);
			curYBottom -= gv.getLogicalBounds().getHeight();
		}
	}
	
	public static class MultiLineTextPreparation {
		
		private final List<GlyphVector> glyphVectors;
		private final int width;
		private final int height;
		
		public MultiLineTextPreparation(List<GlyphVector> gvs, int width, int height) {
			this.glyphVectors = gvs;
			this.width = width;
			this.height = height;
		}
		
		public List<? extends GlyphVector> getGlyphVectors() {
			return glyphVectors;
		}
		
		public int getWidth() {
			return width;
		}
		
		public int getHeight() {
			return height;
		}
		
		/**
		 * Shares the same glyph list; only where the bottom line is drawn changes.
		 */
		public MultiLineTextPreparation withHeight(int newHeight) {
			return new MultiLineTextPreparation(glyphVectors, width, newHeight);
		}
		
	}

}
