package com.zalvevio.api.free.datatypes.bioinformatics.gis.session;

/**
 * Enum with the different statistical methods that can be used for
 * aggregating data.
 *
 */
public enum Stats {

	/**
	 * Reordering these changes ordinal() and values().
	 */
	MAX, AVG, MIN;

}
