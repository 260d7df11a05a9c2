package com.zalvevio.api.genomics.base.referencedata.custom;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 *
 * Provides access to the facade for creating custom reference data.
 *
 *
 */
public class CustomReferenceDataFacadeManager {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "CustomReferenceDataFacadeManager");

	/** The instance to use. */
	private static CustomReferenceDataFacade instance;

	/**
	 * Creates a custom reference data facade instance.
	 */
	static {
		// The implementation is loaded reflectively; on failure the instance stays unset.
		String className = "com.zalvevio.genomics.referencedata.custom.CustomReferenceDataFacadeImpl";
		try {
			// Resolved through the plugin class loader rather than this class's loader, and the
			// class is initialized as it loads.
			Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			instance = (CustomReferenceDataFacade) constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			// The error is logged and the instance stays null, so every later lookup throws.
			LOGGER.error("Error instantiating " + className, e);
		}
	}

	/**
	 * Returns the singleton custom reference data instance.
	 *
	 * @return a handle to the custom reference data
	 */
	public static CustomReferenceDataFacade getCustomReferenceDataFacade() {
		// Null only when the static load failed; nothing retries, so this throws on every call.
		if (instance == null) {
			throw new IllegalStateException("Could not access custom reference data");
		}
		return instance;
	}

}
