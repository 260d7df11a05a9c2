/*
 * Exposes a plot as PlotSettings for export. Only legend visibility and the horizontal and
 * vertical axis ranges are read from the plot; every other answer is a fixed default, such as a
 * frame, black medium lines and the PDF tick lines. Subclasses extend it with plot-type-specific
 * settings and can reach the plot through getPlot.
 */
package com.zalvevio.base;

import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.graph.PlotCommons;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.SingleSeriesCommons;

import java.awt.Color;

public class PlotSettingsAdapter implements PlotSettings {

	private final Plot plot;

	public PlotSettingsAdapter(Plot plot) {
		this.plot = plot;
	}

	protected Plot getPlot() {
		return plot;
	}

	@Override
	public boolean hasFrame() {
		return true;
	}

	@Override
	public int getLegendPosition() {
		return -1;
	}

	@Override
	public boolean isShowLegend() {
		// Whether a legend appears is left to the per-plot default rule rather than to a stored
		// setting.
		return SingleSeriesCommons.isShowLegendPerDefault(plot);
	}

	@Override
	public TickType getTickType() {
		return PlotCommons.DEFAULT_TICK_TYPE;
	}

	@Override
	public TickLines getTickLines() {
		return PlotCommons.DEFAULT_TICK_LINES_PDF;
	}

	@Override
	public boolean isHorAxisAtZero() {
		return false;
	}

	@Override
	public boolean isVerAxisAtZero() {
		return false;
	}

	@Override
	public LineType getLineType() {
		return LineType.LINE;
	}

	@Override
	public Color getLineColor() {
		return Color.BLACK;
	}

	@Override
	public boolean isDrawXEqualsYLine() {
		return false;
	}

	@Override
	public boolean isDrawXEqualsZeroLine() {
		return false;
	}

	@Override
	public boolean isDrawYEqualsZeroLine() {
		return false;
	}

	@Override
	public LineWidth getLineWidth() {
		return LineWidth.MEDIUM;
	}

	@Override
	public AxisRange getHorRange() {
		// Ranges are read from the plot on every call, not cached.
		return plot.getPreferredAxisRangeX();
	}

	@Override
	public AxisRange getVerRange() {
		return plot.getPreferredAxisRangeY();
	}

	@Override
	public void cleanup() {
		// do nothing
	}

}
