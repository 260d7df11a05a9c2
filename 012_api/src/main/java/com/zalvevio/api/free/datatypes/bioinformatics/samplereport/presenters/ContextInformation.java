package com.zalvevio.api.free.datatypes.bioinformatics.samplereport.presenters;

import java.util.Locale;

/**
 * Additional information made available to the view.
 *
 */
public interface ContextInformation {
	/** Gets the locale currently set in the application */
	Locale getLocale();
	
	<T> T getInformation(String name, Class<T> type);
}
