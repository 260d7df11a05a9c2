package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

/**
 * ValuePresentationType affect the y-axis only.
 *
 */
public enum ValuePresentationType {
	/** Plot the counts without any further processing */
	COUNT, 
	/** Plot the values as percentages (the counts will be divided by the total number of counts) */ 
	PERCENT;
	
}
