/*
 * Series model for histograms that adds a line color to the dot series model. The color is copied
 * from another model, saved and loaded under UKEY_LINE_COLOR, and reset to a factory color chosen
 * by the series index.
 */
package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.awt.Color;

/**
 * A {@link DotSingleSeriesSidePanelModel} that also holds a line color.
 */
public class HistogramSingleSeriesSidePanelModel
		extends DotSingleSeriesSidePanelModel {

	// Line color
	private static final Color[] FACTORY_LINE_COLORS = new Color[] {
		ColorTools.BLUE, ColorTools.BLACK, ColorTools.RED, ColorTools.CYAN,
		ColorTools.GREEN, ColorTools.GRAY, ColorTools.MAGENTA, ColorTools.ORANGE,
		ColorTools.LIGHT_GRAY, ColorTools.PINK, ColorTools.YELLOW,
		ColorTools.DARK_GRAY,
	};
	/**
	 * Stays black until a factory reset, a load, a copy or a setter changes it.
	 */
	private Color lineColor = Color.BLACK;

	public static final String
		UKEY_LINE_COLOR = "lineColor"
		;

	@Override
	protected void loadFromOtherModelInternal(
			SingleSeriesSidePanelModel model,
			SidePanelEvent event
	) {
		super.loadFromOtherModelInternal(model, event);
		// The source model must also be a HistogramSingleSeriesSidePanelModel, or this cast
		// throws.
		HistogramSingleSeriesSidePanelModel other =
			(HistogramSingleSeriesSidePanelModel) model;
		// Line color
		lineColor = other.lineColor;
	}

	@Override
	protected void loadModelInternal(State model) {
		// After the superclass loads its own values, the line color is read from the state, and
		// the current color is kept when the state has no entry for it.
		super.loadModelInternal(model);
		// Line color
		lineColor = (Color) model.get(
				UKEY_LINE_COLOR, Color.class, lineColor);
	}

	@Override
	public State saveModel() {
		final State map = super.saveModel();
		// Line color
		map.put(UKEY_LINE_COLOR, lineColor);
		return map;
	}

	@Override
	protected void setToFactoryInternal() {
		// The index wraps around the twelve factory colors, e.g. index 13 gives 13 % 12 = 1, which
		// is black.
		super.setToFactoryInternal();
		// Set line color
		lineColor = FACTORY_LINE_COLORS[
			index %
			FACTORY_LINE_COLORS.length
		];
	}

	public HistogramSingleSeriesSidePanelModel(
			DataSeries ds, int index
	) {
		super(index);
	}

	public Color getLineColor() {
		return lineColor;
	}
	
	public void setLineColor(final Color lineColor) {
		// The check compares references, so a different Color object with the same value still
		// fires a change event.
		if(this.lineColor != lineColor) {
			this.lineColor = lineColor;
			fireModelChanged();
		}
	}

}
