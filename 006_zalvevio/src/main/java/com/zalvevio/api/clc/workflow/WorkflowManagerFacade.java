package com.zalvevio.api.clc.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowManager;
import com.zalvevio.api.free.workbench.WorkflowUpdateChecker;

/**
 * Facade for accessing the parts of Progene in Workbench Workflow for using the Workflow Manager dialog.
 * <br/>This works as an isolation layer between Workbench Workflow and Progene's Workflows for Workbench.
 * Anything not Workflow Manager related should happen in other Facades, for instance {@link WorkbenchWorkflowFacade}.
 */
public abstract class WorkflowManagerFacade {

    /**
     * Fully qualified name of the implementation of WorkflowManagerFacade
     */
    private static final String IMPLEMENTATION = "com.zalvevio.progene.workflow.manager.WorkflowManagerFacadeImpl";

    /**
     * The singleton instance. May be {@code null} if instantiation fails.
     */
    private static final WorkflowManagerFacade INSTANCE = createInstance();

    /**
     * Attempts to instantiate a WorkflowManagerFacade, returning {@code null} on failure.
     */
    private static WorkflowManagerFacade createInstance() {
        try {
            // Runs once during class initialization, using the plugin class loader because the
            // implementation is referenced only by name.
            return (WorkflowManagerFacade) Class.forName(IMPLEMENTATION, true, ApplicationContext.PLUGIN_CLASS_LOADER)
                                                .getDeclaredConstructor()
                                                .newInstance();
        } catch (ReflectiveOperationException e) {
            // Only reflective failures are caught, including exceptions thrown by the constructor,
            // which arrive wrapped as InvocationTargetException. A failed cast is not caught and
            // breaks class initialization.
            ClcLogger.Core.error("Problem instantiating '" + IMPLEMENTATION + "'", e);
            return null;
        }
    }

    /**
     * Get an instance of WorkflowManagerFacade.
     * @return a WorkflowManagerFacade, or {@code null} if instantiation failed
     */
    public static WorkflowManagerFacade getInstance() {
        // Unlike WorkbenchWorkflowFacadeManager.getFacade, this returns null instead of throwing,
        // so callers must check the result.
        return INSTANCE;
    }

    /**
     * Return a WorkflowManager that provides access to Progene-specific parts of the Workflows for Workbench.
     * @param manager the workbench manager to get the workflow manager for
     * @return a WorkflowManager for {@code manager}
     */
    public abstract WorkflowManager getWorkflowManager(WorkbenchManager manager);

    /**
     * Return a WorkflowUpdateChecker that checks for updates of Progene workflows.
     * @param workbenchManager the workbench manager to get a workflow update checker for
     * @return a WorkflowUpdateChecker for {@code workbenchManager}, possibly {@code null}
     */
    public abstract WorkflowUpdateChecker getWorkflowUpdateChecker(WorkbenchManager workbenchManager);
}
