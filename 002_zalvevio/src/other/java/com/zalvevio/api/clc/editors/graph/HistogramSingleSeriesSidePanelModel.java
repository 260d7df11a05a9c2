package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.awt.Color;

/**
 * Style configuration panel for function values in the form of one-dimensional series of values stored in a Series. <br /> 
 */
public class HistogramSingleSeriesSidePanelModel extends DefaultSingleSeriesSidePanelModel {

	/** Array of factory default line colors, one unique color for every series; cycling from first color to last color if needed */
	private static final Color[] FACTORY_LINE_COLORS = new Color[] {
		ColorTools.BLUE,
		ColorTools.BLACK,
		ColorTools.RED,
		ColorTools.CYAN,
		ColorTools.GREEN,
		ColorTools.GRAY,
		ColorTools.MAGENTA,
		ColorTools.ORANGE,
		ColorTools.LIGHT_GRAY,
		ColorTools.PINK,
		ColorTools.YELLOW,
		ColorTools.DARK_GRAY
	};
		
	private Color lineColor = Color.BLACK;

	/** component key for line color */
	public final static String UKEY_LINE_COLOR = "lineColor";
	
	public HistogramSingleSeriesSidePanelModel(final DataSeries dataSeries, final int index) {
		// dataSeries is not used; only the index reaches super.
		super(index);
	}
	
	@Override
	protected void loadFromOtherModelInternal(final DefaultSingleSeriesSidePanelModel otherModel, final SidePanelEvent event) {
		super.loadFromOtherModelInternal(otherModel, event);
		// Throws ClassCastException unless the other model is also a
		// HistogramSingleSeriesSidePanelModel.
		HistogramSingleSeriesSidePanelModel serialHistogram = (HistogramSingleSeriesSidePanelModel) otherModel;
		lineColor = serialHistogram.lineColor;

	}
	
	
	@Override
	protected void loadModelInternal(final State params) {
		super.loadModelInternal(params);
		
		// A missing key keeps the current color through the default argument.
		lineColor = params.get(UKEY_LINE_COLOR, Color.class, lineColor);
	}
	
	@Override
	public State saveModel() {
		State save = super.saveModel();

		save.put(UKEY_LINE_COLOR, lineColor);
		
		return save;
	}
	
	/**
	 * Color to draw line in
	 */
	public Color getLineColor() {
		return lineColor;
	}

	/**
	 * Color to draw line in
	 */
	public void setLineColor(final Color lineColor) {
		// Compares by reference, so an equal but distinct Color instance still fires a change.
		if (this.lineColor != lineColor) {
			this.lineColor = lineColor;
			this.changedProperty = UKEY_LINE_COLOR;
			fireModelChanged();
		}
	}

	@Override
	public String getChangedProperty() {
		return this.changedProperty;
	}

	@Override
	protected void setToFactoryInternal() {
		super.setToFactoryInternal();
		// Example: index 14 with 12 colors gives entry 2, red. Unlike the function model, the dot
		// settings are left as super sets them.
		lineColor = FACTORY_LINE_COLORS[index % FACTORY_LINE_COLORS.length];
	}
	
	
}
