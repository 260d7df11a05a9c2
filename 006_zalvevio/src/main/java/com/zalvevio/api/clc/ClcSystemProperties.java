package com.zalvevio.api.clc;

/**
 * Holds system property key names as constants.
 */
public final class ClcSystemProperties
{
	
	/**
	 *  System property key for the mapper index memory setting.
	 */
	public static final String PROPERTY_MAPPERINDEXMEMORY  = "clc.mem.mapperindexmemory";

}
