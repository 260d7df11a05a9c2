/*
 * Creates a workflow result metadata builder by loading an implementation class reflectively
 * through the plugin class loader and handing it the given callback. When result metadata is
 * disabled, or the reflective load or construction fails, the shared null builder is returned
 * instead.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class WorkflowResultMetadataBuilderProvider {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowResultMetadataBuilderProvider.class);
	
	/**
	 * Static and shared across calls, so only the first load failure is logged; later failures
	 * fall back silently.
	 */
	private static boolean alreadyWarned = false;
	
	public static WorkflowResultMetadataBuilder newBuilder(WorkflowResultMetadataBuilder.Callback callback) {
		if (ResultMetadataUtils.isDisableResultMetadata()) {
			//no result metadata creation at all
			return NullWorkflowResultMetadataBuilder.NULL_INSTANCE;
		}
		
		String className = "com.zalvevio.progene.base.workflow.metadata.WorkflowResultMetadataBuilderImpl";
		try {
			Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			Constructor<?> constructor = clazz.getDeclaredConstructor(WorkflowResultMetadataBuilder.Callback.class);
			// Needed because the constructor taking the Callback may not be public.
			constructor.setAccessible(true);
			WorkflowResultMetadataBuilder instance = (WorkflowResultMetadataBuilder) constructor.newInstance(callback);
			return instance;
		} catch (ReflectiveOperationException e) {
			if (!alreadyWarned) {
				LOGGER.error("Error instantiating " + className, e);
				alreadyWarned = true;
			}
			return NullWorkflowResultMetadataBuilder.NULL_INSTANCE;
		}
	}
}
