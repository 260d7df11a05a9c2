package com.zalvevio.api.clc.graphics.util;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

/**
 * A simple class encapsulating positional information for an {@link ChildDrawingNode}.
 * The distance of a ScalableVerticalPosition instance is computed only along the Y axis.
 * @see ScalablePosition#getDistance(double, double, double, double)
 */
public class ScalableVerticalPosition extends ScalablePosition
{
	public ScalableVerticalPosition(final ChildDrawingNode node)
	{
		super(node);
	}

	public ScalableVerticalPosition(final double fixedX, final double fixedY, final double scalableX, final double scalableY)
	{
		super(fixedX, fixedY, scalableX, scalableY);
	}

	@Override
	public double getDistance(final double x, final double y, final double scaleX, final double scaleY)
	{
		// x and scaleX are ignored, so horizontal movement never affects which position is chosen.
		// For example, y 10 against a full y of 4 gives 6.
		return Math.abs(y - getFullY(scaleY));
	}

	@Override
	public String toString()
	{
		// Only the fixed y part is printed.
		return "ScalableVerticalPosition[" + fixedY + "]";
	}
}
