/*
 * Gives empty default bodies for every workflow change callback so a subclass overrides only the
 * events it handles. It covers install, uninstall, configure, action-group registration, server
 * registration and bulk install. It also adds snippet, migration and rename hooks.
 */
package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.workflow.Workflow;

import java.util.Collection;

public abstract class WorkflowChangeAdapter implements WorkflowChangeListener
{

    @Override
    public void workflowUninstalled( Workflow workflow )
    {
    }

    @Override
    public void workflowInstalled( Workflow workflow )
    {
    }

    @Override
    public void workflowConfigured( Workflow workflow )
    {
    }

    @Override
    public void workflowActionGroupsRegistered( Collection<? extends WorkflowActionGroup> action_groups )
    {
    }

    public void snippetInstalled( Workflow component )
    {
    }

    public void snippetUninstalled( Workflow component )
    {
    }
    
    public void snippetsInstalled()
    {
        
    }
    public void snippetMigrated( Workflow fragment )
    {
    }

    public void workflowMigrated( Workflow w )
    {

    }
    
    public void workflowRenamed( Workflow w, String oldName, String newName )
    {
        
    }

    @Override
    public void serverWorkflowRegistered( Workflow w )
    {

    }

    @Override
    public void workflowsInstalled()
    {
        
    }
}
