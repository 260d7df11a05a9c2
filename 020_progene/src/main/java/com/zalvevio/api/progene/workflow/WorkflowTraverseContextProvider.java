/*
 * Routes three static requests for a WorkflowTraverseContext to one shared Implementor, which is
 * normally built by reflection from a class loaded through the plugin class loader. The static
 * initializer tries to build it once and only logs a failure. While the field is null,
 * getImplementor tries again on every call and throws if that fails too. setImplementor replaces
 * the shared instance and clearImplementor empties it, so the next call rebuilds the reflective
 * default.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.traverse.WorkflowTraverseContext;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class WorkflowTraverseContextProvider {
	
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowTraverseContextProvider.class);

	/**
	 * Shared by all callers; null after a failed static initializer or after clearImplementor.
	 */
	private static Implementor implementor;
	
	static {
		String className = "com.zalvevio.progene.workflow.traverse.WorkflowTraverseContextProviderImplementor";
		try {
			// The class is loaded and initialized through the plugin class loader, so it need not
			// be visible to this class's own loader.
			Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			// Lets a non-public no-argument constructor be called.
			constructor.setAccessible(true);
			implementor = (Implementor) constructor.newInstance();
		} catch (ReflectiveOperationException e) {
			// Only logged, so loading this class still succeeds; getImplementor retries later.
			LOGGER.error("Error instantiating " + className, e);
		}
	}

	private static Implementor getImplementor() {
		// Covers both a failed static initializer and a cleared implementor.
		if (implementor == null) {
			String className = "com.zalvevio.progene.workflow.traverse.WorkflowTraverseContextProviderImplementor";
			try {
				Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
				Constructor<?> constructor = clazz.getDeclaredConstructor();
				constructor.setAccessible(true);
				implementor = (Implementor) constructor.newInstance();
			} catch (ReflectiveOperationException e) {
				LOGGER.error("Error instantiating " + className, e);
				// Unlike the static block, this path reports failure to the caller.
				throw new RuntimeException("Failed to instantiate " + className, e);
			}
		}
		return implementor;
	}
	
	public static WorkflowTraverseContext forEditable() {
		return getImplementor().forEditable();
	}

	public static WorkflowTraverseContext forEditableOrInstalled(WorkbenchManager workbench) {
		return getImplementor().forEditableOrInstalled(workbench);
	}

	public static WorkflowTraverseContext forInstalled(WorkbenchManager workbench) {
		return getImplementor().forInstalled(workbench);
	}
	
	public static void setImplementor(Implementor implementor) {
		WorkflowTraverseContextProvider.implementor = implementor;
	}
	
	public static void clearImplementor() {
		WorkflowTraverseContextProvider.implementor = null;
	}

	public interface Implementor {

		WorkflowTraverseContext forEditable();
		
		WorkflowTraverseContext forEditableOrInstalled(WorkbenchManager workbench);
		
		WorkflowTraverseContext forInstalled(WorkbenchManager workbench);

		
	}

	
}
