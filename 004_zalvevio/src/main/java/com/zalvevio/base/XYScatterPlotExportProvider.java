/*
 * Exports an XY scatter plot with the XY scatter drawing-nodes provider and a non-interactive
 * environment. The environment supplies an adapter that keeps the plot-derived defaults but turns
 * on the x equals y line and the Pearson correlation label, and adds the default number format.
 * Per-series settings keep the index-based dot type but use one fixed dot colour for every series.
 */
package com.zalvevio.base;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.datatypes.graph.XYScatterPlot;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;
import com.zalvevio.api.clc.graphics.xy.XYScatterPlotCommons;
import com.zalvevio.api.clc.graphics.xy.XYScatterPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.xy.XYScatterPlotSettings;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.awt.Color;
import java.text.NumberFormat;

public class XYScatterPlotExportProvider extends AbstractPlotExportProvider {

	@Override
	public boolean supports(ClcObject object) {
		return object instanceof XYScatterPlot;
	}

	@Override
	protected AbstractPlotDrawingNodesProvider<?> createDrawingNodesProvider(ApplicationContext applicationContext,
			Plot plot) {
		XYScatterPlotEnvironment environment = new XYScatterPlotEnvironment(applicationContext, plot);
		return new XYScatterPlotDrawingNodesProvider(environment);
	}

	private static class XYScatterPlotEnvironment extends HeadlessPlotEnvironment implements
			XYScatterPlotDrawingNodesProvider.XYScatterPlotDrawingNodesProviderEnvironment {

		private final XYScatterPlotSettings plotSettings3;

		public XYScatterPlotEnvironment(ApplicationContext applicationContext, Plot plot) {
			// The superclass keeps a plain adapter too, but the overridden getPlotSettings returns
			// this XY-specific one.
			super(applicationContext, plot);
			plotSettings3 = new XYScatterPlotSettingsAdapter(plot);
		}

		@Override
		public XYScatterPlotSettings getPlotSettings() {
			return plotSettings3;
		}

		@Override
		public SinglePlotSetting getSinglePlotSetting(int index) {
			return new SingleXYScatterPlotSetting(index);
		}

	}

	private static class XYScatterPlotSettingsAdapter extends PlotSettingsAdapter implements XYScatterPlotSettings {

		private final NumberFormat numberFormat;

		public XYScatterPlotSettingsAdapter(Plot plot) {
			super(plot);
			// The formatter is fetched once and reused for every getNumberFormat call.
			numberFormat = XYScatterPlotCommons.getDefaultFormatter();
		}

		@Override
		public boolean isDrawXEqualsYLine() {
			// Overrides the base adapter's false, so the diagonal reference line is drawn.
			return true;
		}

		@Override
		public boolean isDrawPearsonCorrelationLabel() {
			return true;
		}

		@Override
		public NumberFormat getNumberFormat() {
			return numberFormat;
		}

	}

	private static class SingleXYScatterPlotSetting extends SinglePlotSettingImpl {

		public SingleXYScatterPlotSetting(int index) {
			super(index);
		}

		@Override
		public Color getDotColor() {
			// Ignores the index-based colour from the superclass, so all series share one dot
			// colour and differ only by dot type.
			return XYScatterPlotCommons.DEFAULT_DOT_COLOR;
		}

	}

}
