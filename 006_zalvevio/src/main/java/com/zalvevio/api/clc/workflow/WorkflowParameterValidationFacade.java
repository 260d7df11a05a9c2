package com.zalvevio.api.clc.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowParametersRetrieval;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;

import java.util.Collection;

/**
 * Facade for retrieving validations for workflow parameters, shared between Workbench Workflow and Progene.
 * <br/>This works as an isolation layer between Workbench Workflow and Progene's Workflows for Workbench.
 * Anything not involving workflow parameters validation should happen in other Facades, for instance
 * {@link WorkbenchWorkflowFacade}.
 */
public abstract class WorkflowParameterValidationFacade {

    /**
     * Fully qualified name of the implementation of WorkflowParameterValidationFacade
     */
    private static final String IMPLEMENTATION =
            "com.zalvevio.progene.workflow.manager.configure.WorkflowParameterValidationFacadeImpl";

    /**
     * The singleton instance. May be {@code null} if instantiation fails.
     */
    private static final WorkflowParameterValidationFacade INSTANCE = createInstance();

    /**
     * Attempts to instantiate a WorkflowParameterValidationFacade, returning {@code null} on failure.
     */
    private static WorkflowParameterValidationFacade createInstance() {
        try {
            // Runs during static initialization, before FROM_ELEMENTS below is assigned. An
            // implementation constructor that reads FROM_ELEMENTS would therefore see null.
            return (WorkflowParameterValidationFacade) Class.forName(IMPLEMENTATION,
                                                                     true,
                                                                     ApplicationContext.PLUGIN_CLASS_LOADER)
                                                            .getDeclaredConstructor()
                                                            .newInstance();
        } catch (ReflectiveOperationException e) {
            // Reflective failures, including constructor exceptions wrapped as
            // InvocationTargetException, become a null instance. A failed cast is not caught and
            // breaks class initialization.
            ClcLogger.Core.error("Problem instantiating '" + IMPLEMENTATION + "'", e);
            return null;
        }
    }

    /**
     * Get an instance of WorkflowParameterValidationFacade.
     * @return a WorkflowParameterValidationFacade, or {@code null} if instantiation failed
     */
    public static WorkflowParameterValidationFacade getInstance() {
        // Returns null if creation failed. FROM_ELEMENTS does not depend on INSTANCE, so it
        // remains usable either way.
        return INSTANCE;
    }

    /**
     * A retrieval handler for getting WorkflowElementBeanParameterInternal objects.
     */
    public static final WorkflowParametersRetrieval FROM_ELEMENTS = new WorkflowParametersRetrieval() {

        @Override
        public Object getParameters(WorkflowElement parameterProvider) {
            // Holds no state, so this single shared handler serves all callers.
            return WorkflowElementBeanParameterInternal.getFrom(parameterProvider);
        }

    };

    /**
     * Validate the parameters of a given workflow element.
     * @param element the element to validate
     * @param parameterRetrievalHandler a retrieval handler providing parameter objects, for instance
     *          {@link #FROM_ELEMENTS}.
     * @param errorPlacement target to place formatted error messages on.
     * @param errors container for all raw error messages.
     * @param validations the validations to perform.
     */
    public abstract void validateParameters(WorkflowElement element,
                                            WorkflowParametersRetrieval parameterRetrievalHandler,
                                            ListTarget<String> errorPlacement,
                                            Collection<String> errors,
                                            WorkflowParameterValidation... validations);

    /**
     * Get a WorkflowParameterValidation that will not accept server objects.
     * @return a WorkflowParameterValidation that will only accept param that are in the local workspace.
     */
    public abstract WorkflowParameterValidation getNoServerObjectsValidation();

    /**
     * Get a WorkflowParameterValidation that will not accept local objects.
     * @return a WorkflowParameterValidation that will not accept local objects
     */
    public abstract WorkflowParameterValidation getNoLocalObjectsValidation();

    /**
     * Get a WorkflowParameterValidation that will check if a param is null or not.
     * @return a WorkflowParameterValidation for null values
     */
    public abstract WorkflowParameterValidation getNullValidation();

    /**
     * Get a WorkflowParameterValidation that checks if a param is resolvable at all.
     * @return a WorkflowParameterValidation for resolvable values
     */
    public abstract WorkflowParameterValidation getResolvableValidation();
}
