/*
 * Menu-only action, labelled Show/Hide Toolbox with mnemonic T and registered in the toolbox tab
 * view group, that toggles the calculation panel of the current workspace's view each time it
 * runs.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;

/**
 * Show or hide the calculation panel.
 *
 */
public class ShowCalculationPanelAction extends ClcAction {

	/** Plugin group of this action.
	 *
	 */
	public static final String PLUGIN_GROUP = "free";

	private static final long serialVersionUID = 3086289940586838718L;

	public ShowCalculationPanelAction() {
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#appliesTo(java.lang.Class[])
	 */
	public boolean appliesTo(Class<?>[] types) {
		// Always applicable, whatever the types.
		return true;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#init(com.zalvevio.api.free.workbench.WorkbenchManager)
	 */
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// Mnemonic T for the menu entry, stored as a boxed Integer value.
		putValue("MnemonicKey", (int) KeyEvent.VK_T);
		// Places the entry in the view menu's toolbox tab group.
		StaticActionGroupDefinitions.VIEW_TOOLBOX_TAB_GROUP
																		.addAction(this);
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getName()
	 */
	public String getName() {
		return "Show/Hide Toolbox";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getVersion()
	 */
	public double getVersion() {
		return 1.0;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getClassKey()
	 */
	public String getClassKey() {
		return "showcalculationpanel_action";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#execute(java.awt.event.ActionEvent)
	 */
	protected void execute(ActionEvent e) {
		// The shown or hidden state lives in the workspace view; each run flips it for whichever
		// workspace is current at that moment.
		manager.getWorkspaceManager().getCurrentWorkspace().getWorkspaceView().toggleCalculationPanelShowing();
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#getPreferredMenuLocation()
	 */
	public int getPreferredMenuLocation() {
		// Menu position 100, directly before the workbench panel action's 101.
		return 100;
	}

	public boolean isInToolBar() {
		return false;
	}

	public boolean isInMenu() {
		return true;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.actions.framework.ClcAction#createIcon()
	 */
	public ClcIcon createIcon() {
		// The icon key names the toolbox image resource.
		return new DefaultClcIcon("actions/toolbox");
	}

}
