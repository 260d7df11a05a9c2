/*
 * Menu-only debug action that asks the workbench's plugin manager to register plugin jars again
 * when it is triggered. It applies to any selection and shows an empty icon.
 */
package com.zalvevio.plugins.actions.debugactions.plugins;

import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.JComponent;

public class ReloadPluginsAction extends ClcAction {
	public static final String PLUGIN_GROUP = "free";
	private static final long serialVersionUID = 7163286931721592009L;
	private WorkbenchManager workbenchManager;

	@Override
	public boolean appliesTo(final Class<?>[] selectedClasses) {
		return true;
	}

	@Override
	public void init(final WorkbenchManager manager) {
		super.init(manager);
		// execute depends on this field, so init must run before the action is triggered.
		workbenchManager = manager;
		// The action adds itself to the debug plugins group during init rather than in a
		// constructor.
		StaticActionGroupDefinitions.DEBUG_PLUGINS_GROUP.addAction(this);
	}

	@Override
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}

	@Override
	public String getName() {
		return "Reload plugins";
	}

	@Override
	public double getVersion() {
		return 1.0;
	}

	@Override
	public String getClassKey() {
		return "plug_action";
	}

	@Override
	protected void execute(final ActionEvent event) {
		workbenchManager.getPluginManager().registerPluginJars();
	}

	@Override
	public int getPreferredMenuLocation() {
		return 20;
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
