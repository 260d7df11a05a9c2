/*
 * Loads the single ReferenceDataFacade implementation by reflection through the plugin class
 * loader, once, when this class is initialised, and hands it out through static accessors. A
 * reflective failure is stored and logged at debug level instead of being thrown. In that case
 * isReferenceDataFacadeAvailable returns false and getReferenceDataFacade throws
 * IllegalStateException with the stored cause.
 */
package com.zalvevio.api.clc.referencedata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class ReferenceDataFacadeManager {

	private static final Logger LOGGER = ClcLogger.getLogger( ClcLogger.Core, "ReferenceDataFacadeManager" );
	
	private static ReferenceDataFacade instance;
	
	private static Exception instantiationException;
	
	static {
		String requiredClassName = "com.zalvevio.genomics.referencedata.ReferenceDataFacadeImpl";
		Object unchecked;
		try {
			Class<?> scopeClass = Class.forName(
					requiredClassName,
					true,
					ApplicationContext.PLUGIN_CLASS_LOADER );
			Constructor<?> constructor = scopeClass.getDeclaredConstructor();
			// Lets a non-public no-argument constructor be invoked.
			constructor.setAccessible(true);
			unchecked = constructor.newInstance();
			instance = (ReferenceDataFacade)unchecked;
		} catch (ReflectiveOperationException ex) {
			instantiationException = ex;
			LOGGER.debug("Error instantiating " + requiredClassName, ex);
		}
	}

	public static boolean isReferenceDataFacadeAvailable() {
		return instance != null;
	}

	/**
	 * Callers can check isReferenceDataFacadeAvailable first to avoid this exception.
	 */
	public static ReferenceDataFacade getReferenceDataFacade() throws IllegalStateException {
		if (instance == null) {
			if (instantiationException == null) {
				throw new IllegalStateException(
						"The reference data facade could not be instantiated");
			} else {
				throw new IllegalStateException(
						"The reference data facade could not be instantiated; "
						+ "reason back then: "
						+ instantiationException.getMessage(),
						instantiationException);
			}
		}

		return instance;
	}
}
