/*
 * Holds the process-wide splitting facade, chosen once when the class is initialised. Once
 * initialisation completes, getInstance returns either the reflectively built implementation or
 * the null facade, and never null.
 */
package com.zalvevio.api.clc.base.workflow.control.iterateunit;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class IterateUnitsSplitterFacadeManager {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, IterateUnitsSplitterFacadeManager.class);
    
	private static IterateUnitsSplitterFacade instance;

	// Loads the implementation reflectively through the plugin class loader,
	// falling back to the null facade if it cannot be instantiated
	static {

		String className = "com.zalvevio.progene.base.workflow.control.iterateunit.IterateUnitsSplitterFacadeImpl";

		try {

			Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);

			Constructor<?> constructor = clazz.getDeclaredConstructor();
			// Allows a non-public no-argument constructor to be called.
			constructor.setAccessible(true);

			instance = (IterateUnitsSplitterFacade) constructor.newInstance();

		} catch (final ReflectiveOperationException e) {
		    LOGGER.error("Error instantiating " + className, e);
			// Later split calls then throw a checked splitter exception instead of the lookup
			// itself failing.
			instance = NullIterateUnitsSplitterFacade.NULL_INSTANCE;
		}
	}

	public static IterateUnitsSplitterFacade getInstance() {
		return instance;
	}

}
