/*
 * Builds a fixed catalogue of colour gradients as static constants, from AWT colours and lightened
 * versions of them, and hands them out through getGradients. The two private helpers lighten a
 * colour by blending each RGB component toward white by a fixed share. Static fields are set up in
 * textual order, so PURPLE and each _NON_UNIFORM/_UNIFORM pair must stay above the constants that
 * use them. DEFAULT_COLOR_GRADIENTS must stay below every gradient it lists; moving it higher
 * would pass a still-null field to List.of, which throws NullPointerException while the class
 * loads.
 */
package com.zalvevio.api.clc.graphics.components;

import java.awt.Color;
import java.util.List;

/**
 * Provider of various {@link ColorGradient}s (colour mapping schemes).
 * It can give 'all colour gradients'.
 */
public class ColorGradientManager
{	
	/**
	 * The colour purple
	 */
	private static final Color PURPLE = new Color(1f, 0f, 1f);

	/** BLUE_BLACK_RED */
	public static final SmoothColorGradient BLUE_BLACK_RED = SmoothColorGradient.ofColors(Color.BLUE, Color.BLACK, Color.RED);
	
	/** BLUE_BLACK_RED_STEP */
	public static final StepColorGradient BLUE_BLACK_RED_STEP = StepColorGradient.ofColors(Color.BLUE, Color.BLACK, Color.RED);

	/** BLUE_RED */
	public static final SmoothColorGradient BLUE_RED = SmoothColorGradient.ofColors(Color.BLUE, Color.RED);

	/** BLUE_PURPLE_RED */
	public static final SmoothColorGradient BLUE_PURPLE_RED = SmoothColorGradient.ofColors(Color.BLUE, PURPLE, Color.RED);

	/** BLUE_WHITE_RED */
	public static final SmoothColorGradient BLUE_WHITE_RED = SmoothColorGradient.ofColors(Color.BLUE, Color.WHITE, Color.RED);

	/** LIGHTER_BLUE_WHITE_RED */
	public static final SmoothColorGradient LIGHTER_BLUE_WHITE_RED = SmoothColorGradient.ofColors(getLighter(Color.BLUE), Color.WHITE, getLighter(Color.RED));

	/** BLACK_WHITE */
	public static final SmoothColorGradient BLACK_WHITE = SmoothColorGradient.ofColors(Color.BLACK, Color.WHITE);

	/** RED_WHITE */
	public static final SmoothColorGradient RED_WHITE = SmoothColorGradient.ofColors(Color.RED, Color.WHITE);

	/** BLUE_WHITE */
	public static final SmoothColorGradient BLUE_WHITE = SmoothColorGradient.ofColors(Color.BLUE, Color.WHITE);

	/** GREEN_WHITE */
	public static final SmoothColorGradient GREEN_WHITE = SmoothColorGradient.ofColors(Color.GREEN, Color.WHITE);

	/** LIGHTER_RED_WHITE */
	public static final SmoothColorGradient LIGHTER_RED_WHITE = SmoothColorGradient.ofColors(getLighter(Color.RED), Color.WHITE);

	/** LIGHTER_BLUE_WHITE */
	public static final SmoothColorGradient LIGHTER_BLUE_WHITE = SmoothColorGradient.ofColors(getLighter(Color.BLUE), Color.WHITE);

	/** LIGHTER_GREEN_WHITE */
	public static final SmoothColorGradient LIGHTER_GREEN_WHITE = SmoothColorGradient.ofColors(getLighter(Color.GREEN), Color.WHITE);

	/** BLACK_RED */
	public static final SmoothColorGradient BLACK_RED = SmoothColorGradient.ofColors(Color.BLACK, Color.RED);

	/** BLACK_GREEN */
	public static final SmoothColorGradient BLACK_GREEN = SmoothColorGradient.ofColors(Color.BLACK, Color.GREEN);

	/** BLACK_BLUE */
	public static final SmoothColorGradient BLACK_BLUE = SmoothColorGradient.ofColors(Color.BLACK, Color.BLUE);

	/** BLACK_RED_YELLOW */
	public static final SmoothColorGradient BLACK_RED_YELLOW = SmoothColorGradient.ofColors(Color.BLACK, Color.RED, Color.YELLOW);

	/** BLACK_RED_YELLOW_GREEN */
	public static final SmoothColorGradient BLACK_RED_YELLOW_GREEN = SmoothColorGradient.ofColors(Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN);

	/** RED_YELLOW_GREEN_CYAN_BLUE_PURPLE */
	public static final SmoothColorGradient RED_YELLOW_GREEN_CYAN_BLUE_PURPLE = SmoothColorGradient.ofColors(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, PURPLE);

	/** LIGHTER_RED_YELLOW_GREEN_CYAN_BLUE_PURPLE */
	public static final SmoothColorGradient LIGHTER_RED_YELLOW_GREEN_CYAN_BLUE_PURPLE = SmoothColorGradient.ofColors(
			getLighter(Color.RED), getLighter(Color.YELLOW), getLighter(Color.GREEN),
			getLighter(Color.CYAN), getLighter(Color.BLUE), getLighter(PURPLE));

	/** RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP */
	public static final StepColorGradient RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP = StepColorGradient.ofColors(Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, PURPLE);

	/** LIGHTER_RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP */
	public static final StepColorGradient LIGHTER_RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP = StepColorGradient.ofColors(
			getLighter(Color.RED), getLighter(Color.YELLOW), getLighter(Color.GREEN),
			getLighter(Color.CYAN), getLighter(Color.BLUE), getLighter(PURPLE));
	
	/** GREEN_RED */
	public static final SmoothColorGradient GREEN_RED = SmoothColorGradient.ofColors(Color.GREEN, Color.RED);
	
	/** BLUE_YELLOW */
	public static final SmoothColorGradient BLUE_YELLOW = SmoothColorGradient.ofColors(Color.BLUE, Color.YELLOW);
	
	/** RAINBOW */
	public static final ColorGradient RAINBOW = SmoothColorGradient.ofColors(getLittleLighter(Color.RED),
			                                    getLittleLighter(Color.YELLOW), getLittleLighter(Color.GREEN),
			                                    getLittleLighter(Color.CYAN), getLittleLighter(Color.BLUE),
			                                    getLittleLighter(PURPLE));
	

	/** BLUE_EARLY_BLACK_RED_NON_UNIFORM */
	private static final SmoothColorGradient BLUE_EARLY_BLACK_RED_NON_UNIFORM = SmoothColorGradient.ofColorsAndPositions(new Color[] {Color.BLUE, Color.BLACK, Color.RED}, new float[] {0f, 0.01f, 1f});
	/** BLUE_EARLY_BLACK_RED_UNIFORM */
	private static final SmoothColorGradient BLUE_EARLY_BLACK_RED_UNIFORM = SmoothColorGradient.ofColors(Color.BLUE, Color.BLACK, Color.RED);
	/** BLUE_EARLY_BLACK_RED */
	public static final SmoothColorGradient BLUE_EARLY_BLACK_RED = selectNonUniformOrUniform(BLUE_EARLY_BLACK_RED_NON_UNIFORM, BLUE_EARLY_BLACK_RED_UNIFORM);

	/** BLUE_LATE_BLACK_RED_NON_UNIFORM */
	private static final SmoothColorGradient BLUE_LATE_BLACK_RED_NON_UNIFORM = SmoothColorGradient.ofColorsAndPositions(new Color[] {Color.BLUE, Color.BLACK, Color.RED}, new float[] {0f, 0.99f, 1f});
	/** BLUE_LATE_BLACK_RED_UNIFORM */
	private static final SmoothColorGradient BLUE_LATE_BLACK_RED_UNIFORM = SmoothColorGradient.ofColors(Color.BLUE, Color.BLACK, Color.RED);
	/** BLUE_LATE_BLACK_RED */
	public static final SmoothColorGradient BLUE_LATE_BLACK_RED = selectNonUniformOrUniform(BLUE_LATE_BLACK_RED_NON_UNIFORM, BLUE_LATE_BLACK_RED_UNIFORM);

	/** BLUE_MOSTLY_BLACK_RED_NON_UNIFORM */
	private static final SmoothColorGradient BLUE_MOSTLY_BLACK_RED_NON_UNIFORM = SmoothColorGradient.ofColorsAndPositions(new Color[] {Color.BLUE, Color.BLACK, Color.BLACK, Color.RED}, new float[] {0f, 0.01f, 0.99f, 1f});
	/** BLUE_MOSTLY_BLACK_RED_UNIFORM */
	private static final SmoothColorGradient BLUE_MOSTLY_BLACK_RED_UNIFORM = SmoothColorGradient.ofColors(Color.BLUE, Color.BLACK, Color.BLACK, Color.RED);
	/** BLUE_MOSTLY_BLACK_RED */
	public static final SmoothColorGradient BLUE_MOSTLY_BLACK_RED = selectNonUniformOrUniform(BLUE_MOSTLY_BLACK_RED_NON_UNIFORM, BLUE_MOSTLY_BLACK_RED_UNIFORM);

	/** GREEN_MOSTLY_YELLOW_RED_NON_UNIFORM */
	private static final SmoothColorGradient GREEN_MOSTLY_YELLOW_RED_NON_UNIFORM = SmoothColorGradient.ofColorsAndPositions(new Color[] {Color.GREEN, Color.YELLOW, Color.YELLOW, Color.RED}, new float[] {0f, 0.01f, 0.99f, 1f});
	/** GREEN_MOSTLY_YELLOW_RED_UNIFORM */
	private static final SmoothColorGradient GREEN_MOSTLY_YELLOW_RED_UNIFORM = SmoothColorGradient.ofColors(Color.GREEN, Color.YELLOW, Color.YELLOW, Color.RED);
	/** GREEN_MOSTLY_YELLOW_RED */
	public static final SmoothColorGradient GREEN_MOSTLY_YELLOW_RED = selectNonUniformOrUniform(GREEN_MOSTLY_YELLOW_RED_NON_UNIFORM, GREEN_MOSTLY_YELLOW_RED_UNIFORM);
	
	
	/**
	 * An immutable list of the various default gradients, as defined in this class
	 */
	private static final List<ColorGradient> DEFAULT_COLOR_GRADIENTS = List.of(
			BLUE_BLACK_RED,
			BLUE_BLACK_RED_STEP,
			BLUE_RED,
			BLUE_PURPLE_RED,
			BLUE_WHITE_RED,
			LIGHTER_BLUE_WHITE_RED,
			BLACK_WHITE,
			RED_WHITE,
			BLUE_WHITE,
			GREEN_WHITE,
			LIGHTER_RED_WHITE,
			LIGHTER_BLUE_WHITE,
			LIGHTER_GREEN_WHITE,
			BLACK_RED,
			BLACK_GREEN,
			BLACK_BLUE,
			BLACK_RED_YELLOW,
			BLACK_RED_YELLOW_GREEN,
			RED_YELLOW_GREEN_CYAN_BLUE_PURPLE,
			LIGHTER_RED_YELLOW_GREEN_CYAN_BLUE_PURPLE,
			RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP,
			LIGHTER_RED_YELLOW_GREEN_CYAN_BLUE_PURPLE_STEP,
			GREEN_RED,
			BLUE_YELLOW,
			RAINBOW,
			BLUE_EARLY_BLACK_RED,
			BLUE_LATE_BLACK_RED,
			BLUE_MOSTLY_BLACK_RED,
			GREEN_MOSTLY_YELLOW_RED
			);
	

	/**
	 * Returns a copy of the default color gradients
	 * 
	 * @return a copy of the default color gradients
	 */
	public static ColorGradient[] getGradients()
	{
		// The list comes from List.of, so it cannot be changed. The array passed to toArray is
		// created at its exact size on every call and then filled, so each caller gets its own
		// array and may reorder or overwrite its slots without affecting the list or other
		// callers. The gradient objects inside the array are the same shared static instances, not
		// copies.
		return DEFAULT_COLOR_GRADIENTS.toArray(new ColorGradient[DEFAULT_COLOR_GRADIENTS.size()]);
	}
	
	/**
	 * Get a colour that is similar to the input one but lighter
	 * 
	 * @param color an input colour (not changed; expected not null)
	 * @return a similar colour that is lighter
	 */
	private static Color getLighter(final Color color)
	{
		// Passing null makes getColorComponents allocate a new array, so the input colour is never
		// touched. The array holds the colour components in the colour's own colour space, without
		// alpha. All colours given here are standard sRGB colours, so the array has three entries
		// in the range 0 to 1, which the three-argument constructor below relies on.
		final float rgb[] = color.getColorComponents(null);
		// Each component gets the same treatment, so the hue stays the same while the colour moves
		// toward white.
		for (int i = 0; i < rgb.length; i++)
		{
			// Maps each component c to c * 0.5 + 0.5, which is halfway between the component and
			// full white. Results fall between 0.5 and 1. For example, blue (0, 0, 1) becomes
			// (0.5, 0.5, 1), and black would become mid grey (0.5, 0.5, 0.5).
			rgb[i] = rgb[i] * 0.5f + 0.5f;
		}
		// The float constructor builds an opaque colour, with alpha 1. Any alpha the input had is
		// not carried over. The components stay within 0 to 1, so the constructor's range check
		// does not throw.
		return new Color(rgb[0], rgb[1], rgb[2]);
	}
	
	/**
	 * Get a colour that is similar to the input one but a little lighter
	 * 
	 * @param color an input colour (not changed; expected not null)
	 * @return a similar colour that is a little lighter
	 */
	private static Color getLittleLighter(final Color color)
	{
		// Same extraction as in getLighter: a freshly allocated component array, so the input
		// colour is left unchanged.
		final float rgb[] = color.getColorComponents(null);
		// The loop applies one blend to every component, which keeps the hue and only raises the
		// brightness.
		for (int i = 0; i < rgb.length; i++)
		{
			// Maps each component c to c * 0.75 + 0.25, a quarter of the way toward white and half
			// the lightening that getLighter applies. Results fall between 0.25 and 1. For
			// example, red (1, 0, 0) becomes (1, 0.25, 0.25), and RAINBOW is built from colours
			// lightened this way.
			rgb[i] = rgb[i] * 0.75f + 0.25f;
		}
		// The result is an opaque colour built from the blended components. It is always within
		// the constructor's valid 0 to 1 range because the blend cannot leave that range.
		return new Color(rgb[0], rgb[1], rgb[2]);
	}
	
	/**
	 * Decides whether to select a uniform or a non-uniform gradient
	 * 
	 * @param nonUniform the non uniform gradient
	 * @param uniform the uniform gradient
	 * @return the uniform gradient
	 */
	private static SmoothColorGradient selectNonUniformOrUniform(final SmoothColorGradient nonUniform, final SmoothColorGradient uniform)
	{
		// The nonUniform argument is not read, so BLUE_EARLY_BLACK_RED, BLUE_LATE_BLACK_RED,
		// BLUE_MOSTLY_BLACK_RED and GREEN_MOSTLY_YELLOW_RED each hold the same instance as their
		// _UNIFORM partner. These are evenly spaced gradients, and the position arrays such as 0,
		// 0.01, 1 do not affect what getGradients returns.
		return uniform;
	}
	
}
