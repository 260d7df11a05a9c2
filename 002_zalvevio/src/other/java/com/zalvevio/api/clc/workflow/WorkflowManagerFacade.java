/*
 * Gives access to a WorkflowManager provider whose implementation is loaded by class name through
 * the plugin class loader. The single instance is created once, when this class initialises. If
 * the class cannot be found or instantiated, the error is logged and getInstance returns null from
 * then on.
 */
package com.zalvevio.api.clc.workflow;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.api.free.workbench.WorkflowManager;

public abstract class WorkflowManagerFacade
{
    private static final String IMPLEMENTATION = "com.zalvevio.progene.workflow.manager.WorkflowManagerFacadeImpl";
    private static final WorkflowManagerFacade INSTANCE = createInstance();

    private static WorkflowManagerFacade createInstance()
    {
        try
        {
            // Needs an accessible no-argument constructor. A loaded class that does not extend
            // this facade throws ClassCastException here, which these catches do not handle.
            return (WorkflowManagerFacade) Class.forName(IMPLEMENTATION,true, ApplicationContext.PLUGIN_CLASS_LOADER).newInstance();
        }
        catch (InstantiationException | IllegalAccessException | ClassNotFoundException e)
        {
            ClcLogger.Core.error("Problem instantiating '"+IMPLEMENTATION+"'",e);
            return null;
        }
    }

    public static WorkflowManagerFacade getInstance()
    {
        return INSTANCE;
    }

    public abstract WorkflowManager getWorkflowManager(WorkbenchManager wbm);
}
