/*
 * Builds the color gradient model for quality scores over the integer range 0 to 64 with the
 * BLUE_EARLY_BLACK_RED gradient, then resets it to factory values before returning it.
 */
package com.zalvevio.api.clc.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.graphics.components.ColorGradientManager;

public class SequenceQualityScoreGradientModels {

	public final static byte START_OF_RANGE = 0;
	public final static byte END_OF_RANGE = 64;

	public final static int SELECTED_INDEX_DEFAULT = 25;
	/**
	 * Evaluates to 0 + 64 × 0.3125 = 20.0, using the same factor as START_DEFAULT.
	 */
	public final static float DEFAULT_SELECTED_VALUE = START_OF_RANGE + END_OF_RANGE*0.3125f;

	public final static float START_DEFAULT = 0.3125f;
	public final static float END_DEFAULT = 1.0f;

	public static ColorGradientModel createQualityScoreGradientModel() {
		ColorGradientModel gradientModel = ColorGradientModel.begin()
				.startEndInteger(START_OF_RANGE, END_OF_RANGE)
				.defaultGradient(ColorGradientManager.BLUE_EARLY_BLACK_RED)
				.start(START_DEFAULT)
				.end(END_DEFAULT)
				.finish();
		// The freshly built model goes through setToFactory, so it is returned in its factory
		// state.
		setToFactory(gradientModel);
		return gradientModel;
	}

	public static void setToFactory(ColorGradientModel gradientModel) {
		gradientModel.setToFactory();
	}
}
