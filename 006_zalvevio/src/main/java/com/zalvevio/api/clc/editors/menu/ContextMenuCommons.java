package com.zalvevio.api.clc.editors.menu;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * Helpers shared by editors that build context menus.<br>
 */

public class ContextMenuCommons {
    
    /**
     * Placeholder class key used by newAreaGroup.
     */
    public static final String DUMMY_CLASS_KEY = "dontcare";
    

    /**
     * Prevent a bug where some menu items are painted as '...' in the first popup menu.
     * 
     * @param action any AbstractClcAction
     * @param manager the {@link WorkbenchManager} the action is initialized with
     */
    public static void preventCutOffTextOnFirstPopup(ClcAction action, WorkbenchManager manager){
        // call init(), to prevent the text from looking cut of in the first popup menu
        action.init(manager);
    }   
    
    /**
     * Builds an area-type group with the placeholder key, an empty name and null as the last
     * argument.
     */
    public static ActionGroup newAreaGroup(WorkbenchManager manager){
        return new ActionGroup(manager, DUMMY_CLASS_KEY, "", ActionGroup.AREATYPE, null);
    }
}
