package com.zalvevio.api.clc.util.tabular;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * This class provides a singleton access point to a {@link TabularFacade} implementation.
 */
public class TabularFacadeManager {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, TabularFacadeManager.class);

	private static TabularFacade instance;

	static {
		Class<?> clazz;
		Constructor<?> constructor;
		String className = "com.zalvevio.progene.base.tabular.TabularFacadeImpl";
		try {
			// The implementation is loaded by name through the plugin class loader and
			// initialized, so this API does not depend on it at compile time.
			clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			constructor = clazz.getDeclaredConstructor();
			instance = (TabularFacade) constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			LOGGER.error("Error instantiating " + className, e);
		}
	}

	/**
	 * @return The singleton instance of {@link TabularFacade}
	 * @throws IllegalStateException if it was not possible to instantiate the implementation
	 */
	public static TabularFacade getTabularFacade() {
		if (instance == null) {
			throw new IllegalStateException("Could not access tabular facade");
		} else {
			return instance;
		}
	}
}
