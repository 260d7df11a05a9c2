package com.zalvevio.api.clc.editors.graph;

import com.zalvevio.api.base.tools.ColorTools;
import com.zalvevio.api.base.util.State;
import com.zalvevio.api.clc.datatypes.graph.DataSeries;
import com.zalvevio.api.free.editors.framework.sidepanel.event.SidePanelEvent;

import java.awt.Color;

/**
 * Style configuration panel for function values in the form of one-dimensional series of values stored in a Series. <br /> 
 */
public class FunctionSingleSeriesSidePanelModel extends DefaultSingleSeriesSidePanelModel {
	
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
		
	private LineWidth lineWidth = LineWidth.MEDIUM;
	private LineType lineType = LineType.LINE;
	private Color lineColor = Color.BLACK;

	/** Component key for line width */
	public final static String UKEY_LINE_WIDTH = "lineWidth";
	/** Component key for line type */
	public final static String UKEY_LINE_TYPE = "lineType";
	/** component key for line color */
	public final static String UKEY_LINE_COLOR = "lineColor";
	
	/**
	 * dataSeries is not used; only the index reaches super, where it picks the factory color.
	 */
	public FunctionSingleSeriesSidePanelModel(final DataSeries dataSeries, final int index) {
		super(index);
	}

	@Override
	protected void loadFromOtherModelInternal(final DefaultSingleSeriesSidePanelModel otherModel, final SidePanelEvent event) {
		super.loadFromOtherModelInternal(otherModel, event);
		// Throws ClassCastException unless the other model is also a
		// FunctionSingleSeriesSidePanelModel, so only models of this type may be aligned with each
		// other.
		FunctionSingleSeriesSidePanelModel otherSingleSeriesModel = (FunctionSingleSeriesSidePanelModel) otherModel;
		lineWidth = otherSingleSeriesModel.lineWidth;
		lineType = otherSingleSeriesModel.lineType;
		lineColor = otherSingleSeriesModel.lineColor;
	}
	
	@Override
	protected void loadModelInternal(final State params) {
		super.loadModelInternal(params);

		// Width and type are stored as enum ordinals, so reordering LineWidth or LineType changes
		// what saved states load as, and an out-of-range ordinal throws. A missing key keeps the
		// current value.
		Integer ordLineWidth = params.get(UKEY_LINE_WIDTH, Integer.class);
		if (ordLineWidth != null) {
			lineWidth = LineWidth.values()[ordLineWidth];
		}
		
		Integer ordLineType = params.get(UKEY_LINE_TYPE, Integer.class);
		if (ordLineType != null) {
			lineType = LineType.values()[ordLineType];
		}

		Color iLineColor = params.get(UKEY_LINE_COLOR, Color.class);
		if (iLineColor != null) {
			lineColor = iLineColor;
		}
	}

	@Override
	public State saveModel() {
		State save = super.saveModel();
		
		// Written as ordinals to match loadModelInternal.
		save.put(UKEY_LINE_WIDTH, lineWidth.ordinal());
		save.put(UKEY_LINE_TYPE, lineType.ordinal());
		save.put(UKEY_LINE_COLOR, lineColor);
		
		return save;
	}

	/**
	 * Line width for the line
	 */
	public LineWidth getLineWidth() {
		return lineWidth;
	}

	/**
	 * Line width for the line
	 */
	public void setLineWidth(final LineWidth lineWidth) {
		if (this.lineWidth != lineWidth) {
			this.lineWidth = lineWidth;
			// Set before firing so listeners can ask getChangedProperty which property changed.
			this.changedProperty = UKEY_LINE_WIDTH;
			fireModelChanged();
		}
	}

	/**
	 * Line type for the line
	 */
	public LineType getLineType() {
		return lineType;
	}

	/**
	 * Line type for the line
	 */
	public void setLineType(final LineType lineType) {
		if (this.lineType != lineType) {
			this.lineType = lineType;
			this.changedProperty = UKEY_LINE_TYPE;
			fireModelChanged();
		}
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
		
		lineWidth = LineWidth.MEDIUM;
		lineType = LineType.LINE;
		// Colors cycle by index: index 13 with 12 colors gives entry 1, black. Dots take the line
		// color and are switched off.
		lineColor = FACTORY_LINE_COLORS[index % FACTORY_LINE_COLORS.length];
		dotColor = lineColor;
		dotType = DotType.NONE;
	}
	

}
