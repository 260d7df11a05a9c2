/*
 * Holds one facade, built by reflection through the plugin class loader when this class is
 * initialized. A failure is logged and its exception kept. Because nothing retries, getInstance
 * then throws IllegalStateException with that cause on every call.
 */
package com.zalvevio.api.progene.workflow.refdata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class WorkflowReferenceDataFacadeManager {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowReferenceDataFacadeManager.class);

	private static WorkflowReferenceDataFacade instance;

	/**
	 * Serves only as the cause of getInstance's exception; stays null when creation succeeds.
	 */
	private static Exception instantiationException;

	static {
		String className = "com.zalvevio.progene.workflow.execution.refdata.WorkflowReferenceDataFacadeImpl";
		try {
			Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			instance = (WorkflowReferenceDataFacade) constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			instantiationException = e;
			LOGGER.error("Error instantiating " + className, e);
		}
	}

	public static WorkflowReferenceDataFacade getInstance() throws IllegalStateException {
		if (instance == null) {
			// Thrown on every call after a failed creation, since creation is tried only once.
			throw new IllegalStateException("The workflow reference data facade could not be instantiated", instantiationException);
		}
		return instance;
	}
}
