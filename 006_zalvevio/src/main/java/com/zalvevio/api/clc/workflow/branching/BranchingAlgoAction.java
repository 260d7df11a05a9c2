/*
 * Base for remote algo actions shown as workflow control-flow elements. Each registers itself in
 * the action group found under the branching top-group class key, and subclasses supply the icon,
 * menu position and input restrictor.
 */
package com.zalvevio.api.clc.workflow.branching;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionManager;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.algorithm.RemoteAlgoAction;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.gui.icon.ClcIcon;

public abstract class BranchingAlgoAction extends RemoteAlgoAction {
	private static final long serialVersionUID = 1L;

	@Override
	protected void addToActionGroup() {
		// The branching top group must already be registered with the action manager before this
		// runs, because the lookup result is used directly.
		ActionManager actionManager = getManager().getActionManager();
		ActionGroup actionGroup = actionManager
				.findActionGroup(WorkbenchBranchingClassKeys.BRANCHING_TOP_GROUP_CLASS_KEY);
		actionGroup.addAction(this);
	}

	@Override
	public String getHelpID() {
		return "Control_flow_elements";
	}

	protected abstract ClcIcon createIcon();

	@Override
	public abstract int getPreferredMenuLocation();

	public abstract MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor);
}
