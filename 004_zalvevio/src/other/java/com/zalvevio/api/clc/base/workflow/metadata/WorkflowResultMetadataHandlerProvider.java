/*
 * Builds a WorkflowResultMetadataHandler by loading a fixed implementation class through the
 * plugin class loader and calling its three-argument constructor reflectively. If loading or
 * construction fails with a reflective error, the shared null handler is returned instead. The
 * failure is logged only the first time.
 */
package com.zalvevio.api.clc.base.workflow.metadata;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;

import java.lang.reflect.Constructor;

import org.slf4j.Logger;

public class WorkflowResultMetadataHandlerProvider {
    private final static Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, WorkflowResultMetadataBuilderProvider.class);

    /**
     * Static and shared by every call: after the first logged failure, later failures fall back to
     * the null handler without logging.
     */
    private static boolean alreadyWarned = false;

    public static WorkflowResultMetadataHandler newHandler(WorkflowResultMetadataBuilder workflowResultMetadataBuilder,
                                                           WorkflowResultConstantMetadataSource workflowResultConstantMetadataSource,
                                                           Workflow workflow) {
        WorkflowResultMetadataHandler handler;
        String className = "com.zalvevio.progene.base.workflow.metadata.WorkflowResultMetadataHandlerImpl";
        try {
            // forName with initialize=true runs the class's static initializers on first load. The
            // declared constructor must match these three parameter types exactly, or
            // NoSuchMethodException is thrown and caught below.
            Constructor<?> constructor = Class.forName(className, true, ApplicationContext.PLUGIN_CLASS_LOADER).getDeclaredConstructor(WorkflowResultMetadataBuilder.class, WorkflowResultConstantMetadataSource.class, Workflow.class);
            // Lets a non-public constructor be invoked.
            constructor.setAccessible(true);
            handler = (WorkflowResultMetadataHandler) constructor.newInstance(workflowResultMetadataBuilder, workflowResultConstantMetadataSource, workflow);
        } catch (ReflectiveOperationException e) {
            if (!alreadyWarned) {
                LOGGER.error("Error instantiating " + className, e);
                alreadyWarned = true;
            }
            // An exception thrown inside the constructor arrives as InvocationTargetException, a
            // ReflectiveOperationException, so it also ends up here with the null handler.
            handler = NullWorkflowResultMetadataHandler.NULL_INSTANCE;
        }
        return handler;
    }
}
