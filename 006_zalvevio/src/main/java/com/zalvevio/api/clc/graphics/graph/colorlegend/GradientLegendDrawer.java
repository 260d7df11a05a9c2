/*
 * Paints a horizontal color gradient bar with an outline, then writes the formatted start and end
 * values of the gradient on one baseline beneath it. It reports the total height it used so that
 * callers can stack more content below.
 */
package com.zalvevio.api.clc.graphics.graph.colorlegend;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.editors.graphics.gradient.ColorGradientEndpointFormatting;
import com.zalvevio.api.clc.editors.graphics.gradient.DefaultGradientNumberFormat;
import com.zalvevio.api.clc.editors.graphics.gradient.GradientNumberFormat;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;

public class GradientLegendDrawer {
	/**
	 * This format is used for both endpoint labels. Replace it with setNumberFormat before
	 * drawing.
	 */
	private GradientNumberFormat numberFormat = new DefaultGradientNumberFormat();
	public void setNumberFormat(GradientNumberFormat numberFormat) {
		this.numberFormat = numberFormat;
	}

	public GradientDrawResult drawGradientLegend(Graphics2D g2d, Font font, int leftX, int topY, int gradientWidth, ColorGradientModel colorGradientModel) {
		int curHeight = 0;
		final int sliceSize = 1;
		// i runs from 0 to gradientWidth inclusive, so there are gradientWidth + 1 one-pixel
		// slices and the ratio goes from 0 to 1. For a width of 100, i = 50 gives a ratio of 0.5.
		// A width of 0 gives one slice with ratio 0f/0, which is NaN.
		for(int i = 0; i <= gradientWidth; i += sliceSize) {
			final float ratio = 1f * i/gradientWidth;
			final Color color = colorGradientModel.getColor(ratio);
			g2d.setColor(color);
			g2d.fillRect(leftX + i, topY, sliceSize, GraphicsLegendConstants.GRADIENT_HEIGHT);
		}

		g2d.setColor(GraphicsLegendConstants.FOREGROUND);
		// The outline is drawn after the fill so that it lies on top of the slices.
		g2d.drawRect(leftX, topY, gradientWidth, GraphicsLegendConstants.GRADIENT_HEIGHT);
		curHeight += GraphicsLegendConstants.GRADIENT_HEIGHT;


		FontRenderContext frc = g2d.getFontRenderContext();
		String startString = ColorGradientEndpointFormatting.getFormattedStart(colorGradientModel, numberFormat);
		final GlyphVector startGv = font.createGlyphVector(frc, startString);
		// The baseline is the top of the bar, plus the bar height, plus the label's logical
		// height, which puts the text just under the bar.
		final double heightOfMin = startGv.getLogicalBounds().getHeight();
		g2d.drawGlyphVector(startGv, leftX, (float)(topY + curHeight + heightOfMin));

		String endString = ColorGradientEndpointFormatting.getFormattedEnd(colorGradientModel, numberFormat);
		final GlyphVector endGv = font.createGlyphVector(frc, endString);
		final Rectangle2D endGvBounds = endGv.getLogicalBounds();
		// The end label is right-aligned. With leftX 10, width 100 and a label 24.4 wide, 85.6
		// rounds to 86.
		final int maxStartX = (int) Math.round(leftX + gradientWidth - endGvBounds.getWidth());
		final double heightOfMax = endGvBounds.getHeight();
		// heightOfMin is used on purpose so that both labels share the start label's baseline.
		g2d.drawGlyphVector(endGv, maxStartX, (float)(topY + curHeight + heightOfMin));

		// The int += truncates. With a bar height of 20 and a taller label of 15.8, the result is
		// 35.
		curHeight += Math.max(heightOfMin, heightOfMax);

		return new GradientDrawResult(curHeight);

	}

	public static class GradientDrawResult {
		private final int height;

		public GradientDrawResult(int height) {
			this.height = height;
		}

		public int getHeight() {
			return height;
		}
	}
}
