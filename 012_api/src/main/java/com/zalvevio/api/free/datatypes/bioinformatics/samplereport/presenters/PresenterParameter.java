/*
 * Lists the settings presenters accept and maps each one to a description and to the Serializable
 * class its value must have. Both methods switch on the constant, and any constant without a case
 * gets the default.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

import java.io.Serializable;

/**
 * These types of parameters are intended for use in presenters.
 *
 */
public enum PresenterParameter { 
	VALUE_PRESENTATION_TYPE,
	PLOT_TYPE,
	AGGREGATION_STRATEGY,
	STD_DEV_FROM_MEAN_COVERAGE,
	INCLUDE_ZERO_COVERAGE, 
	CLC_URL, 
	SCALE_XAXIS_TO_DATA,
	ZERO_BASED_YAXIS,
	ZERO_BASED_XAXIS
	;
	
	/**
	 * Only four constants have their own text; the rest return "no description".
	 */
	public String getDescription() {
		switch (this) {
			case SCALE_XAXIS_TO_DATA: return "If true then the ";
			case PLOT_TYPE: return "Type of the plot. Can be \"column\", \"line\"";
			case VALUE_PRESENTATION_TYPE: return "This presenter parameter should probably be removed.";
			case AGGREGATION_STRATEGY: return "This presenter parameter should probably be removed.";
			default: return "no description";
		}
	}
	
	/**
	 * STD_DEV_FROM_MEAN_COVERAGE, INCLUDE_ZERO_COVERAGE, CLC_URL and any constant without a case
	 * return null, so callers must check for null before using the class.
	 */
	public Class<? extends Serializable> getType() {
		switch (this) {
		case SCALE_XAXIS_TO_DATA: return Boolean.class;
		// PLOT_TYPE is held as a String rather than as PlotType, so values are text such as
		// "column" or "line".
		case PLOT_TYPE: return String.class;
		case VALUE_PRESENTATION_TYPE: return ValuePresentationType.class;
		case AGGREGATION_STRATEGY: return AggregationStrategy.class;
		case ZERO_BASED_XAXIS: return Boolean.class;	
		case ZERO_BASED_YAXIS: return Boolean.class;

		// These three fall through to the null default.
		case STD_DEV_FROM_MEAN_COVERAGE: 
		case INCLUDE_ZERO_COVERAGE:	
		case CLC_URL:
		default: return null;
		}
	}
}
