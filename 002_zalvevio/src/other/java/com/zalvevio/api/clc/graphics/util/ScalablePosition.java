package com.zalvevio.api.clc.graphics.util;

import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;

/**
 * A simple class encapsulating positional information for an {@link ChildDrawingNode}.
 * The term <em>full position</em> is used to describe the position taking both the fixed
 * and the scalable components into account.
 */
public class ScalablePosition
{
	/**
	 * These fields are package-private, so code in this package can change them directly.
	 */
	double fixedX;
	double fixedY;
	double scalableX;
	double scalableY;

	/** Creates a position from the current offsets of the given node.
	 *
	 * @param node the node to initialize with.
	 */
	public ScalablePosition(final ChildDrawingNode node)
	{
		// Captures the node's offsets at construction time. Later moves of the node are not
		// reflected here.
		this.fixedX = node.getOffsetX();
		this.fixedY = node.getOffsetY();
		this.scalableX = node.getScalableOffsetX();
		this.scalableY = node.getScalableOffsetY();
	}

	public ScalablePosition(final double fixedX, final double fixedY, final double scalableX, final double scalableY)
	{
		this.fixedX = fixedX;
		this.fixedY = fixedY;
		this.scalableX = scalableX;
		this.scalableY = scalableY;
	}

	public double getFixedX()
	{
		return fixedX;
	}

	public double getFixedY()
	{
		return fixedY;
	}

	public double getScalableX()
	{
		return scalableX;
	}

	public double getScalableY()
	{
		return scalableY;
	}

	/** Returns the full x position with respect to a given scale.
	 *
	 * @param scaleX the scale to get the position with respect to.
	 * @see #getFullY(double)
	 */
	public double getFullX(final double scaleX)
	{
		// For example, fixedX 5, scalableX 10 and scale 2 give a full x of 25.
		return fixedX + (scaleX * scalableX);
	}

	/** Returns the full y position with respect to a given scale.
	 *
	 * @param scaleY the scale to get the position with respect to.
	 * @see #getFullX(double)
	 */
	public double getFullY(final double scaleY)
	{
		return fixedY + (scaleY * scalableY);
	}

	/** Returns the distance between the given target and the full position
	 * of this instance. Equivalent to computing the Euclidean distance between
	 * the point (<code>x</code>,<code>y</code>) and
	 * ({@link #getFullX(double) getFullX(scaleX)},
	 * {@link #getFullY(double) getFullY(scaleY)}).
	 *
	 * @param x the x coordinate of the target.
	 * @param y the y coordinate of the target.
	 * @param scaleX the horizontal scale to get the distance with respect to
	 * @param scaleY the vertical scale to get the distance with respect to
	 * @return the distance between (<code>x</code>,<code>y</code>) and the
	 * full position of this instance.
	 * @see Math#sqrt(double)
	 */
	public double getDistance(final double x, final double y, final double scaleX, final double scaleY)
	{
		// For example, dx 3 and dy 4 give a distance of 5.
		final double dx = x - getFullX(scaleX);
		final double dy = y - getFullY(scaleY);
		return Math.sqrt((dx * dx) + (dy * dy));
	}

	@Override
	public String toString()
	{
		// Prints x first, then y, with each scalable part in brackets, e.g. "5.0 [10.0]; 0.0
		// [2.0]".
		return fixedX + " [" + scalableX + "]; " + fixedY + " [" + scalableY + "]";
	}
}	// End ScalablePosition class
