/*
 * Supplies the environment callbacks the plot drawing code expects, for drawing without a user
 * interface. It holds only an application context and a PlotSettings, which the constructor either
 * receives directly or builds as a PlotSettingsAdapter around a plot. Queries about interaction
 * report false, and listener, font and repaint hooks do nothing. Methods that would need a user or
 * a mouse, such as text editing, mouse positions and tooltips, throw
 * UnsupportedOperationException. Subclasses add plot-type-specific environment interfaces and may
 * override the settings getters.
 */
package com.zalvevio.base;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.datatypes.graph.Plot;
import com.zalvevio.api.clc.graphics.framework.ChildDrawingNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotContentNode;
import com.zalvevio.api.clc.graphics.graph.AbstractPlotDrawingNodesProvider;
import com.zalvevio.api.clc.graphics.graph.AxisNode;
import com.zalvevio.api.clc.graphics.graph.LayoutSettingListener;
import com.zalvevio.api.clc.graphics.graph.PlotSettings;
import com.zalvevio.api.clc.graphics.graph.PointNode;
import com.zalvevio.api.clc.graphics.graph.RelativeMousePosition;
import com.zalvevio.api.clc.graphics.graph.SinglePlotSetting;
import com.zalvevio.api.clc.graphics.graph.StringNode;
import com.zalvevio.api.clc.graphics.graph.ToolTipCallback;

import java.awt.Font;
import java.awt.event.MouseEvent;

public class HeadlessPlotEnvironment implements AbstractPlotDrawingNodesProvider.PlotDrawingNodesProviderEnvironment,
		AxisNode.AxisNodeEnvironment, AbstractPlotContentNode.PlotContentNodeEnvironment,
		PointNode.PointNodeEnvironment, ToolTipCallback {

	private final ApplicationContext applicationContext;
	private final PlotSettings plotSettings;

	public HeadlessPlotEnvironment(ApplicationContext applicationContext, PlotSettings plotSettings) {
		this.applicationContext = applicationContext;
		this.plotSettings = plotSettings;
	}

	public HeadlessPlotEnvironment(ApplicationContext applicationContext, Plot plot) {
		// Settings are then derived from the plot: its preferred axis ranges, the default legend
		// rule and fixed styling.
		this(applicationContext, new PlotSettingsAdapter(plot));
	}

	@Override
	public void setFontName(String fontName) {
	}

	@Override
	public boolean isInteractive() {
		return false;
	}

	@Override
	public PlotSettings getPlotSettings() {
		return plotSettings;
	}

	@Override
	public ApplicationContext getApplicationContext() {
		return applicationContext;
	}

	@Override
	public boolean isEditEnabled() {
		return false;
	}

	@Override
	public String editStringNode(String existingText) {
		// Editing needs a user, so reaching this during an export fails at once rather than
		// returning some text.
		throw new UnsupportedOperationException("Did not expect this to be called in headless mode");
	}

	@Override
	public boolean isAnyZoomMode() {
		return false;
	}

	@Override
	public boolean hasScrollPane() {
		return false;
	}

	@Override
	public void repaint() {
		// ignore
	}

	@Override
	public Font getFont() {
		return StringNode.DEFAULT_FONT;
	}

	@Override
	public String editTextNode(String s) {
		throw new UnsupportedOperationException("Did not expect this to be called in headless mode");
	}

	/**
	 * Listeners are not stored, so none is ever notified.
	 */
	@Override
	public void addLayoutSettingListener(LayoutSettingListener layoutSettingListener) {
	}

	@Override
	public RelativeMousePosition getMousePosition(MouseEvent mouseEvent) {
		throw new UnsupportedOperationException("Did not expect this to be called in headless mode");
	}

	@Override
	public void setToolTip(Object comp, double xAxis, double yAxis, String text) {
		throw new UnsupportedOperationException("Did not expect this to be called in headless mode");
	}

	@Override
	public void removeToolTip(Object comp) {
		throw new UnsupportedOperationException("Did not expect this to be called in headless mode");
	}

	@Override
	public boolean isFunctionPlot() {
		return false;
	}

	@Override
	public SinglePlotSetting getSinglePlotSetting(int index) {
		// Each call builds a new SinglePlotSettingImpl whose dot colour and dot type come from the
		// series index.
		return new SinglePlotSettingImpl(index);
	}

	@Override
	public void onMouseEnteredLegend(ChildDrawingNode textNode) {
		// do nothing
	}

	@Override
	public void onMouseExitedLegend(ChildDrawingNode textNode) {
		// do nothing
	}

	@Override
	public AbstractPlotContentNode.InteractiveLegendHandler createInteractiveLegendHandler(ChildDrawingNode textNode) {
		// No interactive legend handler exists here; callers receive null.
		return null;
	}

}
