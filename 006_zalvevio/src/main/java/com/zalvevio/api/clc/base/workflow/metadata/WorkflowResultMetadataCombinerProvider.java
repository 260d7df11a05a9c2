/*
 * Creates a workflow result metadata combiner by loading an implementation class through the
 * plugin class loader and calling its no-argument constructor. If result metadata is disabled, or
 * the reflective load fails, the shared null combiner is returned instead.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class WorkflowResultMetadataCombinerProvider {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowResultMetadataCombinerProvider.class);
	
	/**
	 * Logs only the first instantiation failure for the life of the class; later failures return
	 * the null combiner silently.
	 */
	private static boolean alreadyWarned = false;
	
	public static WorkflowResultMetadataCombiner newCombiner() {
		if (ResultMetadataUtils.isDisableResultMetadata()) {
			//no result metadata creation at all
			return NullWorkflowResultMetadataCombiner.NULL_INSTANCE;
		}
		
		String className = "com.zalvevio.progene.base.workflow.metadata.WorkflowResultMetadataCombinerImpl";
		try {
			Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			Constructor<?> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			WorkflowResultMetadataCombiner instance = (WorkflowResultMetadataCombiner) constructor.newInstance();
			return instance;
		} catch (ReflectiveOperationException e) {
			if (!alreadyWarned) {
				LOGGER.error("Error instantiating " + className, e);
				alreadyWarned = true;
			}
			return NullWorkflowResultMetadataCombiner.NULL_INSTANCE;
		}
	}
}
