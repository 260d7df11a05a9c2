/*
 * Shared legend colors and pixel sizes, where the semi-transparent colors are the base colors with
 * alpha replaced through getWithAlpha.
 */
package com.zalvevio.api.clc.graphics.graph.colorlegend;

import java.awt.Color;

public class GraphicsLegendConstants {
	public static final Color BACKGROUND = Color.WHITE;
    public static final Color SEMI_TRANSPARENT_BACKGROUND = getWithAlpha(BACKGROUND, 150);
	public static final Color FOREGROUND = Color.BLACK;
	public static final Color SEMI_TRANSPARENT_FOREGROUND = getWithAlpha(FOREGROUND, 50);

	public static final int WIDTH = 100;

	public static final int OUTER_MARGIN = 10;
	public static final int INNER_MARGIN = 10;
	public static final int GRADIENT_HEIGHT = 20;


	/**
	 * This keeps the RGB values and sets alpha on a 0–255 scale, so white with 150 becomes
	 * (255,255,255,150). Color throws IllegalArgumentException for an alpha outside that range.
	 */
	public static Color getWithAlpha(Color color, int alpha) {
		return new Color(color.getRed(), color.getGreen(), color.getBlue(), alpha);
	}
}
