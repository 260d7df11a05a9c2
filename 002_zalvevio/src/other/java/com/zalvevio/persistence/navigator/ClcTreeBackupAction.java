/*
 * Workbench action named Backup of project tree that, after the base setup in init, registers
 * itself as an exit listener. appliesTo returns false for every selection, the action appears in
 * neither the menu nor the toolbar, and execute, prepareExit and exit have empty bodies, so being
 * on the exit listener list is its only effect.
 */
package com.zalvevio.persistence.navigator;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.ExitListener;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class ClcTreeBackupAction extends ClcAction implements ExitListener {

	private static final long serialVersionUID = -7485773748887229850L;

	public static final String PLUGIN_GROUP = "free";


	public void init(WorkbenchManager mgr) {
		super.init(mgr);
		mgr.addExitListener(this);
	}

	public boolean appliesTo(Class<?>[] types) {
		return false;
	}

	protected void execute(ActionEvent event) throws Exception {
	}

	public String getName() {
		return "Backup of project tree";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "Backup";
	}

	public int getPreferredMenuLocation() {
		return 0;
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	public boolean isInToolBar() { 
		return false;
	}

	public boolean isInMenu() {
		return false;
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	public void prepareExit() {
	}

	public void exit() {
	}

}
