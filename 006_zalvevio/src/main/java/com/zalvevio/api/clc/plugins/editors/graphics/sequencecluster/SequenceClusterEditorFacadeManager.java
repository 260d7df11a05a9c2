package com.zalvevio.api.clc.plugins.editors.graphics.sequencecluster;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * Class to instantiate common UI widgets needed for editors.
 * So they can be defined in different packages.
 *
 * @see SequenceClusterEditorFacade
 *
 */
public class SequenceClusterEditorFacadeManager {

	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, SequenceClusterEditorFacadeManager.class.getSimpleName());

	/**
	 * The instance that we load according to this FQCN.
	 */
	private static final String    className = "com.zalvevio.plugins.editors.graphics.sequencecluster.SequenceClusterEditorFacadeImpl";
	private static       SequenceClusterEditorFacade        instance  ;
	private static       Exception instantiationException             ;

	static {
		// try to instantiate the real editor widgets facade
		try {
			// The implementation is loaded by name through the plugin class loader, so this
			// package needs no compile-time reference to it. Passing true runs its static
			// initialisation.
			Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			// Makes a non-public no-argument constructor usable as well.
			constructor.setAccessible(true);
			instance = (SequenceClusterEditorFacade) constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			instantiationException = e;
			LOGGER.debug("Error instantiating " + className, e);
		}
	}

	/**
	 * Get the real instance or throw an exception.
	 *
	 * @return the real instance
	 */
	public static SequenceClusterEditorFacade getInstance() {
		// The instance is null only when creation in the static block failed.
		if (instance == null) {
			if (instantiationException != null) {
				throw new IllegalStateException("The editor widgets facade could not be instantiated; reason back then: " + instantiationException.getMessage(),
						instantiationException);
			} else {
				throw new IllegalStateException("The taxonomy facade could not be instantiated");
			}
		}
		return instance;
	}

}
