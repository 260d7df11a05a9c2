/*
 * Gives access to a parameter-validation implementation that is loaded by class name through the
 * plugin class loader and created once, when this class initialises. If loading fails, the error
 * is logged and getInstance returns null. Subclasses validate a workflow element's parameters with
 * optional extra checks and supply three ready-made WorkflowParameterValidation objects.
 */
package com.zalvevio.api.clc.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.ListTarget;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.base.workflow.WorkflowParametersRetrieval;
import com.zalvevio.api.clc.workflows.WorkflowElementBeanParameterInternal;

import java.util.Collection;

public abstract class WorkflowParameterValidationFacade
{
    private static final String IMPLEMENTATION = "com.zalvevio.progene.workflow.manager.configure.WorkflowParameterValidationFacadeImpl";
    private static final WorkflowParameterValidationFacade INSTANCE = createInstance();
    /**
     * A retrieval that reads the parameters held on the workflow element itself, through
     * WorkflowElementBeanParameterInternal.getFrom. It keeps no state and can be shared.
     */
    public static final WorkflowParametersRetrieval FROM_ELEMENTS = new WorkflowParametersRetrieval()
    {
        public Object getParameters(WorkflowElement workflowElement)
        {
            return WorkflowElementBeanParameterInternal.getFrom(workflowElement);
        }
    };

    private static WorkflowParameterValidationFacade createInstance()
    {
        try
        {
            // Initialises the class through the plugin class loader. The class must have an
            // accessible no-argument constructor and extend this facade.
            return (WorkflowParameterValidationFacade) Class.forName(IMPLEMENTATION,true, ApplicationContext.PLUGIN_CLASS_LOADER).newInstance();
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
        {
            ClcLogger.Core.error("Problem instantiating '"+IMPLEMENTATION+"'",e);
            return null;
        }
    }

    public static WorkflowParameterValidationFacade getInstance()
    {
        return INSTANCE;
    }

    /**
     * extras may hold zero or more additional checks, passed as separate arguments or as an array.
     */
    public abstract void validateParameters(WorkflowElement workflowElement, WorkflowParametersRetrieval workflowParametersRetrieval, ListTarget<String> requiredFieldsErrorMsg, Collection<String> missingParameters, WorkflowParameterValidation ... extras);
    public abstract WorkflowParameterValidation getNullValidation();
    public abstract WorkflowParameterValidation getLocalObjectValidation();
    public abstract WorkflowParameterValidation getResolvableValidation();
}
