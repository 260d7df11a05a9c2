/*
 * Describes an XY scatter series of a composite plot: a color, a dot type and an optional array of
 * data point names. Instances come from the Builder via begin(), or from an
 * XYScatterSeriesSettingValue via fromXYScatterValueObject, which the nested replacer calls.
 * toValueObject writes the same fields back. Null marks both an unset dot type and absent names.
 * The names array is passed by reference through the Builder, constructor, getter and value object
 * rather than copied.
 */
package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.api.clc.editors.graph.DotType;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.composite.XYScatterSeriesSettingValue;

import java.awt.Color;
import java.util.Arrays;

/**
 * The {@link XYScatterSeriesSetting} class contains a series setting for plots of type
 * {@link CompositePlotType#XY_SCATTER}.
 */
public class XYScatterSeriesSetting extends CompositePlotSeriesSetting implements SeriesSettingWithDot {

	private static final long serialVersionUID = 1L;
	
	/**
	 * Null, so hasDataPointNames tests for absent names by reference comparison.
	 */
	public static final String[] NO_DATA_POINT_NAMES = null;

	private final DotType dotType;
	private final String[] dataPointNames;
	
	XYScatterSeriesSetting(Color color, DotType dotType, String[] dataPointNames) {
		super(color);
		this.dotType = dotType;
		this.dataPointNames = dataPointNames;
	}

	@Override
	public boolean isDotTypeSet() {
		return dotType != UNSET_DOT_TYPE;
	}
	
	@Override
	public DotType getDotType() {
		return dotType;
	}

	/**
	 * Gets whether any data point names are set.
	 * @return whether any data point names are set
	 */
	public boolean hasDataPointNames() {
		// Only null counts as absent, so an empty array makes this return true.
		return dataPointNames != NO_DATA_POINT_NAMES;
	}
	
	/**
	 * Gets the set data point names. If {@link #hasDataPointNames()} returns {@code false}, 
	 * {@link #NO_DATA_POINT_NAMES} is returned.
	 * @return the set data point names, or {@link #NO_DATA_POINT_NAMES}
	 */
	public String[] getDataPointNames() {
		// Returns the stored array itself, so changes to its elements also show in this setting
		// and in any value object made from it.
		return dataPointNames;
	}
	
	@Override
	public CompositePlotType getPlotType() {
		return CompositePlotType.XY_SCATTER;
	}

	@Override
	protected boolean sameContentsAsInner(CompositePlotSeriesSetting o) {
		// The inherited checks run first, so the cast below is reached only after the base
		// comparison has accepted o.
		if (!super.sameContentsAsInner(o)) {
			return false;
		}
		
		XYScatterSeriesSetting that = (XYScatterSeriesSetting)o;
		// Arrays.equals compares element by element: two separate arrays {"a","b"} are equal, two
		// nulls are equal, but null and an empty array are not.
		return Arrays.equals(this.dataPointNames, that.dataPointNames);
	}
	
	@Override
	public XYScatterSeriesSettingValue toValueObject() {
		XYScatterSeriesSettingValue valueObject = new XYScatterSeriesSettingValue();
		populateBase(valueObject);
		valueObject.dotType = SeriesSettingValueUtils.toDotTypeValue(dotType);
		// The value object receives the same array, not a copy.
		valueObject.dataPointNames = dataPointNames;
		return valueObject;
	}

	public static XYScatterSeriesSetting fromXYScatterValueObject(XYScatterSeriesSettingValue valueObject) {
		Color color = valueObject.color;
		// A null dot type string becomes a null, unset, dot type, and the names array is taken
		// over as is.
		DotType dotType = SeriesSettingValueUtils.fromDotTypeValue(valueObject.dotType);
		String[] dataPointNames = valueObject.dataPointNames;
		return new XYScatterSeriesSetting(color, dotType, dataPointNames);
	}
	
	static class XYScatterSeriesSettingReplacer extends AbstractReplacer<XYScatterSeriesSettingValue> {
		
		public XYScatterSeriesSettingReplacer() {
			super(XYScatterSeriesSetting.class, XYScatterSeriesSettingValue.class);
		}
		
		@Override
		public Replaceable getReplacementFor(XYScatterSeriesSettingValue toReplace) {
			return fromXYScatterValueObject(toReplace);
		}
	}

	public static Builder begin() {
		return new Builder();
	}
	
	public static class Builder {
		public static final DotType DEFAULT_DOT_TYPE = UNSET_DOT_TYPE;
		public static final String[] DEFAULT_DATA_POINT_NAMES = NO_DATA_POINT_NAMES;

		private Color color;
		private DotType dotType;
		private String[] dataPointNames;
		
		public Builder() {
			color = UNSET_COLOR;
			dotType = DEFAULT_DOT_TYPE;
			dataPointNames = DEFAULT_DATA_POINT_NAMES;
		}
		
		public Builder color(Color color) {
			this.color = color;
			return this;
		}
		
		public Builder dotType(DotType dotType) {
			this.dotType = dotType;
			return this;
		}
		
		/**
		 * The array is kept by reference until finish() hands it to the constructor.
		 */
		public Builder dataPointNames(String[] dataPointNames) {
			this.dataPointNames = dataPointNames;
			return this;
		}
		
		public XYScatterSeriesSetting finish() {
			return new XYScatterSeriesSetting(color, dotType, dataPointNames);
		}
	}
}
