/*
 * Holds a single facade instance, created once in the static initializer. The initializer loads a
 * fixed implementation class by name through the plugin class loader and calls its no-argument
 * constructor. Reflection failures are only logged and leave the instance null, so every getFacade
 * call then throws IllegalStateException.
 */
package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class WorkbenchReferenceDataFacadeManager {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkbenchReferenceDataFacadeManager.class);

	private static WorkbenchReferenceDataFacade instance;

	static {
		String className = "com.zalvevio.genomics.referencedata.WorkbenchReferenceDataFacadeImpl";

		try {
			Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			// A ClassCastException from this cast is not a ReflectiveOperationException. It
			// escapes the catch and aborts class initialization.
			instance = (WorkbenchReferenceDataFacade) constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			LOGGER.error("Error instantiating " + className, e);
		}
	}

	public static WorkbenchReferenceDataFacade getFacade() {
		if (instance == null) {
			throw new IllegalStateException("Could not access workbench reference data facade");
		}

		return instance;
	}

}
