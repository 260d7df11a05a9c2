package com.zalvevio.api.clc.plugins.editors.graphics.sequence.info;

import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;

import java.awt.Color;

/** Utility class of calculation of colors
 * @param <T> class for which the colors are calculated
 */
public final class ColorCalculator<T> {

	private final PositionalEvaluator<T> evaluator;
	private final ColorGradientModel bgColorModel;
	private final ColorGradientModel fgColorModel;

	/** Constructor
	 * @param evaluator the evaluator used to calculate point values
	 * @param bgColorModel the gradient model of the background color
	 * @param fgColorModel the gradient model of the foreground color
	 */
	public ColorCalculator(
		PositionalEvaluator<T> evaluator, ColorGradientModel bgColorModel,
		ColorGradientModel fgColorModel)
	{
		this.evaluator = evaluator;
		this.bgColorModel = bgColorModel;
		this.fgColorModel = fgColorModel;
	}

	/** Get the relative value of the argument context, i.e. the value
	 * offset by the minimum limit and divided by the difference between the
	 * maximum and the minimum limit.
	 * @param context the point context
	 * @param absPos is the absolute position for which to get the value
	 * @param direction the number of positions represented
	 * @return the relative value of the point value
	 */
	public float getRelativeValue(T context, int absPos, int direction)
	{
		float value = evaluator.getValue(context, absPos, direction);
		float min = evaluator.getMinimumLimit(context);
		float max = evaluator.getMaximumLimit(context);
		// Maps the value onto the limit range, e.g. value 15, min 10, max 30 gives 0.25. Values
		// outside the limits give results below 0 or above 1, and equal limits give NaN or
		// infinity.
		return (value-min)/(max-min);
	}

	/**
	 * Same mapping, but the value comes from the evaluator's getValueNoNan.
	 */
	protected float getRelativeValueNoNan(T context, int absPos, int direction)
	{
		float value = evaluator.getValueNoNan(context, absPos, direction);
		float min = evaluator.getMinimumLimit(context);
		float max = evaluator.getMaximumLimit(context);
		return (value-min)/(max-min);
	}

	/** Gets the background color
	 * @param tableContext the point context
	 * @param absPos is the absolute position for which to get the value
	 * @param direction the number of positions represented
	 * @return the <code>Color</code> or <code>null</code> if no color should
	 *         be applied
	 */
	public Color getBgColor(T tableContext, int absPos, int direction)
	{
		float rv = getRelativeValue(tableContext, absPos, direction);
		// A NaN relative value gives no color at all instead of a gradient color.
		return Float.isNaN(rv) ? null : bgColorModel.getColor(rv);
	}

	/** Gets the foreground color, if any (may be <code>null</code>)
	 * @param tableContext the point context
	 * @param absPos is the absolute position for which to get the value
	 * @param direction the number of positions represented
	 * @return the <code>Color</code> or <code>null</code> if no color should
	 *         be applied
	 */
	public Color getFgColor(T tableContext, int absPos, int direction)
	{
		float rv = getRelativeValue(tableContext, absPos, direction);
		return Float.isNaN(rv) ? null : fgColorModel.getColor(rv);
	}

}
