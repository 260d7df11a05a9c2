package com.zalvevio.api.clc.datatypes.graph.composite;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.graph.composite.HistogramSeriesSettingValue;

import java.awt.Color;

/**
 * The {@link HistogramSeriesSetting} class contains a series setting for plots of type
 * {@link CompositePlotType#HISTOGRAM}.
 */
public class HistogramSeriesSetting extends CompositePlotSeriesSetting {

	/**
	 * Package-private; code outside this package builds instances through begin() or
	 * fromHistogramValueObject.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Value used to signal that the interval of one series stops before another one.
	 */
	public static final double INTERVAL_TERMINATE_VALUE = Double.NaN;
	
	private final boolean stacked;
	
	HistogramSeriesSetting(Color color, boolean stacked) {
		super(color);
		this.stacked = stacked;
	}

	@Override
	public CompositePlotType getPlotType() {
		return CompositePlotType.HISTOGRAM;
	}

	/**
	 * Gets the setting for if the histogram should be displayed on top of the other plots.
	 * @return whether the histogram should be displayed on top of the other plots
	 */
	public boolean isStacked() {
		return stacked;
	}
	
	/**
	 * Value used to determine if the interval of one series stops before another one.
	 * @param value the value to check
	 * @return whether the value is the interval terminate value
	 */
	public static boolean isIntervalTerminate(double value) {
		// NaN never equals itself, so comparing with INTERVAL_TERMINATE_VALUE by == would always
		// be false; any NaN counts as the terminate value.
		return Double.isNaN(value);
	}

	@Override
	public HistogramSeriesSettingValue toValueObject() {
		HistogramSeriesSettingValue valueObject = new HistogramSeriesSettingValue();
		// Fills the fields common to all series settings before the histogram field is added.
		populateBase(valueObject);
		valueObject.stacked = stacked;
		return valueObject;
	}

	/**
	 * Inverse of toValueObject: reads back only color and stacked.
	 */
	public static HistogramSeriesSetting fromHistogramValueObject(HistogramSeriesSettingValue valueObject) {
		Color color = valueObject.color;
		boolean stacked = valueObject.stacked;
		return new HistogramSeriesSetting(color, stacked);
	}

	public static Builder begin() {
		return new Builder();
	}
	
	static class HistogramSeriesSettingReplacer extends AbstractReplacer<HistogramSeriesSettingValue> {

		public HistogramSeriesSettingReplacer() {
			super(HistogramSeriesSetting.class, HistogramSeriesSettingValue.class);
		}

		@Override
		public Replaceable getReplacementFor(HistogramSeriesSettingValue toReplace) {
			// Rebuilds the setting from a stored value object.
			return fromHistogramValueObject(toReplace);
		}
	}
	
	public static class Builder {
		public static final boolean DEFAULT_STACKED = false;

		private Color color;
		private boolean stacked;

		public Builder() {
			color = UNSET_COLOR;
			stacked = DEFAULT_STACKED;
		}
		
		public Builder color(Color color) {
			this.color = color;
			return this;
		}

		/**
		 * Nothing resets stacked to false; only a fresh Builder starts again at DEFAULT_STACKED.
		 */
		public Builder stacked() {
			this.stacked = true;
			return this;
		}

		public HistogramSeriesSetting finish() {
			return new HistogramSeriesSetting(color, stacked);
		}
	}
}
