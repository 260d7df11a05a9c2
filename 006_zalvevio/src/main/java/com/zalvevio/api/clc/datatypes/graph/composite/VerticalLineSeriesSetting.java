/*
 * Describes how a vertical-line series of a composite plot is drawn, with only the color, line
 * type and line width kept by LineSeriesSettingBase. The Builder from begin() and
 * fromVerticalLineValueObject are the two ways to create one, and the nested replacer uses the
 * latter to turn a stored VerticalLineSeriesSettingValue back into a setting. toValueObject writes
 * the same three fields, with null kept for anything unset.
 */
package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.composite.VerticalLineSeriesSettingValue;

import java.awt.Color;

/**
 * The {@link VerticalLineSeriesSetting} class contains a series setting for plots of type
 * {@link CompositePlotType#VERTICAL_LINE}.
 */
public class VerticalLineSeriesSetting extends LineSeriesSettingBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Package-private, so code outside the package goes through the Builder or the value-object
	 * factory.
	 */
	VerticalLineSeriesSetting(Color color, LineType lineType, LineWidth lineWidth) {
		super(color, lineType, lineWidth);
	}

	@Override
	public CompositePlotType getPlotType() {
		return CompositePlotType.VERTICAL_LINE;
	}

	@Override
	public VerticalLineSeriesSettingValue toValueObject() {
		VerticalLineSeriesSettingValue valueObject = new VerticalLineSeriesSettingValue();
		// The line base covers every field this class has, so nothing more is written.
		populateLineBase(valueObject);
		return valueObject;
	}

	public static VerticalLineSeriesSetting fromVerticalLineValueObject(VerticalLineSeriesSettingValue valueObject) {
		Color color = valueObject.color;
		// Strings produced by populateLineBase are mapped back to LineType and LineWidth values,
		// and a null string yields null, meaning unset.
		LineType lineType = SeriesSettingValueUtils.fromLineTypeValue(valueObject.lineType);
		LineWidth lineWidth = SeriesSettingValueUtils.fromLineWidthValue(valueObject.lineWidth);
		return new VerticalLineSeriesSetting(color, lineType, lineWidth);
	}
	
	/**
	 * Registered with the setting class and its value class, and rebuilds a setting from a value
	 * object through fromVerticalLineValueObject.
	 */
	static class VerticalLineSeriesSettingReplacer extends AbstractReplacer<VerticalLineSeriesSettingValue> {

		public VerticalLineSeriesSettingReplacer() {
			super(VerticalLineSeriesSetting.class, VerticalLineSeriesSettingValue.class);
		}

		@Override
		public Replaceable getReplacementFor(VerticalLineSeriesSettingValue toReplace) {
			return fromVerticalLineValueObject(toReplace);
		}
	}
	
	public static Builder begin() {
		return new Builder();
	}
	
	public static class Builder {
		public static final LineType DEFAULT_LINE_TYPE = UNSET_LINE_TYPE;
		public static final LineWidth DEFAULT_LINE_WIDTH = UNSET_LINE_WIDTH;
		
		private Color color;
		private LineType lineType;
		private LineWidth lineWidth;
		
		/**
		 * Color, line type and line width all begin as null, so a Builder used without setters
		 * produces a setting that reports nothing as set.
		 */
		public Builder() {
			color = UNSET_COLOR;
			lineType = DEFAULT_LINE_TYPE;
			lineWidth = DEFAULT_LINE_WIDTH;
		}
		
		public Builder color(Color color) {
			this.color = color;
			return this;
		}
		
		public Builder lineType(LineType lineType) {
			this.lineType = lineType;
			return this;
		}
		
		public Builder lineWidth(LineWidth lineWidth) {
			this.lineWidth = lineWidth;
			return this;
		}
		
		public VerticalLineSeriesSetting finish() {
			return new VerticalLineSeriesSetting(color, lineType, lineWidth);
		}
	}
}
