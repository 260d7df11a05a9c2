/*
 * Presents a series side panel model as the plot setting the drawing nodes read. Each getter
 * forwards to the model on every call, so drawing reflects the latest panel edits, and a style the
 * series lacks raises the model's IllegalStateException.
 */
package com.zalvevio.api.clc.editors.graph.composite;

import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.api.clc.graphics.composite.CompositePlotSinglePlotSetting;

import java.awt.Color;

public class CompositePlotSingleSeriesSidePanelModelAsPlotSetting implements CompositePlotSinglePlotSetting
{
	//------------------------
	// Fields
	//------------------------
	private final CompositePlotSingleSeriesSidePanelModel model;
	//------------------------
	// Constructors
	//------------------------
	public CompositePlotSingleSeriesSidePanelModelAsPlotSetting(CompositePlotSingleSeriesSidePanelModel model) {
		// A reference is kept rather than copied values, so this adapter stays current for the
		// life of the model.
		this.model = model;
	}

	//------------------------
	// Implementation of PlotSetting
	//------------------------
	@Override
	public Color getColor() {
		return this.model.getColor();
	}

	@Override
	public DotType getDotType() {
		return this.model.getDotType();
	}

	@Override
	public LineWidth getLineWidth() {
		return this.model.getLineWidth();
	}

	@Override
	public LineType getLineType() {
		return model.getLineType();
	}
}
