/*
 * Holds one process-wide TabularExportFacade, created by reflection when this class is first
 * initialised, so this package has no compile-time link to the implementation class named in the
 * static block.
 */
package com.zalvevio.api.clc.util.tabular.export;

import com.zalvevio.api.base.logging.ClcLogger;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class TabularExportFacadeManager {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, TabularExportFacadeManager.class);

	private static TabularExportFacade instance;

	static {
		String className = "com.zalvevio.tabular.export.TabularExportFacadeImpl";
		try {
			ClassLoader classLoader = TabularExportFacadeManager.class.getClassLoader();
			// Passing true runs the implementation's static initialisers now, and it is loaded
			// with this class's own loader.
			Class<?> clazz = Class.forName(className, true, classLoader);
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			instance = (TabularExportFacade) constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			// A reflective failure is only logged and leaves instance null, so every later call to
			// getTabularExportFacade throws IllegalStateException.
			LOGGER.error("Error instantiating " + className, e);
		}
	}

	public static TabularExportFacade getTabularExportFacade() {
		if (instance == null) {
			throw new IllegalStateException("Could not access tabular export facade");
		}
		return instance;
	}

}
