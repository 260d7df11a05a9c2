/*
 * Creates a workflow result metadata handler by reflectively loading an implementation through the
 * plugin class loader and passing it the builder, the constant metadata source and the original
 * workflow. No disable check is made here; the shared null handler is returned only when the
 * reflective load or construction fails.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class WorkflowResultMetadataHandlerProvider {
	private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowResultMetadataBuilderProvider.class);
	
	/**
	 * Static, so only the first failure is logged; later failures fall back without logging.
	 */
	private static boolean alreadyWarned = false;
	
	public static WorkflowResultMetadataHandler newHandler(WorkflowResultMetadataBuilder resultMetadataBuilder,
			WorkflowResultConstantMetadataSource resultConstantMetadataSource, Workflow originalWorkflow) {
		String className = "com.zalvevio.progene.base.workflow.metadata.WorkflowResultMetadataHandlerImpl";
		try {
			Class<?> clazz = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER);
			// The lookup needs these three parameter types in this order, matching the arguments
			// passed to newInstance.
			Constructor<?> constructor = clazz.getDeclaredConstructor(WorkflowResultMetadataBuilder.class, WorkflowResultConstantMetadataSource.class, Workflow.class);
			constructor.setAccessible(true);
			WorkflowResultMetadataHandler instance = (WorkflowResultMetadataHandler) constructor.newInstance(resultMetadataBuilder,
					resultConstantMetadataSource, originalWorkflow);
			return instance;
		} catch (ReflectiveOperationException e) {
			if (!alreadyWarned) {
				LOGGER.error("Error instantiating " + className, e);
				alreadyWarned = true;
			}
			return NullWorkflowResultMetadataHandler.NULL_INSTANCE;
		}
	}

}
