/*
 * Loads the facade implementation once, in the static initializer, through the plugin class
 * loader, and hands it out from getWidgetsFacade. A reflective failure is only logged at debug
 * level and kept. The error therefore surfaces later, as an IllegalStateException on each call to
 * getWidgetsFacade.
 */
package com.zalvevio.api.clc.plugins.editors.structural;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

/** A class for managing / running the {@link ClcObjectInfoEditorWidgetsFacade}.
 * @see #getWidgetsFacade() getWidgetsFacade()
 * 
 *
 */
public class ClcObjectInfoEditorWidgetsFacadeManager {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ClcObjectInfoEditorWidgetsFacadeManager.class.getSimpleName());
	
	private static ClcObjectInfoEditorWidgetsFacade instance;
	private static Exception instantiationException;
	
	// the implementation is loaded reflectively through the plugin class loader
	static {
		String className = "com.zalvevio.plugins.editors.structural.ClcObjectInfoEditorWidgetsFacadeImpl";
		try {
			// Passing true initializes the loaded class; setAccessible then lets a non-public
			// no-argument constructor be used.
			Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			instance = (ClcObjectInfoEditorWidgetsFacade) constructor.newInstance(); 
		} catch (ReflectiveOperationException e) {
			// Kept so each later call to getWidgetsFacade can report the original cause.
			instantiationException = e;
			LOGGER.debug("Error instantiating " + className, e);
		}
	}

	/** Return the {@link ClcObjectInfoEditorWidgetsFacade} instance  
	 * 
	 * @return the instance, never null
	 */
	public static ClcObjectInfoEditorWidgetsFacade getWidgetsFacade() {
		if (instance == null) {
			if (instantiationException != null) {
				// Carries both the stored cause's message and the cause itself.
				throw new IllegalStateException("The editor widgets facade could not be instantiated; reason back then: " + instantiationException.getMessage(), instantiationException);
			} else {
				throw new IllegalStateException("The taxonomy facade could not be instantiated");
			}
		}
		return instance;
	}

}
