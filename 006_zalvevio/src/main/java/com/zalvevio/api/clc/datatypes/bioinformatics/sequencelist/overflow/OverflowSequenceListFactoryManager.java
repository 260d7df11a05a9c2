/*
 * Holds one factory implementation, created by reflection from a fixed class name when this class
 * is initialised. A failed load is logged and its exception kept, so getInstance then throws
 * IllegalStateException with that exception as cause on each call instead of returning null.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.overflow;

import com.zalvevio.api.base.logging.ClcLogger;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

class OverflowSequenceListFactoryManager {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core,
			OverflowSequenceListFactoryManager.class);

	private static OverflowSequenceListFactory instance;
	/**
	 * Stays null unless instantiation failed with a reflective error.
	 */
	private static Exception exception;
	static {
		final String className = "com.zalvevio." + "datatypes.bioinformatics.sequencelist."
				+ "overflow."
				+ "OverflowSequenceListFactoryImpl";

		try {
			Class<?> clazz = Class.forName(className);
			Constructor<?> cons = clazz.getDeclaredConstructor();
			instance = (OverflowSequenceListFactory) cons.newInstance();

		} catch(ReflectiveOperationException e) {
			LOGGER.error("Error instantiating " + className, e);
			exception = e;
		}
	}

	public static OverflowSequenceListFactory getInstance() {
		if (instance != null) {
			return instance;
		}
		throw new IllegalStateException("Failed to get instance", exception);
	}
}
