/*
 * Registers a debug entry named Full Screen in the resolution debug group. It is enabled for any
 * selection, appears in the menu only, and has an empty icon and no toolbar component.
 */
package com.zalvevio.plugins.actions.debugactions.resolutions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class FullScreen extends ClcAction{

	private static final long serialVersionUID = 3662464680428341244L;

	@Override
	public boolean appliesTo(Class<?>[] objTypes) {
		return true;
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// DEBUG_RESOLUTION_GROUP is the same group the two window-size actions join.
		StaticActionGroupDefinitions.DEBUG_RESOLUTION_GROUP.addAction(this);

	}

	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	@Override
	public String getName() {
		return "Full Screen";
	}

	@Override
	public double getVersion() {
		return 1.00;
	}

	@Override
	public String getClassKey() {
		return "fullscreen";
	}

	@Override
	protected void execute(ActionEvent e) {
	}


	@Override
	public int getPreferredMenuLocation() {
		// Shares menu location 10 with WindowSizeAction in the same group; the 800x600 entry uses
		// 11.
		return 10;
	}

	@Override
	public boolean isInToolBar() {
		return false;
	}

	@Override
	public boolean isInMenu() {
		return true;
	}

	@Override
	public JComponent getToolbarComponent() {

		return null;
	}
}
