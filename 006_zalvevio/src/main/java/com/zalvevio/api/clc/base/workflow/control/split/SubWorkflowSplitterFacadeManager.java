package com.zalvevio.api.clc.base.workflow.control.split;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/**
 * Wrapper for facade that knows if the splitting is available.
 *
 */
public class SubWorkflowSplitterFacadeManager {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, SubWorkflowSplitterFacadeManager.class);
	
	/**
	 * Assigned once in the static block below, to either the loaded implementation or the no-op
	 * facade.
	 */
	private static SubWorkflowSplitterFacade instance;
	static {
		String className = "com.zalvevio.progene.base.workflow.control.split.facade.SubWorkflowSplitterFacadeImpl";
		
		try {
			// Loaded by name through the plugin class loader, so this class needs no compile-time
			// reference to the implementation.
			Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			// Lets a non-public no-argument constructor be used.
			constructor.setAccessible(true);
			instance = (SubWorkflowSplitterFacade) constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			LOGGER.error("Error instantiating " + className, e);
			instance = NullSubWorkflowSplitterFacade.NULL_INSTANCE;
		}
	}
	
	
	
	/**
	 * @return The SubWorkflowSplitterFacade or a facade that does nothing if
	 * there is no splitting available to associate with.
	 */
	public static SubWorkflowSplitterFacade getInstance() {
		return instance;
	}

}
