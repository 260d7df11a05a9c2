package com.zalvevio.api.clc.graphics.common;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.DataSeriesValueToPlotValue;
import com.zalvevio.api.clc.graphics.graph.GraphContentInterface;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * A simple abstract {@link ChildDrawingNode} for drawing the visual 'graphics' part of {@link GraphContentInterface},
 * with continuous axes.
 * 
 * It stores common parameters for the {@link AxisNode}s/scales and the axis origin.
 * <p>
 * It can find (to-draw) coordinates from GraphContent coordinates using {@link #getDrawXForDataSeriesX} and
 * {@link #getDrawYForDataSeriesY}.
 * It can find reversed coordinates (reversed from a draw point to a 'data series' point) using
 * {@link #reverseDataSeriesXForDrawX} and {@link #reverseDataSeriesYForDrawY}.
 * <p>
 * It is able to clip outer graphics done on the graphics object (see {@link #clipToRange}) wrt. X and Y range.
 */
public abstract class ContinuousAxisPlotSeriesNode extends ChildDrawingNode implements GraphContentInterface
{
	/**
	 * The step size for x values on the right side of the origin or from zero and to the left, in these units:
	 * The with-scale (a scale that scales draw points or sizes to a required scaling of the graph),
	 * the existing zoom and possibly a scale because of the axis type/scale type
	 */
	protected double stepSizeXscaleX;

	/**
	 * The step size for y values above the origin or from zero and down, in these units:
	 * The with-scale (a scale that scales draw points or sizes to a required scaling of the graph),
	 * the existing zoom and possibly a scale because of the axis type/scale type
	 */
	protected double stepSizeYscaleY;

	/**
	 * The x coordinate of the axis origin, in with-scale and existing zoom
	 */
	protected double originXscaleX;

	/**
	 * The y coordinate of the axis origin, in with-scale and existing zoom
	 */
	protected double originYscaleY;

	/**
	 * Tool for converting data series x values to plot values
	 */
	private DataSeriesValueToPlotValue dsToPlotValueX;

	/**
	 * Tool for converting data series y values to plot values
	 */
	private DataSeriesValueToPlotValue dsToPlotValueY;	


	/**
	 * Set the origin coordinates
	 * @param originX the x coordinate, in data series coordinates
	 * @param originY the y coordinate, in data series coordinates
	 */
	@Override
	public void setOrigin(final double originX, final double originY)
	{
		// scaleX and scaleY are read now, so the stored origin holds the scale in effect at this
		// call. After a scale change, setOrigin and setAxes must run again.
		originXscaleX = originX * scaleX;
		originYscaleY = originY * scaleY;
	}
	
	/**
	 * Set the axes
	 * @param xAxis
	 * @param yAxis
	 */
	@Override
	public void setAxes(final AxisNode xAxis, final AxisNode yAxis)
	{
		//The step size is the unit step size + the scaling: with-scale and existing zoom.
		stepSizeXscaleX = xAxis.getUnitStepSize() * scaleX;
		stepSizeYscaleY = yAxis.getUnitStepSize() * scaleY;

		// Set tool for converting data series x,y values to plot values
		dsToPlotValueX = DataSeriesValueToPlotValue.getFromScaleType(xAxis.getAxisScaleType());
		// Until setAxes has run, both converters are null, so every draw and reverse conversion
		// below needs setAxes to have been called first.
		dsToPlotValueY = DataSeriesValueToPlotValue.getFromScaleType(yAxis.getAxisScaleType());
	}

	/**
	 * Gets the draw x coordinate (x in the drawing graphics object, in draw units) from
	 * an x coordinate value in data series units.
	 * <p>
	 * Note that there can be a 2D zoom scale and often also a 2D 'with-scale' scaling (a scale that scales draw points
	 * or sizes to the required scaling of the graph) set because of being set on during this drawing.
	 * 
	 * @param valueX the x coordinate in data series units
	 * @return the draw x coordinate in drawing units and with the existing zoom and with-scale
	 */
	protected double getDrawXForDataSeriesX(final double valueX)
	{
		final double plotX = dsToPlotValueX.getForPlot(valueX);
		// Example: origin 50, step 10 and a plot value of 3 give draw x 80.
		final double drawX = originXscaleX + plotX * stepSizeXscaleX;
		return drawX;
	}
	
	/**
	 * Gets the draw y coordinate (y in the drawing graphics object, in draw units) from
	 * an y coordinate value in data series units.
	 * <p>
	 * Note that there can be a 2D zoom scale and often also a 2D 'with-scale' scaling (a scale that scales draw points
	 * or sizes to the required scaling of the graph) set because of being set on during this drawing.
	 * 
	 * @param valueY the y coordinate in data series units
	 * @return the draw y coordinate in drawing units and with the existing zoom and with-scale
	 */
	protected double getDrawYForDataSeriesY(final double valueY)
	{
		final double plotY = dsToPlotValueY.getForPlot(valueY);
		// Subtracted because draw y grows downwards: origin 200, step 10 and plot value 3 give
		// draw y 170, above the origin.
		final double drawY = originYscaleY - plotY * stepSizeYscaleY;
		return drawY;
	}

	/**
	 * Reverse an x coordinate value (in data series units) from a draw point,
	 * i.e. from 'draw x', 'an x coordinate in data series units' is found.
	 * 
	 * @param drawX a draw x coordinate value
	 * @return an x coordinate value in data series units
	 */
	protected double reverseDataSeriesXForDrawX(final double drawX)
	{
		// Exact inverse of getDrawXForDataSeriesX: draw x 80 with origin 50 and step 10 gives plot
		// value 3 before the scale type is undone. A step size of zero gives an infinite or NaN
		// value, not an exception.
		final double plotX = (drawX - originXscaleX) / stepSizeXscaleX;
		final double valueX = dsToPlotValueX.reverseGetValue(plotX);
		return valueX;
	}

	/**
	 * Reverse an y coordinate value (in data series units) from a draw point,
	 * i.e. from 'draw y', 'an y coordinate in data series units' is found.
	 * 
	 * @param y a draw y coordinate value
	 * @return an y coordinate value in data series units
	 */
	protected double reverseDataSeriesYForDrawY(final double y)
	{
		// Origin minus y mirrors the downward draw direction: y 170 with origin 200 and step 10
		// gives plot value 3.
		final double plotY = (originYscaleY - y) / stepSizeYscaleY;
		final double valueY = dsToPlotValueY.reverseGetValue(plotY);
		return valueY;
	}
	
	/**
	 * Finds the clipping shape for a {@link Graphics2D} object 'clipping off' drawing outside
	 * a given x range and y range.
	 * @param g2d the graphics object in question
	 * @param horRange the x range
	 * @param verRange the y range
	 */
	protected void clipToRange(final Graphics2D g2d, final AxisRange horRange, final AxisRange verRange)
	{
		double clipMinX = getDrawXForDataSeriesX(horRange.getMin());
		double clipMinY = getDrawYForDataSeriesY(verRange.getMin());
		final double clipMaxX = getDrawXForDataSeriesX(horRange.getMax());
		final double clipMaxY = getDrawYForDataSeriesY(verRange.getMax());
		
		// The maximum y maps to the smaller draw y, so it is the top edge. Example: y range 0 to
		// 10 with origin 200 and step 10 gives top 100 and height 100.
		final Rectangle2D.Double clip = new Rectangle2D.Double(clipMinX, clipMaxY, clipMaxX - clipMinX, clipMinY - clipMaxY);
		
		// Graphics2D.clip intersects with the existing clip, so callers that draw outside the
		// range afterwards must save and restore the clip themselves.
		g2d.clip(clip);
	}
}
