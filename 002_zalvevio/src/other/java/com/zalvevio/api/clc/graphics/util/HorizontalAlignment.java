package com.zalvevio.api.clc.graphics.util;

import java.awt.GridBagConstraints;
import java.awt.geom.Rectangle2D;

import javax.swing.SwingConstants;

/**
 * This enum is used to handle alignment along the horizontal axis.
 */
public enum HorizontalAlignment
{
	/** The origo is located left of the object. */
	LEFT("Left", SwingConstants.LEFT, GridBagConstraints.WEST)
	{
		// The box lies wholly right of the origin. For width 10, the left extent is 0 and the
		// right extent is 10.
		@Override
		public double getLeftExtent(final double width)
		{
			return 0;
		}

		@Override
		public double getRightExtent(final double width)
		{
			return width;
		}

		// x is returned unchanged, so the bounds' own minimum x is not compensated for.
		@Override
		public double adjust(final double x, final Rectangle2D bounds)
		{
			return x;
		}
	},
	/** The origo is located in the center of the object. */
	CENTER("Center", SwingConstants.CENTER, GridBagConstraints.CENTER)
	{
		// The box is split evenly about the origin. For width 10, each side is 5.
		@Override
		public double getLeftExtent(final double width)
		{
			return width / 2;
		}

		@Override
		public double getRightExtent(final double width)
		{
			return width / 2;
		}

		@Override
		public double adjust(final double x, final Rectangle2D bounds)
		{
			// Uses the centre rather than half the width, so bounds that do not start at 0 are
			// also centred. For bounds at 0 with width 10, x = 100 gives 95.
			return x - bounds.getCenterX();
		}
	},
	/** The origo is located right of the object. */
	RIGHT("Right", SwingConstants.RIGHT, GridBagConstraints.EAST)
	{
		@Override
		public double getLeftExtent(final double width)
		{
			return width;
		}

		@Override
		public double getRightExtent(final double width)
		{
			return 0;
		}

		@Override
		public double adjust(final double x, final Rectangle2D bounds)
		{
			// Uses the width only, not the minimum x. For x = 100 and width 10, the result is 90.
			return x - bounds.getWidth();
		}
	};

	private final String name;

	/** Corresponding {@link SwingConstants} value. */
	public final int swingConstant;

	/** Corresponding {@link GridBagConstraints} value for horizontal adjustment of components. */
	public final int gridBagConstraint;

	HorizontalAlignment(final String name, final int swingConstant, final int gridBagConstraint)
	{
		this.name = name;
		this.swingConstant = swingConstant;
		this.gridBagConstraint = gridBagConstraint;
	}

	/** Returns the extent to the left for a box of a given width and with this horizontal alignment.
	 *
	 * @param width the width of the box.
	 */
	public abstract double getLeftExtent(double width);

	/** Returns the extent to the right for a box of a given width and with this horizontal alignment.
	 *
	 * @param width the width of the box.
	 */
	public abstract double getRightExtent(double width);

	/** Adjusts an X coordinate for a box of the given bounds.
	 *
	 * @param x the x coordinate to adjust.
	 * @param bounds the box bounds.
	 * @return the adjusted x coordinate.
	 */
	public abstract double adjust(double x, Rectangle2D bounds);

	/**
	 * Returns the display name, not the constant name.
	 */
	@Override
	public String toString()
	{
		return name;
	}
}
