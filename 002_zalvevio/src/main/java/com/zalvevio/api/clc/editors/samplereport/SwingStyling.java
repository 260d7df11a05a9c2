/*
 * Shared font, size and color constants that the sample report Swing components read.
 */
package com.zalvevio.api.clc.editors.samplereport;

import java.awt.Color;

public class SwingStyling {

	public static final int HEADLINE_SIZE = 20;
	public static final String FONT = "Areal";
	public static final int CHART_TITLE_SIZE = 15;
	public static final Color BACKGROUND_COLOR = Color.WHITE;
	public static final int TEXT_SIZE = 15;

}
