package com.zalvevio.api.clc.workflow.guide.dialogaddon;

import com.zalvevio.api.clc.workflow.guide.WorkflowGuideAlgo;
import com.zalvevio.api.clc.workflow.guide.WorkflowGuideExecutable;
import com.zalvevio.api.clc.workflow.guide.WorkflowGuideWorkflow;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;

/**
 * Actions require access to data upon performing the action
 * and also to algorithm-specific data.
 *
 */
public abstract class AbstractWorkflowGuideDialogAction
extends DefaultClcAction
implements WorkflowGuideDialogAction {
	
	/**
	 * Do not change.
	 */
	private static final long serialVersionUID = 1;
	
	public static final String TOOLTIP_WHEN_NO_SELECTION = "An analysis must be selected";
	
	public AbstractWorkflowGuideDialogAction(WorkflowGuideDialogActionInput input) {
		this.input = input;
	}
	
	/**
	 * Updates the enabled state from {@link #getExplanationIfDisabled()}.
	 */
	@Override
	public void refresh() {
		
		String ifDisabled = getExplanationIfDisabled();
		
		// Any non-null explanation, even an empty one, disables the action.
		setEnabled(ifDisabled == null);
		
	}
	
	@Override
	public String getToolTip() {
				
		// The same method decides the enabled state in refresh, so the tooltip and enabled state
		// agree only while its answer stays the same between calls.
		String ifDisabled = getExplanationIfDisabled();

		if (ifDisabled != null) {
			return ifDisabled;
		}
		
		return getTooltipIfEnabled();
		
	}
	
	/**
	 * 
	 * @return An explanation of why this action is disabled, if any.
	 * Note that this method is also used to determine if the action should
	 * be disabled. If {@literal null} is returned, the action will be enabled.
	 */
	protected String getExplanationIfDisabled() {
		return null;
	}
	
	/**
	 * The menu location follows the order of the action.
	 */
	@Override
	public int getPreferredMenuLocation() {
		// Menu position therefore follows the WorkflowGuideDialogActionOrders values, for example
		// 10 before 20.
		return getOrder();
	}
	
	protected final WorkflowGuideDialogActionInput input;
	
	/**
	 * 
	 * @return If action is enabled, this method is called to find a tooltip
	 * explanation that describes the action.
	 */
	protected abstract String getTooltipIfEnabled();
	
	public boolean isExecutableWorkflow() {
		// The selection is read on every call rather than cached. With no selection, instanceof is
		// false, so both checks return false.
		WorkflowGuideExecutable selected = input.getSelectedExecutable();
		return (selected instanceof WorkflowGuideWorkflow);
	}
	
	public boolean isExecutableAlgo() {
		WorkflowGuideExecutable selected = input.getSelectedExecutable();
		return (selected instanceof WorkflowGuideAlgo);
	}
		
}
