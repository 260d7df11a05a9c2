/*
 * Creates and holds the static action groups behind the toolbox tree's popup: a shared root with
 * an execute area and a custom area below it. init must run first, because until then both getters
 * return null, and each call to init replaces the groups.
 */
package com.zalvevio.framework.action.tree;

import com.zalvevio.api.clc.framework.action.tree.ToolBoxExecuteAction;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class ToolBoxActionTreePopupGroup {
    /**
     * The custom area is registered with the action manager under this id. The other two groups
     * are not registered.
     */
    public static final String TOOLBOX_ACTION_GROUP_ID = "toolbox_custom_action_group";
    private static ActionGroup sharedToolboxActionGroup;
    private static ActionGroup executeToolboxActionGroup;

    public static void init(WorkbenchManager manager){
        sharedToolboxActionGroup = new ActionGroup(manager, "toolbox_action_group", "Toolbox actions", ActionGroup.VOIDTYPE, null);
        executeToolboxActionGroup = new ActionGroup(manager, "toolbox_execute_group", "Toolbox execute actions", ActionGroup.AREATYPE, sharedToolboxActionGroup);
        ActionGroup customToolboxActionGroup = new ActionGroup(manager, TOOLBOX_ACTION_GROUP_ID, "Toolbox custom actions", ActionGroup.AREATYPE, sharedToolboxActionGroup);
        manager.getActionManager().registerActionGroup(customToolboxActionGroup);
        
        // Places the execute action in the execute area of the popup.
        new ToolBoxExecuteAction(executeToolboxActionGroup).init(manager);
    }

    public static ActionGroup getExecuteToolboxActionGroup() {
        return executeToolboxActionGroup;
    }

    static ActionGroup getSharedToolboxActionGroup() {
        return sharedToolboxActionGroup;
    }

}
