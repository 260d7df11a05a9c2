/*
 * Describes a line series of a composite plot: the color, line type and line width from
 * LineSeriesSettingBase, plus a dot type. toValueObject writes the line base and then the dot type
 * as a string, and fromLineValueObject reverses both. The nested replacer calls
 * fromLineValueObject to turn a stored value object back into a setting. begin() returns a Builder
 * whose fields all start unset, and finish() passes them unchanged to the constructor.
 */
package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.api.clc.editors.graph.LineType;
import com.zalvevio.api.clc.editors.graph.LineWidth;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.composite.LineSeriesSettingValue;

import java.awt.Color;

/**
 * The {@link LineSeriesSetting} class contains a series setting for plots of type
 * {@link CompositePlotType#LINE}.
 */
public class LineSeriesSetting extends LineSeriesSettingBase implements SeriesSettingWithDot {

	private static final long serialVersionUID = 1L;
	
	private final DotType dotType;

	/**
	 * Unlike the horizontal and vertical line settings, this constructor is public, so callers may
	 * skip the Builder, and any argument may be null to mean unset.
	 */
	public LineSeriesSetting(Color color, LineType lineType, LineWidth lineWidth, DotType dotType) {
		super(color, lineType, lineWidth);
		this.dotType = dotType;
	}

	@Override
	public boolean isDotTypeSet() {
		// Unset is represented by null, so passing null to the constructor or to Builder.dotType
		// makes this return false.
		return dotType != UNSET_DOT_TYPE;
	}

	@Override
	public DotType getDotType() {
		return dotType;
	}

	@Override
	public CompositePlotType getPlotType() {
		return CompositePlotType.LINE;
	}

	@Override
	public LineSeriesSettingValue toValueObject() {
		LineSeriesSettingValue valueObject = new LineSeriesSettingValue();
		populateLineBase(valueObject);
		// The dot type is stored through its string form, and null stays null, so an unset dot
		// type is still unset after fromLineValueObject.
		valueObject.dotType = SeriesSettingValueUtils.toDotTypeValue(dotType);
		return valueObject;
	}

	public static LineSeriesSetting fromLineValueObject(LineSeriesSettingValue valueObject) {
		Color color = valueObject.color;
		LineType lineType = SeriesSettingValueUtils.fromLineTypeValue(valueObject.lineType);
		LineWidth lineWidth = SeriesSettingValueUtils.fromLineWidthValue(valueObject.lineWidth);
		// Each field is read back on its own, so a value object with only some fields filled
		// yields a setting with the others unset.
		DotType dotType = SeriesSettingValueUtils.fromDotTypeValue(valueObject.dotType);
		return new LineSeriesSetting(color, lineType, lineWidth, dotType);
	}

	public static Builder begin() {
		return new Builder();
	}
	
	static class LineSeriesSettingReplacer extends AbstractReplacer<LineSeriesSettingValue> {

		public LineSeriesSettingReplacer() {
			super(LineSeriesSetting.class, LineSeriesSettingValue.class);
		}

		@Override
		public Replaceable getReplacementFor(LineSeriesSettingValue toReplace) {
			return fromLineValueObject(toReplace);
		}
	}
	
	public static class Builder {
		public static final LineType DEFAULT_LINE_TYPE = UNSET_LINE_TYPE;
		public static final LineWidth DEFAULT_LINE_WIDTH = UNSET_LINE_WIDTH;
		public static final DotType DEFAULT_DOT_TYPE = UNSET_DOT_TYPE;

		private Color color;
		private LineType lineType;
		private LineWidth lineWidth;
		private DotType dotType;

		/**
		 * All four fields start at their unset defaults, and setters may be called in any order or
		 * repeatedly, with the last value kept.
		 */
		public Builder() {
			color = UNSET_COLOR;
			lineType = DEFAULT_LINE_TYPE;
			lineWidth = DEFAULT_LINE_WIDTH;
			dotType = DEFAULT_DOT_TYPE;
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
		
		public Builder dotType(DotType dotType) {
			this.dotType = dotType;
			return this;
		}
		
		public LineSeriesSetting finish() {
			return new LineSeriesSetting(color, lineType, lineWidth, dotType);
		}
	}
}
