package com.zalvevio.framework.action.tree;

import com.zalvevio.api.clc.framework.action.tree.ToolBoxExecuteAction;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * Initializes the group used for the execute popup menu.
 */
public class ToolBoxActionTreePopupGroup
{

	/**
	 *  Id of the group for custom toolbox actions.
	 */
	public static final String TOOLBOX_ACTION_GROUP_ID = "toolbox_custom_action_group"	;

	/** The shared toolbox action group, used when creating the popup */
	private static ActionGroup sharedToolboxActionGroup;

	/** The group containing the execute action */
	private static ActionGroup executeToolboxActionGroup;

	
	/**
	 * Creates the popup groups. The custom action group defined here
	 * is registered with the action manager and is used as an
	 * extension point for user defined actions.
	 */
	public static void init(WorkbenchManager manager)
	{
		// The top group has VOIDTYPE and no parent, and the other two groups are its children.
		sharedToolboxActionGroup = new ActionGroup(manager, "toolbox_action_group", "Toolbox actions",
				ActionGroup.VOIDTYPE, null);
		executeToolboxActionGroup = new ActionGroup(manager, "toolbox_execute_group", "Toolbox execute actions",
				ActionGroup.AREATYPE, sharedToolboxActionGroup);
		// Only this group is registered with the action manager, so other actions can find it by
		// TOOLBOX_ACTION_GROUP_ID.
		ActionGroup toosAction1 = new ActionGroup(manager, TOOLBOX_ACTION_GROUP_ID, "Toolbox custom actions", ActionGroup.AREATYPE, sharedToolboxActionGroup);		
		manager.getActionManager().registerActionGroup(toosAction1);
		new ToolBoxExecuteAction(executeToolboxActionGroup).init(manager);
	}

	
	/**
	 * Contains the 'execute action'.
	 * @return the group containing the execution action
	 */
	public static ActionGroup getExecuteToolboxActionGroup()
	{
		// Null until init(...) has run.
		return executeToolboxActionGroup;
	}




	/**
	 * Returns the top level shared action group for the toolbox popup.
	 */
	static ActionGroup getSharedToolboxActionGroup()
	{
		// Null until init(...) has run.
		return sharedToolboxActionGroup;
	}


}
