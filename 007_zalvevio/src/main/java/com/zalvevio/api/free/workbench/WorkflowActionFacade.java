/*
 * Loads the concrete workflow-action facade lazily and exposes it as a singleton. The abstract
 * methods cover creating, registering, looking up and removing workflow actions, action groups and
 * snippets, plus workflow migration. getInstance calls createInstance on first use. createInstance
 * loads a fixed class name through ApplicationContext.PLUGIN_CLASS_LOADER and instantiates it
 * reflectively. A failed load is logged and yields null.
 */
package com.zalvevio.api.free.workbench;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.framework.ClcPlugin;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.InstallableWorkflow;
import com.zalvevio.api.base.workflow.ParameterisedWorkflow;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.migration.WorkflowMigration;
import com.zalvevio.api.clc.workflows.bean.WorkflowRole;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;

import java.util.Collection;
import java.util.List;

public abstract class WorkflowActionFacade
{
	/**
	 * Resolved only at runtime by createInstance. The named class must be reachable from the
	 * plugin class loader, extend WorkflowActionFacade and have a no-argument constructor, or
	 * getInstance returns null.
	 */
	private static final String IMPLEMENTATION = "com.zalvevio.progene.workflow.execution.WorkflowActionFacadeImpl";

	public final static String SERVER_CLASS_KEY_APPEND = "-server";

	public final static String WORKBENCH_CLASS_KEY_APPEND = "-workbench";

	private static WorkflowActionFacade instance;

	/**
	 * Class.forName is called with initialize set to true, so the implementation's static
	 * initializers run here. Every exception from lookup, construction or the cast (for example
	 * ClassNotFoundException, NoSuchMethodException or ClassCastException) is caught. Only its
	 * message is logged at warn level, and the method returns null.
	 */
	private static WorkflowActionFacade createInstance()
	{
		try
		{
			return (WorkflowActionFacade) Class.forName( IMPLEMENTATION, true, ApplicationContext.PLUGIN_CLASS_LOADER ).getDeclaredConstructor().newInstance();
		}
		catch( Exception e )
		{
			ClcLogger.Workflow.warn( "WorkflowActionFacade failed to init: {}", e.getMessage() );
		}
		return null;
	}

	/**
	 * Only a non-null result is cached. After a failed load the field stays null, so each later
	 * call attempts the reflective load again and logs again.
	 */
	public static WorkflowActionFacade getInstance()
	{
		if( instance == null )
		{
			instance = createInstance();
		}
		return instance;

	}

	public abstract AlgoAction newWorkbenchInstalledWorkflow( InstallableWorkflow workflow );

	public abstract AlgoAction newTestWorkflowAction( Workflow workflow );

	public abstract AlgoAction newServerInstalledWorkflow( Workflow workflow, String name, ClcIcon icon, double workflowversion, WorkflowRole role );

	public abstract AlgoAction newServerInstalledWorkflow( Workflow workflow, String name, ClcIcon icon );

	public abstract void removeServerInstalledWorkflow( WorkbenchManager wm, Workflow workflow );

	public abstract void removeWorkbenchInstalledWorkflow( WorkbenchManager wm, Workflow workflow );

	public abstract boolean isWorkflowAction( ClcAction action );

	public abstract Workflow getWorkflow( ClcAction action );

	public abstract Workflow getWorkbenchWorkflow( WorkbenchManager wm, String id );

	public abstract AlgoAction getWorkbenchWorkflowAction( WorkbenchManager wm, String id );

	public abstract AlgoAction getWorkbenchWorkflowAction( WorkbenchManager wm, Workflow workflow );

	public abstract Collection<WorkflowActionGroup> getWorkflowActionGroups( Activity activity );

	public abstract List<WorkflowActionGroup> getFavoriteWorkflowActionGroups( Activity activity );

	public abstract void registerWorkflowAction( ClcPlugin target );

	public abstract void registerWorkflowSnippet( Workflow workflow );

	public abstract void registerWorkflowAction( ClcAction action, ActionGroup group );

	public abstract void registerActionGroup( ActionGroup group );

	public abstract void registerActionGroups( Iterable<? extends ActionGroup> groupProvider );

	public abstract void registerWorkflowActionGroup( WorkflowActionGroup group );

	public abstract WorkflowMigration runWorkflowMigration( Workflow installedWorkflow, WorkbenchManager wm );

	public abstract ParameterisedWorkflow getExecutedWorkflow( Algo a );

	public abstract void unregisterWorkflowSnippet( Workflow workflow );

	/**
	 * Non-abstract default that returns an empty list from CreateList.of() whatever the activity
	 * is; subclasses may override it to supply actions.
	 */
	public Collection<ClcPlugin> getActions( Activity activity )
	{
		return CreateList.of();
	}

}
