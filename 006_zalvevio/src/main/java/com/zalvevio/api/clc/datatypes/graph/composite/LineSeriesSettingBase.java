package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.data.bioinformatics.graph.composite.LineSeriesSettingBaseValue;

import java.awt.Color;

/**
 * The {@link LineSeriesSettingBase} class contains a base series setting for plots, where a line
 * can be drawn to connect the data points.
 */
public abstract class LineSeriesSettingBase extends CompositePlotSeriesSetting implements SeriesSettingWithLine {

	private static final long serialVersionUID = 1L;
	
	private final LineType lineType;
	private final LineWidth lineWidth;

	/**
	 * Null for either argument means unset; see isLineTypeSet and isLineWidthSet.
	 */
	public LineSeriesSettingBase(Color color, LineType lineType, LineWidth lineWidth) {
		super(color);
		this.lineType = lineType;
		this.lineWidth = lineWidth;
	}

	@Override
	public boolean isLineTypeSet() {
		// UNSET_LINE_TYPE is null, so any non-null type counts as set.
		return lineType != UNSET_LINE_TYPE;
	}

	@Override
	public LineType getLineType() {
		return lineType;
	}

	@Override
	public boolean isLineWidthSet() {
		return lineWidth != UNSET_LINE_WIDTH;
	}

	@Override
	public LineWidth getLineWidth() {
		return lineWidth;
	}

	/**
	 * {@inheritDoc}
	 * When overriding this function, the resulting value object should be populated with a
	 * call to {@link #populateLineBase(LineSeriesSettingBaseValue)}.
	 */
	@Override
	public abstract LineSeriesSettingBaseValue toValueObject();

	protected void populateLineBase(LineSeriesSettingBaseValue valueObject) {
		// Writes the common base fields first, then line type and width as their name() strings;
		// null stays null.
		super.populateBase(valueObject);
		valueObject.lineType = SeriesSettingValueUtils.toLineTypeValue(lineType);
		valueObject.lineWidth = SeriesSettingValueUtils.toLineWidthValue(lineWidth);
	}
}
