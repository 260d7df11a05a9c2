/*
 * Loads one facade implementation by reflection when the class initializes and hands that single
 * shared instance to every caller; if loading fails, the error is logged and callers get null.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;

import org.slf4j.Logger;

public final class AssemblySequenceClusterFacadeFactory
{
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, AssemblySequenceClusterFacadeFactory.class);
	private static AssemblySequenceClusterFacade facade = null;

	static {
		try {
			// The implementation is named only as a string, so this class compiles without it.
			facade = (AssemblySequenceClusterFacade) Class.forName("com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterFacadeImpl").getDeclaredConstructor().newInstance();
		} catch (final Exception e)
		{
			facade = null;
			LOGGER.error("could not init 'com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.AssemblySequenceClusterFacadeImpl'", e);
		}
	}

	/**
	 * Despite the name, this creates nothing and may return null.
	 */
	public static AssemblySequenceClusterFacade createFacade() {
		return facade;
	}

}
