/*
 * Describes how a horizontal-line series of a composite plot is drawn, using only the color, line
 * type and line width held by LineSeriesSettingBase. Instances come from begin() and the Builder,
 * or are rebuilt from a HorizontalLineSeriesSettingValue by fromHorizontalLineValueObject, which
 * the nested replacer calls. toValueObject goes the other way, and a field left null (unset) stays
 * null in both directions.
 */
package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.composite.HorizontalLineSeriesSettingValue;

import java.awt.Color;

/**
 * The {@link HorizontalLineSeriesSetting} class contains a series setting for plots of type
 * {@link CompositePlotType#HORIZONTAL_LINE}.
 */
public class HorizontalLineSeriesSetting extends LineSeriesSettingBase {

	private static final long serialVersionUID = 1L;

	/**
	 * Package-private, so outside code gets instances through the Builder or the value-object
	 * factory.
	 */
	HorizontalLineSeriesSetting(Color color, LineType lineType, LineWidth lineWidth) {
		super(color, lineType, lineWidth);
	}

	@Override
	public CompositePlotType getPlotType() {
		return CompositePlotType.HORIZONTAL_LINE;
	}

	@Override
	public HorizontalLineSeriesSettingValue toValueObject() {
		HorizontalLineSeriesSettingValue valueObject = new HorizontalLineSeriesSettingValue();
		// No fields are added beyond the line base, so populating the line base fills the whole
		// value object.
		populateLineBase(valueObject);
		return valueObject;
	}

	public static HorizontalLineSeriesSetting fromHorizontalLineValueObject(HorizontalLineSeriesSettingValue valueObject) {
		Color color = valueObject.color;
		// The stored strings are turned back into LineType and LineWidth values, and a null string
		// gives a null, that is unset, line type or width.
		LineType lineType = SeriesSettingValueUtils.fromLineTypeValue(valueObject.lineType);
		LineWidth lineWidth = SeriesSettingValueUtils.fromLineWidthValue(valueObject.lineWidth);
		return new HorizontalLineSeriesSetting(color, lineType, lineWidth);
	}

	public static Builder begin() {
		return new Builder();
	}
	
	/**
	 * Pairs the setting class with its value class and rebuilds a setting from a value object
	 * through fromHorizontalLineValueObject.
	 */
	static class HorizontalLineSeriesSettingReplacer extends AbstractReplacer<HorizontalLineSeriesSettingValue> {

		public HorizontalLineSeriesSettingReplacer() {
			super(HorizontalLineSeriesSetting.class, HorizontalLineSeriesSettingValue.class);
		}

		@Override
		public Replaceable getReplacementFor(HorizontalLineSeriesSettingValue toReplace) {
			return fromHorizontalLineValueObject(toReplace);
		}
	}

	public static class Builder {
		public static final LineType DEFAULT_LINE_TYPE = UNSET_LINE_TYPE;
		public static final LineWidth DEFAULT_LINE_WIDTH = UNSET_LINE_WIDTH;

		private Color color;
		private LineType lineType;
		private LineWidth lineWidth;

		/**
		 * Every field starts unset (null), so finish() with no setter calls yields a setting whose
		 * isLineTypeSet and isLineWidthSet both return false.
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
		
		public HorizontalLineSeriesSetting finish() {
			return new HorizontalLineSeriesSetting(color, lineType, lineWidth);
		}
	}
}
