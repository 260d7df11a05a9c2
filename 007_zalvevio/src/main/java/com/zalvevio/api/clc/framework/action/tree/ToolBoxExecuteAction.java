/*
 * A "Run..." popup entry that looks up the action registered under the inherited classkey and runs
 * it, with source as the event source. It is enabled only when that action exists and is enabled,
 * so the menu entry follows the target action's state.
 */
package com.zalvevio.api.clc.framework.action.tree;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public class ToolBoxExecuteAction extends AbstractActionTreeContextAction {
	
	private static final long serialVersionUID = -2365316909684927116L;
	private ActionGroup toolboxActionGroup;
	
	public ToolBoxExecuteAction(ActionGroup toolboxActionGroup) {
		this.toolboxActionGroup = toolboxActionGroup;
	}
	
	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// Joining the group after the parent's init places this entry in the group's popup.
		toolboxActionGroup.addAction(this);
	}

	@Override
	public String getClassKey() {
		return "com.zalvevio.api.clc.framework.action.tree.ToolBoxExecuteAction";
	}

	@Override
	public String getName() {
		return "Run...";
	}

	@Override
	public int getPreferredMenuLocation() {
		// Position 1 in the popup's ordering.
		return 1;
	}	

	@Override
	protected void execute(ActionEvent e) throws Exception {
		ClcAction action = getManager().getActionManager().getAction(classkey);
		if(action!=null&&action.isEnabled()) {
			// The enabled check is repeated because the target's state can change after the menu
			// was shown.
			action.actionPerformed(new ActionEvent(source, 0, ""));
		}		
	}
	
	@Override
	public boolean isEnabled() {
		ClcAction action = getManager().getActionManager().getAction(classkey);
		return action!=null&&action.isEnabled();
	}

}
