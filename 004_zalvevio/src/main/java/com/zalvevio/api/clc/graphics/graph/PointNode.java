/*
 * Draws one data series as dots in a continuous-axis plot and finds which dots lie near the mouse.
 * redraw caches the common dot type and color. internalDraw then works out a sampling step and the
 * range of indices in view, stores them in step, firstVisible and lastVisible, and hands them to
 * draw, which places each dot through drawDot. The mouse listener, getIndex and getMultipleIndices
 * scan that same stored range, so hit testing covers the dots of the last draw. Subclasses vary
 * per-point type, color, label and tooltip by overriding the protected getters.
 */
package com.zalvevio.api.clc.graphics.graph;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.graphics.common.ContinuousAxisPlotSeriesNode;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingNodeEnvironment;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.event.MouseEvent;
import java.awt.geom.AffineTransform;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.swing.event.MouseInputAdapter;

public class PointNode extends ContinuousAxisPlotSeriesNode implements GraphContentInterface {
	protected final DataSeries dataSeries;
	protected final SinglePlotSettingWithDot plotSetting;
	protected final AxisRange horRange;
	protected final AxisRange verRange;
	/**
	 * The ranges the axes show, against which subclasses clip and filter what they draw.
	 */
	protected final AxisRange axisAdjustedHorRange;
	protected final AxisRange axisAdjustedVerRange;
	protected DotType commonDotType;
	protected Color commonDotColor;

	/**
	 * Until the first draw the range is empty (0 to -1), so every scan loop runs zero times and no
	 * dot is hit.
	 */
	protected int firstVisible = 0;
	protected int lastVisible = -1;
	protected int step = 1;
	/**
	 * Shared by every PointNode for tooltip numbers; when it is a DecimalFormat the static block
	 * gives it three decimals, so 2 prints as 2.000 in a locale using a period.
	 */
	protected final static NumberFormat nf = NumberFormat.getNumberInstance();

	static {
		if (nf instanceof DecimalFormat) {
			((DecimalFormat) nf).applyPattern("0.000");
		}
	}

	/**
	 * Without an environment no mouse listener is registered and no tooltips appear.
	 */
	public PointNode(final DataSeries dataSeries, final AxisRange horRange,
			final AxisRange verRange, final SinglePlotSettingWithDot plotSetting) {
		this.dataSeries = dataSeries;
		this.horRange = horRange;
		this.verRange = verRange;
		this.axisAdjustedHorRange = horRange;
		this.axisAdjustedVerRange = verRange;
		this.plotSetting = plotSetting;
	}

	/**
	 * Requires a non-null environment and registers a listener that shows a tooltip for the
	 * nearest dot under the mouse.
	 */
	public PointNode(final DataSeries dataSeries, final AxisRange horRange,
			final AxisRange verRange, final SinglePlotSettingWithDot plotSetting,
			final PointNodeEnvironment environment) {
		this(dataSeries, horRange, verRange, plotSetting);
		Objects.requireNonNull(environment, "environment must be set");
		addMouseListener(dataSeries, environment);
	}

	protected void addMouseListener(final DataSeries dataSeries,
			final PointNodeEnvironment environment) {
		addMouseInputListener(new MouseInputAdapter() {

			@Override
			public void mouseMoved(MouseEvent event) {

				// The position is compared against the dots' draw coordinates, so it must be in
				// the same space.
				RelativeMousePosition pos = environment
						.getMousePosition(event);
				final double x = pos.getX();
				final double y = pos.getY();

				int minIndex = -1;
				// Only a dot strictly closer than 8 units counts; on a tie the lower index wins,
				// since a later dot must be strictly nearer to replace it.
				double minDist = 8; // maximum hit distance

				double last_x = 0;
				for (int dataIndex = firstVisible; dataIndex <= lastVisible; dataIndex += step) {
					double x2 = getDrawXForDataSeriesX(dataSeries
							.getX(dataIndex));
					double y2 = getDrawYForDataSeriesY(dataSeries
							.getY(dataIndex));
					double dist = Math.hypot(x - x2, y - y2);
					if (dist < minDist) {
						minDist = dist;
						minIndex = dataIndex;
					}
					last_x = x2;
				}

				if (minIndex != -1) {
					// The tooltip sits 25 pixels above the pointer, with this adapter as owner,
					// the same object mouseExited passes to removeToolTip.
					environment.setToolTip(this, event.getX(), event.getY()
							- 25, getToolTipText(minIndex));
				} else {
					environment.removeToolTip(this);
				}
			}

			// Returns null when the node has no tooltip for the index; otherwise appends only y
			// for function plots, else (x, y), e.g. tooltip A at (2, 3) gives A : (2.000, 3.000).
			private String getToolTipText(int index) {
				final String toolTip = PointNode.this.getToolTip(index);
				if (toolTip == null) {
					return null;
				}
				return environment.isFunctionPlot() ? toolTip + " : "
						+ getFormattedY(index) : toolTip + " : "
						+ getFormattedXandY(index);
			}

			@Override
			public void mouseExited(MouseEvent event) {
				environment.removeToolTip(this);
			}
		});
	}

	/**
	 * Returns the nearest visible dot within 8 units of the draw position (x, y), or -1 if none,
	 * scanning the range and step of the last draw.
	 */
	public int getIndex(double x, double y) {
		int minIndex = -1;
		double minDist = 8; // maximum hit distance

		double last_x = 0;
		for (int dataIndex = firstVisible; dataIndex <= lastVisible; dataIndex += step) {
			double x2 = getDrawXForDataSeriesX(dataSeries.getX(dataIndex));
			double y2 = getDrawYForDataSeriesY(dataSeries.getY(dataIndex));
			double dist = Math.hypot(x - x2, y - y2);
			if (dist < minDist) {
				minDist = dist;
				minIndex = dataIndex;
			}
			last_x = x2;
		}
		return minIndex;
	}

	/**
	 * Collects every visible dot within 8 units of (x, y) in ascending index order; the bound
	 * stays fixed, so all close dots are kept, and the list is empty when none is.
	 */
	public List<Integer> getMultipleIndices(double x, double y) {
		double minDist = 8; // maximum hit distance

		double last_x = 0;

		List<Integer> indices = new ArrayList<>();
		for (int dataIndex = firstVisible; dataIndex <= lastVisible; dataIndex += step) {
			double x2 = getDrawXForDataSeriesX(dataSeries.getX(dataIndex));
			double y2 = getDrawYForDataSeriesY(dataSeries.getY(dataIndex));
			double dist = Math.hypot(x - x2, y - y2);
			if (dist < minDist) {
				indices.add(dataIndex);
			}
			last_x = x2;
		}

		return indices;
	}

	protected final String getFormattedY(int i) {
		return nf.format(dataSeries.getY(i));
	}

	protected final String getFormattedXandY(int i) {
		return '(' + nf.format(dataSeries.getX(i)) + ", "
				+ nf.format(dataSeries.getY(i)) + ')';
	}

	/**
	 * draw and drawDot read these cached fields, so changes to the plot setting show only after
	 * redraw.
	 */
	@Override
	public void redraw() {
		commonDotType = getCommonDotType();
		commonDotColor = getCommonDotColor();
		repaint();
	}

	/**
	 * A subclass returning null here makes drawDot call getDotType per index; null from
	 * getCommonDotColor likewise makes it call getDotColor per dot.
	 */
	protected DotType getCommonDotType() {
		return plotSetting.getDotType();
	}

	protected Color getCommonDotColor() {
		return plotSetting.getColor();
	}

	protected DotType getDotType(int i) {
		return plotSetting.getDotType();
	}

	protected Color getDotColor(int i) {
		return plotSetting.getColor();
	}

	/**
	 * A non-null name is drawn as a label beside the dot; null draws none.
	 */
	protected String getName(int i) {
		return null;
	}

	public String getToolTip(int i) {
		return null;
	}

	/**
	 * At most about one dot per drawing unit: 1000 points over width 250 give step 4, 1001 points
	 * give 5, and the step never drops below 1, even for an empty series.
	 */
	protected int getXStep(int length, double scaleX) {
		return Math.max(1, (int) Math.ceil(length / scaleX));
	}

	@Override
	protected final DrawingResult internalDraw(Graphics2D g2,
			boolean isPartial, DrawingLayer layer, double x, double xs,
			double y, double ys) {

		// Nothing is drawn when the requested region starts at or past the node's width or height,
		// or ends at or before 0.
		if (scaleX <= Math.ceil(x) || scaleY <= Math.ceil(y)
				|| Math.floor(xs) <= 0.0 || Math.floor(ys) <= 0.0) {
			// do nothing this will not be visible
			return DrawingResult.NORMAL;
		} else {
			step = getXStep(dataSeries.getLength(), scaleX);
			// Each end is widened by one step so dots only partly inside are drawn; step 2 with
			// search results 10 and 20 gives 8 to 22 before clamping.
			firstVisible = getDataSeriesXForDrawX(x) - step;
			// handle that firstVisible might become negative
			firstVisible = Math.max(0, firstVisible);
			lastVisible = getDataSeriesXForDrawX(xs) + step;
			// handle that lastVisible might become bigger than
			// dataSeries.getLength()-1
			lastVisible = Math.min(dataSeries.getLength() - 1, lastVisible);

			// A horizontal range narrows the indices to those from the first x not below its min
			// through the first x not below its max.
			if (horRange != null) {
				firstVisible = Math.max(firstVisible,
						getIndexForDataSeriesX(horRange.getMin()));
				lastVisible = Math.min(lastVisible,
						getIndexForDataSeriesX(horRange.getMax()));
			}
			if (firstVisible >= dataSeries.getLength()) {
				// do nothing this will not be visible
				return DrawingResult.NORMAL;
			} else {
				draw(g2, step, firstVisible, lastVisible);
				return DrawingResult.NORMAL;
			}
		}
	}

	protected void draw(Graphics2D g2, int step, int firstVisible,
			int lastVisible) {
		if (commonDotType == DotType.NONE) {
			return;
		}
		// This transform is restored after every dot, so each translation starts from the same
		// base.
		AffineTransform at = g2.getTransform();
		if (commonDotColor != null) {
			g2.setColor(commonDotColor);
		}
		// When there is no vertical range or the whole y span lies inside it, all dots are drawn
		// unchecked; otherwise each y is tested, and the negated comparisons let NaN pass.
		if (verRange == null
				|| (!(dataSeries.getMinY() < verRange.getMin()) && !(verRange
						.getMax() < dataSeries.getMaxY()))) {
			for (int dataIndex = firstVisible; dataIndex <= lastVisible; dataIndex += step) {
				drawDot(g2, at, dataIndex);
			}
		} else {
			for (int dataIndex = firstVisible; dataIndex <= lastVisible; dataIndex += step) {
				double dataY = dataSeries.getY(dataIndex);
				if (verRange == null
						|| (!(dataY < verRange.getMin()) && !(verRange.getMax() < dataY))) {
					drawDot(g2, at, dataIndex);
				}
			}
		}
	}

	protected void drawDot(Graphics2D g2, AffineTransform at, int dataIndex) {
		double dx = getDrawXForDataSeriesX(dataSeries.getX(dataIndex));
		double dy = getDrawYForDataSeriesY(dataSeries.getY(dataIndex));
		// Dots whose draw position is infinite or NaN are skipped entirely.
		if (Double.isFinite(dx) && Double.isFinite(dy)) {
			g2.translate(dx, dy);
			DotType dotType = commonDotType;
			if (dotType == null) {
				dotType = getDotType(dataIndex);
			}

			if (commonDotColor == null) {
				g2.setColor(getDotColor(dataIndex));
			}
			String name = getName(dataIndex);
			dotType.draw(g2);
			if (name != null) {
				// The label sits right of and below the dot centre.
				g2.drawString(name, 7, 7);
			}

			g2.setTransform(at);
		}
	}

	/**
	 * Binary search for the first index whose draw x is not below drawX, or the length if none; it
	 * relies on draw x rising with index, e.g. draw xs 0, 10, 20, 30 and drawX 15 give 2.
	 */
	protected int getDataSeriesXForDrawX(double drawX) {
		int first = 0;
		int length = dataSeries.getLength();
		while (first < length) {
			int middle = (first + length) / 2;
			if (getDrawXForDataSeriesX(dataSeries.getX(middle)) < drawX) {
				first = middle + 1;
			} else {
				length = middle;
			}
		}
		return first;
	}

	/**
	 * The same search on raw data x, e.g. xs 1, 2, 3 with dataX 2.5 give 2.
	 */
	protected int getIndexForDataSeriesX(double dataX) {
		int first = 0;
		int length = dataSeries.getLength();
		while (first < length) {
			int middle = (first + length) / 2;
			if (dataSeries.getX(middle) < dataX) {
				first = middle + 1;
			} else {
				length = middle;
			}
		}
		return first;
	}

	/**
	 * isFunctionPlot picks between y-only and (x, y) values in the tooltip text.
	 */
	public interface PointNodeEnvironment extends DrawingNodeEnvironment,
			ToolTipCallback {
		boolean isFunctionPlot();
	}
}
