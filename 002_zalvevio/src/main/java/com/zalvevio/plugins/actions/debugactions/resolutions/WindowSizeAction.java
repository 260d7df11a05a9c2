/*
 * Resizes the workbench main frame to 1024 by 768 pixels and centers it on the screen. It is a
 * menu-only entry in the resolution debug group and applies to any selection.
 */
package com.zalvevio.plugins.actions.debugactions.resolutions;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class WindowSizeAction extends ClcAction{
	public static final String PLUGIN_GROUP = "free";

	private static final long serialVersionUID = -2948113626454039293L;

	@Override
	public boolean appliesTo(Class<?>[] objTypes) {
		return true;
	}

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		StaticActionGroupDefinitions.DEBUG_RESOLUTION_GROUP.addAction(this);

	}

	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	@Override
	public String getName() {
		return "1024x768";
	}

	@Override
	public double getVersion() {
		return 1.00;
	}

	@Override
	public String getClassKey() {
		return "windowsize_action";
	}

	@Override
	protected void execute(ActionEvent e) {
		// Resizing comes first so that setLocationRelativeTo(null), which centers the frame on the
		// screen, works from the new 1024x768 size.
		manager.getMainFrame().setSize(1024, 768);
		manager.getMainFrame().setLocationRelativeTo(null);
	}


	@Override
	public int getPreferredMenuLocation() {
		// 10 here, 11 for the 800x600 entry and 10 for Full Screen set the positions of these
		// entries within the same group.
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
