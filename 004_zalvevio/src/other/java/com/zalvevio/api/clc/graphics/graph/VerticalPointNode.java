/*
 * Draws the points of one data series as dots, maps data coordinates to drawing coordinates, and
 * finds the points near a mouse position. internalDraw finds the visible index window by binary
 * search over the Y values and stores it in firstVisible, lastVisible and step. It then passes
 * that window to draw, which calls drawDot for each point. The hit tests and the tooltip listener
 * walk the same stored window, so they only see points from the last draw. setOrigin and setAxes
 * fill the cached products that the mapping methods read, and redraw refreshes the cached dot type
 * and color that draw uses.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import javax.swing.event.MouseInputAdapter;

public class VerticalPointNode extends ChildDrawingNode implements
		GraphContentInterface {

	protected final DataSeries dataSeries;
	protected final AxisRange horRange;
	protected final AxisRange verRange;
	private final SinglePlotSetting plotSetting;
	protected DotType commonDotType;
	protected Color commonDotColor;
	private double originX, originY;
	private double stepSizeX, stepSizeY;
	/**
	 * Cached products of origin or step size with scale, read by the mapping methods; setOrigin
	 * and setAxes recompute them, and both must run before the mappings give drawing coordinates.
	 */
	private double originXscaleX = originX * scaleX;
	private double originYscaleY = originY * scaleY;
	private double stepSizeXscaleX = stepSizeX * scaleX;
	private double stepSizeYscaleY = stepSizeY * scaleY;

	/**
	 * Index window and stride from the last internalDraw, which the hit tests reuse; before any
	 * draw these keep their initial values, so only index 0 is examined.
	 */
	protected int firstVisible, lastVisible;
	protected int step = 1;
	/**
	 * Formats Y values in tooltips; the constructor sets three decimals when the platform returns
	 * a DecimalFormat.
	 */
	protected final NumberFormat nf = NumberFormat.getNumberInstance();

	public VerticalPointNode(DataSeries dataSeries, AxisRange horRange,
			AxisRange verRange, SinglePlotSetting plotSetting) {
		this(dataSeries, horRange, verRange, plotSetting, null);
	}

	public VerticalPointNode(
			final DataSeries dataSeries, 
			AxisRange horRange, 
			AxisRange verRange, 
			SinglePlotSetting plotSetting,
			final ToolTipCallback tooltipCallback) {
		
		if (nf instanceof DecimalFormat) {
			DecimalFormat df = (DecimalFormat) nf;
			df.applyPattern("0.000");
		}

		this.dataSeries = dataSeries;
		this.horRange = horRange;
		this.verRange = verRange;
		this.plotSetting = plotSetting;
		
		// The listener is added only when a callback is given, so nodes built with the
		// four-argument constructor show no tooltips.
		if( tooltipCallback != null ) addMouseListener(dataSeries, tooltipCallback);
	}
	
	protected void addMouseListener(final DataSeries dataSeries, final ToolTipCallback toolTipCallback) {
		
		final MouseInputAdapter mouseInputAdapter = new MouseInputAdapter() {
			@Override
			public void mouseMoved(MouseEvent e) {
				final RelativeMousePosition rmp = toolTipCallback.getMousePosition(e);
				final double mouseX = rmp.getX();
				final double mouseY = rmp.getY();
				
				// Finds the nearest visible point within 8 pixels of the mouse; the strict
				// comparison excludes points exactly 8 away, and on equal distance the lower index
				// is kept.
				int maxIndex = -1;
				double maxDist = 8d;
				double tmp = 0;
				for (int i = firstVisible; i <= lastVisible; i += step) {
					tmp = Math.hypot(mouseX - getDrawXForDataSeriesX(dataSeries.getX(i)), mouseY - getDrawYForDataSeriesY(dataSeries.getY(i)));
					if (tmp < maxDist) {
						maxDist = tmp;
						maxIndex = i;
					}
				}
				// The tooltip is placed 25 pixels above the cursor; when no point is close enough,
				// the previous tooltip is removed.
				if (maxIndex != -1)
					toolTipCallback.setToolTip(this, e.getX(), e.getY() - 25, getToolTipText(maxIndex));
				else
					toolTipCallback.removeToolTip(this);
			}
			
			private String getToolTipText( int index ) {
				final String toolTip = VerticalPointNode.this.getToolTip(index);
				// When a subclass gives no tooltip text, null is returned here and passed on to
				// setToolTip.
				if(toolTip == null) return null;
				return toolTip + " : " + nf.format(VerticalPointNode.this.dataSeries.getY(index));
			}
			
			@Override
			public void mouseExited(MouseEvent me) {
				toolTipCallback.removeToolTip(this);
			}
		};
		addMouseInputListener(mouseInputAdapter);
		
	}

	/**
	 * Uses the same 8-pixel nearest search as the tooltip listener, with x and y in drawing
	 * coordinates, and returns -1 when nothing is that close.
	 */
	public int getIndex(double x, double y) {
		int maxIndex = -1;
		double maxDist = 8;
		double tmp = 0;
		for (int i = firstVisible; i <= lastVisible; i += step) {
			tmp = Math.hypot(x - getDrawXForDataSeriesX(dataSeries.getX(i)), y - getDrawYForDataSeriesY(dataSeries.getY(i)));
			if (tmp < maxDist) {
				maxDist = tmp;
				maxIndex = i;
			}
		}
		return maxIndex;
	}

	/**
	 * Collects every stepped visible index within 8 pixels, in ascending order, instead of only
	 * the nearest one.
	 */
	public List<Integer> getMultipleIndices(double x, double y) {
		double maxDist = 8;
		double tmp = 0;

		List<Integer> indices = new ArrayList<>();

		for (int i = firstVisible; i <= lastVisible; i += step) {
			tmp = Math.hypot(x - getDrawXForDataSeriesX(dataSeries.getX(i)), y - getDrawYForDataSeriesY(dataSeries.getY(i)));
			if (tmp < maxDist) {
				indices.add(i);
			}
		}
		return indices;
	}

	
	@Override
	public void redraw() {
		// draw and drawDot read these cached values; a null from an override makes drawDot ask
		// getDotType or getDotColor for each point.
		commonDotType = getCommonDotType();
		commonDotColor = getCommonDotColor();
		repaint();
	}
	
    protected DotType getCommonDotType() {
		// Use the plot setting as default
		return plotSetting.getDotType();
	}

	protected Color getCommonDotColor() {
		// Use the plot setting as default
		return plotSetting.getDotColor();
	}

	// called if commonDotType is null
	protected DotType getDotType(int i) {
		return plotSetting.getDotType();
	}

	// called if commonDotColor is null
	protected Color getDotColor(int i) {
		return plotSetting.getDotColor();
	}

	// called if commonDotType is not NONE
	protected String getName(int i) {
		return null;
	}

	// called if the mouse moves near a data point
	public String getToolTip(int i) {
		return null;
	}

	
	protected int getYStep(double pixels) {
		// The stride gives about one point per pixel of Y span: a span of 1000 over 200 pixels
		// gives ceil(5.0) = 5, and a span smaller than the pixel count gives 1.
		final int yStep = Math.max(1, (int) Math.ceil((dataSeries.getMaxY() - dataSeries.getMinY()) / pixels));
		return yStep;
	}
	

	@Override
	public void setOrigin(double originX, double originY) {
		this.originX = originX;
		this.originY = originY;
		originXscaleX = originX * scaleX;
		originYscaleY = originY * scaleY;
	}

	@Override
	public void setAxes(AxisNode horizontalAxis, AxisNode verticalAxis) {
		stepSizeX = horizontalAxis.getUnitStepSize();
		stepSizeY = verticalAxis.getUnitStepSize();
		stepSizeXscaleX = stepSizeX * scaleX;
		stepSizeYscaleY = stepSizeY * scaleY;
	}

	@Override
	protected final DrawingResult internalDraw(Graphics2D g, boolean renderingQuality, DrawingLayer layer, double x1, double x2, double y1, double y2) {
		// Skips drawing when the requested region lies wholly outside 0..scaleX horizontally or
		// 0..scaleY vertically.
		if (scaleX <= Math.ceil(x1)) return DrawingResult.NORMAL;
		if (scaleY <= Math.ceil(y1)) return DrawingResult.NORMAL;
		if (Math.floor(x2) <= 0) return DrawingResult.NORMAL;
		if (Math.floor(y2) <= 0) return DrawingResult.NORMAL;
		
		step = getYStep(scaleY);
		// A larger draw Y means a smaller data Y, so y2 gives the low index and y1 the high one;
		// each end is widened by one step and clamped to the series bounds.
		firstVisible = Math.max(0, getDataSeriesYForDrawY(y2) - step);
		lastVisible = Math.min(dataSeries.getLength() - 1, getDataSeriesYForDrawY(y1) + step);
		
		if (verRange != null) {			
			// The vertical range narrows the window further through a lower-bound search on the Y
			// values.
			firstVisible = Math.max(firstVisible, getIndexForDataSeriesY(verRange.getMin()));
			lastVisible = Math.min(lastVisible, getIndexForDataSeriesY(verRange.getMax()));
		}

		// Nothing is drawn when the window starts past the end, for example when the series is
		// empty.
		if (dataSeries.getLength() <= firstVisible) return DrawingResult.NORMAL;
		
		draw(g, step, firstVisible, lastVisible);
		return DrawingResult.NORMAL;
	}

	protected void draw(Graphics2D g, int step, int firstIndex, int lastIndex) {
		if (commonDotType == DotType.NONE)
			return;
		final AffineTransform at = g.getTransform();
		
		if (commonDotColor != null)
			g.setColor(commonDotColor);
		
		// When no horizontal range is set, or the whole X extent of the series lies inside it,
		// points are drawn without per-point checks; otherwise each X is tested against the range.
		if (horRange == null || !(dataSeries.getMinX() < horRange.getMin() || horRange.getMax() < dataSeries.getMaxX())) {
			for (int i = firstIndex; i <= lastIndex; i += step) {
				drawDot(g, at, i);
			}
		}
		else for (int i = firstIndex; i <= lastIndex; i += step) {
			final double x = dataSeries.getX(i);
			if (horRange == null || (!(x < horRange.getMin()) && !(horRange.getMax() < x))) {
				drawDot(g, at, i);
			}
		}
	}
	
	
	protected void drawDot(Graphics2D g, AffineTransform at, int i) {
		// Each dot is drawn at the origin after translating to its point, and the saved transform
		// is restored afterwards so translations do not add up across the loop.
		g.translate(getDrawXForDataSeriesX(dataSeries.getX(i)), getDrawYForDataSeriesY(dataSeries.getY(i)));
		
		DotType dt = commonDotType != null ? commonDotType : getDotType(i);
		
		if( commonDotColor == null )
			g.setColor(getDotColor(i));
		
		String name = getName(i);
		if( name != null )
		{
			dt.draw(g, name);
		} else {
			dt.draw(g);
		}
		
		g.setTransform(at);
	}
	
	

	/**
	 * Binary search for the first index whose draw Y is not greater than drawY, assuming Y values
	 * ascend with index. With Y values 0, 1, 2, origin product 100 and step product 10, the draw
	 * Ys are 100, 90, 80, and drawY 85 returns 2. It returns the length when no index qualifies.
	 */
	protected int getDataSeriesYForDrawY(double drawY) {
		int l = 0;
		int r = dataSeries.getLength();
		int mid;
		while (l < r) {
			mid = (l + r) / 2;
			if (drawY < getDrawYForDataSeriesY(dataSeries.getY(mid)))
				l = mid + 1;
			else
				r = mid;
		}
		return l;
	}

	/**
	 * Lower bound: returns the first index whose Y is at least dataSeriesY, or the length if all
	 * are smaller; Y values must ascend with index.
	 */
	protected int getIndexForDataSeriesY(double dataSeriesY) {
		int l = 0;
		int r = dataSeries.getLength();
		int mid;
		while (l < r) {
			mid = (l + r) / 2;
			if (dataSeries.getY(mid) < dataSeriesY) {
				l = mid + 1;
			} else
				r = mid;
		}
		return l;
	}

	protected double getDrawXForDataSeriesX(double dataSeriesX) {
		return originXscaleX + dataSeriesX * stepSizeXscaleX;
	}

	/**
	 * Draw Y decreases as data Y grows; the two reverse methods below undo these mappings.
	 */
	protected double getDrawYForDataSeriesY(double dataSeriesY) {
		return originYscaleY - dataSeriesY * stepSizeYscaleY;
	}

	protected double reverseDataSeriesXForDrawX(double drawX) {
		return (drawX - originXscaleX) / stepSizeXscaleX;
	}

	protected double reverseDataSeriesYForDrawY(double drawY) {
		return (originYscaleY - drawY) / stepSizeYscaleY;
	}


}
