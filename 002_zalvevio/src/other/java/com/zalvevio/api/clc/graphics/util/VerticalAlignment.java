package com.zalvevio.api.clc.graphics.util;

import java.awt.geom.Rectangle2D;

/**
 * This enum is used to handle alignment along the vertical axis.
 */
public enum VerticalAlignment
{
	/** The origo is located at the top of the object. */
	TOP("Top")
	{
		@Override
		public double adjust(final double y, final Rectangle2D bounds)
		{
			// Moves the baseline down by the full height, so the text hangs below y. For y 10 and
			// height 12, the result is 22.
			return y + bounds.getHeight();
		}
	},
	/** The origo is located in the middle of the object. */
	MIDDLE("Middle")
	{
		@Override
		public double adjust(final double y, final Rectangle2D bounds)
		{
			// Visual bounds of a glyph vector usually sit above the baseline, so centerY is
			// negative and y moves down. For bounds at -10 with height 10, y 20 becomes 25.
			return y - bounds.getCenterY();
		}
	},
	/** The origo is located at the bottom of the object. */
	BOTTOM("Bottom")
	{
		@Override
		public double adjust(final double y, final Rectangle2D bounds)
		{
			// y is used as the baseline, so descenders extend below it.
			return y;
		}
	};

	private final String name;

	VerticalAlignment(final String name)
	{
		this.name = name;
	}

	/** Adjusts a y coordinate for a box of the given bounds.
	 *
	 * @param y the y coordinate to adjust.
	 * @param bounds the bounds to use for adjusting.
	 * @return the adjusted y coordinate.
	 */
	public abstract double adjust(double y, Rectangle2D bounds);

	@Override
	public String toString()
	{
		return name;
	}
}
