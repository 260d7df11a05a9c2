/*
 * Draws a histogram series as filled rectangles, one for each data point whose Y value does not
 * terminate an interval, spanning from that point's X to the next point's X. redraw caches the
 * color from plotSetting and repaints, and internalDraw then uses it. The bar layout depends on
 * histogramType. SAME_DOMAIN splits each interval into histogramSeriesCount slices and puts this
 * series in slice histogramIndex. STACKED, for series after the first, uses plotAccessor to add up
 * the Y values of earlier histogram series at the same point and draws on top of that sum. A
 * series must end with a terminating point, because every bar needs the next X.
 */
package com.zalvevio.api.clc.graphics.composite.histogram;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotAsserts;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotSeriesSetting;
import com.zalvevio.api.clc.datatypes.graph.composite.CompositePlotType;
import com.zalvevio.api.clc.datatypes.graph.composite.HistogramSeriesChecks;
import com.zalvevio.api.clc.datatypes.graph.composite.HistogramSeriesSetting;
import com.zalvevio.api.clc.graphics.common.ContinuousAxisPlotSeriesNode;
import com.zalvevio.api.clc.graphics.composite.CompositePlotAccessor;
import com.zalvevio.api.clc.graphics.framework.DrawingLayer;
import com.zalvevio.api.clc.graphics.framework.DrawingResult;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Graphics node for histograms. Supports customized colors per series
 *
 */
public class HistogramSeriesNode extends ContinuousAxisPlotSeriesNode {

	private final CompositePlotAccessor plotAccessor;
	private final DataSeries dataSeries;
	private final SinglePlotSetting plotSetting;
	/**
	 * Position of this series among the histogram series: the slice number for SAME_DOMAIN, and
	 * how many earlier series lie below it for STACKED.
	 */
	private final int histogramIndex;
	private final int histogramSeriesCount;
	private final HistogramSeriesChecks.HistogramType histogramType;
	private final AxisRange horRange;
	private final AxisRange verRange;

	/**
	 * Stays null until redraw runs.
	 */
	private Color color;

	public HistogramSeriesNode(final CompositePlotAccessor plotAccessor, final DataSeries dataSeries, SinglePlotSetting plotSetting, int histogramIndex, int histogramSeriesCount, HistogramSeriesChecks.HistogramType histogramType, AxisRange horRange, AxisRange verRange) {
		this.plotAccessor = plotAccessor;
		this.dataSeries = dataSeries;
		this.plotSetting = plotSetting;
		this.histogramIndex = histogramIndex;
		this.histogramSeriesCount = histogramSeriesCount;
		this.histogramType = histogramType;
		this.horRange = horRange;
		this.verRange = verRange;
	}

	@Override
	public void redraw() {
		color = plotSetting.getColor();
		repaint();
	}

	@Override
	protected DrawingResult internalDraw(Graphics2D g2d, boolean drawOutline, DrawingLayer drawingLayer, double minX, double maxX, double minY, double maxY) {

		// While color is null, whatever color g2d already has is used.
		if (color != null) {
			g2d.setColor(color);
		}

		final int length = dataSeries.getLength();

		final int partitionCount = getPartitionCount();
		final int startIndex = getStartIndex();

		for (int i = 0; i < length; ++i) {
			final double valueY = dataSeries.getY(i);
			// Terminating points start no bar; they only give the end X of the bar before them.
			if (!HistogramSeriesSetting.isIntervalTerminate(valueY)) {
				// fix clip
				clipToRange(g2d, horRange, verRange);

				final double startValueX = dataSeries.getX(i);
				final double totalDrawStartX = getDrawXForDataSeriesX(startValueX);
				// A non-terminating last point has no next X, so its bar width cannot be found.
				if (i == length - 1) {
					throw new IllegalArgumentException("For histograms dataseries should be terminated with NaN");
				}
				final double endValueX = dataSeries.getX(i + 1);
				final double totalDrawEndX = getDrawXForDataSeriesX(endValueX);
				// Example: an interval from 100 to 160 px with 3 SAME_DOMAIN series gives 20 px
				// per slice; index 2 starts at 100 + 40 + 1 = 141 and ends at 160, so it is 19 px
				// wide.
				final double drawWidthPerSlice = (totalDrawEndX - totalDrawStartX) / partitionCount;
				// separate slices in pixels
				final double separation = 1.0;
				final double startDrawX = totalDrawStartX + startIndex * drawWidthPerSlice + separation;
				final double endDrawX = startDrawX + drawWidthPerSlice - separation;
				final double drawWidth = endDrawX - startDrawX;

				final double drawY;
				final double baseDrawY;
				if (HistogramSeriesChecks.HistogramType.STACKED == histogramType && histogramIndex > 0) {
					// estimate previous value
					double sumPrevValueY = 0.0D;
					int prevHistogramIndex = 0;
					// Walks the series in accessor order and counts only histogram series, adding
					// their Y at the same index i; it stops after histogramIndex of them, so only
					// the series below this one are summed. This relies on index i meaning the
					// same interval in every histogram series.
					for (int j = 0; j < plotAccessor.getSeriesCount(); ++j) {
						final CompositePlotSeriesSetting setting = plotAccessor.getSeriesSetting(j);
						if (CompositePlotType.HISTOGRAM == setting.getPlotType()) {
							// debug
							CompositePlotAsserts.assertStackedHistogramsHaveSameDomain();
							final DataSeries prevSeries = plotAccessor.getSeries(j);
							final double prevValueY = prevSeries.getY(i);
							// Terminating values in earlier series add nothing to the stack
							// height.
							if (!HistogramSeriesSetting.isIntervalTerminate(prevValueY)) {
								sumPrevValueY += prevValueY;
							}
							++prevHistogramIndex;
							if (prevHistogramIndex == histogramIndex) {
								break;
							}
						}
					}

					// The bar runs from the top of the stack below it to that top plus this
					// series' own value.
					drawY = getDrawYForDataSeriesY(sumPrevValueY + valueY);
					baseDrawY = getDrawYForDataSeriesY(sumPrevValueY);
				} else {
					// Non-stacked bars start from a Y value of zero.
					final double baseValueY = 0.0D;
					drawY = getDrawYForDataSeriesY(valueY);
					baseDrawY = getDrawYForDataSeriesY(baseValueY);
				}
				
				// Sorting the two draw positions keeps the height non-negative whichever side of
				// the base the value falls on, for example with a negative value.
				final double upperY = Math.min(drawY, baseDrawY);
				final double lowerY = Math.max(drawY, baseDrawY);
				final double drawHeight = lowerY - upperY;

				final Rectangle2D rectangle = new Rectangle2D.Double(startDrawX, upperY, drawWidth, drawHeight);

				g2d.fill(rectangle);
			}
		}

		return DrawingResult.NORMAL;
	}

	/**
	 * Only SAME_DOMAIN divides an interval; the other types fill it whole.
	 */
	private int getPartitionCount() {
		switch (histogramType) {
			case SINGLETON:
			case DISJOINT_DOMAINS:
			case STACKED:
				return 1;
			case SAME_DOMAIN:
				return histogramSeriesCount;
			default:
				throw new IllegalArgumentException("Unexpected histogram type " + histogramType);
		}
	}

	/**
	 * Slice offset inside the interval; SAME_DOMAIN shifts by this series' index.
	 */
	private int getStartIndex() {
		switch (histogramType) {
			case SINGLETON:
			case DISJOINT_DOMAINS:
			case STACKED:
				return 0;
			case SAME_DOMAIN:
				return histogramIndex;
			default:
				throw new IllegalArgumentException("Unexpected histogram type " + histogramType);
		}
	}
}
