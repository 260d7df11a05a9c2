/*
 * Exports a function plot through a non-interactive environment whose settings come partly from
 * the plot and partly from per-index series defaults. The base class asks
 * createDrawingNodesProvider for a FunctionPlotDrawingNodesProvider. The environment hands that
 * provider a FunctionPlotSettingsAdapter, which adds the plot's histogram flag to the shared
 * adapter defaults. It also builds a SingleFunctionPlotSettings for each series index it is asked
 * about.
 */
package com.zalvevio.base;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.FunctionPlot;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.function.FunctionPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.function.FunctionPlotSettings;
import com.zalvevio.api.clc.graphics.function.FunctionSeriesCommons;
import com.zalvevio.api.clc.graphics.function.SingleFunctionPlotSetting;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.awt.Color;

public class FunctionPlotExportProvider extends AbstractPlotExportProvider {

	@Override
	public boolean supports(ClcObject object) {
		return object instanceof FunctionPlot;
	}

	@Override
	protected AbstractPlotDrawingNodesProvider<?> createDrawingNodesProvider(
			ApplicationContext applicationContext, Plot plot) {
		FunctionPlotEnvironment functionPlotEnvironment = new FunctionPlotEnvironment(applicationContext,
				(FunctionPlot) plot);
		return new FunctionPlotDrawingNodesProvider(functionPlotEnvironment);
	}

	private static class FunctionPlotEnvironment extends HeadlessPlotEnvironment implements
			FunctionPlotDrawingNodesProvider.FunctionPlotDrawingNodesProviderEnvironment {

		private final FunctionPlotSettings plotSettings2;

		public FunctionPlotEnvironment(ApplicationContext applicationContext, FunctionPlot plot) {
			// The superclass also stores a plain PlotSettingsAdapter. Because getPlotSettings is
			// overridden below, the function-specific adapter is the one handed out.
			super(applicationContext, plot);
			plotSettings2 = new FunctionPlotSettingsAdapter(plot);
		}

		@Override
		public FunctionPlotSettings getPlotSettings() {
			return plotSettings2;
		}

		@Override
		public SingleFunctionPlotSetting getSinglePlotSetting(int index) {
			// A new object is created on each call; its colour depends only on the index.
			return new SingleFunctionPlotSettings(index);
		}

	}

	private static class FunctionPlotSettingsAdapter extends PlotSettingsAdapter implements FunctionPlotSettings {

		private final FunctionPlot plot2;

		public FunctionPlotSettingsAdapter(FunctionPlot plot) {
			super(plot);
			plot2 = plot;
		}

		@Override
		public boolean isShowAsHistogram() {
			return plot2.isHistogram();
		}

	}

	private static class SingleFunctionPlotSettings implements SingleFunctionPlotSetting {

		private final Color color;

		public SingleFunctionPlotSettings(int index) {
			// One colour, chosen by series index, is used for both the line and the dots of that
			// series.
			color = FunctionSeriesCommons.getColor(index);
		}

		@Override
		public Color getLineColor() {
			return color;
		}

		@Override
		public Color getDotColor() {
			return color;
		}

		@Override
		public DotType getDotType() {
			return FunctionSeriesCommons.DEFAULT_DOT_TYPE;
		}

		@Override
		public LineWidth getLineWidth() {
			return FunctionSeriesCommons.DEFAULT_LINE_WIDTH;
		}

		@Override
		public LineType getLineType() {
			return FunctionSeriesCommons.DEFAULT_LINE_TYPE;
		}

	}

}
