/*
 * Factory with one method that creates a PresenterParameterTypes.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

public interface PresenterFactory {
	
	PresenterParameterTypes createPresenterParameterTypes();
}
