package com.zalvevio.api.base.algorithm.parameter;

import com.zalvevio.api.base.logging.ClcLogger;

import org.slf4j.Logger;

/**
 * This class provides management methods for the ParameterFactory
 *
 */
public final class ParameterFactoryManager {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, ParameterFactoryManager.class);
	private static ParameterFactory instance;

	private ParameterFactoryManager() {
		// Utility class constructor
	}

	/**
	 * Get the parameter factory instance.
	 * @return The parameter factory.
	 */
	public static final ParameterFactory getParameterFactory() {
		// The instance is created lazily. After a failure it stays null, each later call tries
		// again, and callers receive null.
		if (instance == null) {
			try {
				final ClassLoader cl = Thread.currentThread().getContextClassLoader();
				// The implementation is looked up by name through the thread's context class
				// loader.
				instance = (ParameterFactory) Class.forName("com.zalvevio.api.base.algorithm.parameter.ParameterFactoryImpl", true, cl).getDeclaredConstructor().newInstance();
			} catch (final ReflectiveOperationException e) {
				LOGGER.error("Problem initializing 'com.zalvevio.api.base.algorithm.parameter.ParameterFactoryImpl'", e);
			}
		}
		return instance;
	}
}
