/*
 * Plot styles; the PLOT_TYPE parameter names the same two choices, but as strings.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

public enum PlotType {
		COLUMN, LINE 
	};
