/*
 * Exports a dot plot by pairing fixed default settings with a non-interactive environment and
 * handing both to the dot plot drawing-nodes provider. createGraphics builds one DotPlotSettings
 * and gives that same object to DotPlotEnvironment twice: as the general plot settings through the
 * superclass, and as the dot-plot-specific setting. It then wraps the resulting root nodes. No
 * setting is read from the plot itself; colours, lines, frame and legend are constants here.
 */
package com.zalvevio.base;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.AxisRange;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.editors.graphics.components.ColorGradientModel;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportInput;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportOutput;
import com.zalvevio.api.clc.exportplugins.pdf.HeadlessPlotExportProvider;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotCommons;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.dotplot.DotPlotSetting;
import com.zalvevio.api.clc.graphics.framework.RootDrawingNode;
import com.zalvevio.api.clc.graphics.graph.PlotCommons;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.dotplot.DotPlot;

import java.awt.Color;

public class DotPlotExportProvider implements HeadlessPlotExportProvider {

	@Override
	public boolean supports(ClcObject object) {
		// Only DotPlot objects are accepted; createGraphics casts without checking, so any other
		// object would make that cast throw ClassCastException.
		return object instanceof DotPlot;
	}

	@Override
	public HeadlessPlotExportOutput createGraphics(HeadlessPlotExportInput input) {

		DotPlot object = (DotPlot) input.getObject();
		// Fresh settings are built for each export, so nothing is cached across calls.
		DotPlotSettings settings = new DotPlotSettings();
		DotPlotEnvironment environment = new DotPlotEnvironment(input.getApplicationContext(), settings);
		RootDrawingNode[] graphics = new DotPlotDrawingNodesProvider(environment).getGraphics(object);
		return new HeadlessPlotExportOutput(graphics);

	}

	private static class DotPlotEnvironment extends HeadlessPlotEnvironment implements
	    DotPlotDrawingNodesProvider.DotPlotDrawingNodesProviderEnvironment {

		private final DotPlotSettings dotPlotSettings;

		public DotPlotEnvironment(ApplicationContext applicationContext, DotPlotSettings dotPlotSettings) {
			// The same settings instance is registered as PlotSettings in the superclass and kept
			// here as DotPlotSetting, so both views report one gradient and one set of line
			// defaults.
			super(applicationContext, dotPlotSettings);
			this.dotPlotSettings = dotPlotSettings;
		}

		@Override
		public DotPlotSetting getDotPlotSetting() {
			return dotPlotSettings;
		}

		@Override
		public boolean hasMultipleViewBounds() {
			// Reports a single set of view bounds for the exported image.
			return false;
		}

	}

	private static class DotPlotSettings implements PlotSettings, DotPlotSetting {

		private final ColorGradientModel colorGradient;

		public DotPlotSettings() {
			colorGradient = new ColorGradientModel(DotPlotCommons.GRADIENTS, "min", "max");
			// invert the gradient by default
			float end = colorGradient.getEnd();
			colorGradient.setEnd(colorGradient.getStart());
			colorGradient.setStart(end);
			colorGradient.setSelected(8);
		}

		// PlotSettings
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
			return false;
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
			// Axis ranges are not supplied, so any caller that asks for either range fails with
			// UnsupportedOperationException.
			throw new UnsupportedOperationException("Did not expect this to be called for dotplots");
		}

		@Override
		public AxisRange getVerRange() {
			throw new UnsupportedOperationException("Did not expect this to be called for dotplots");
		}

		@Override
		public void cleanup() {
		}

		// DotPlotSetting
		@Override
		public ColorGradientModel getColorGradientModel() {
			return colorGradient;
		}

		@Override
		public void setColorGradientStart(float f) {
			// ignore
		}

		@Override
		public void setColorGradientEnd(float f) {
			// ignore
		}

	}

}
