/*
 * Adds a help-menu entry and a desktop entry that open the online tutorials page in the system
 * browser. The other methods only set how the entry is labelled, placed and drawn.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.actions.framework.ClcAction;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.util.BrowserLauncher;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.JComponent;

public class ExamplesHelpSetAction extends ClcAction {
	private static final long serialVersionUID = 7149573882883658323L;
	public static final String PLUGIN_GROUP = "free";
	/**
	 * Public and returned by getClassKey, so the key can be referred to without an instance of the
	 * action.
	 */
	public static final String CLASS_KEY = "help_tutorials";

	public void init(WorkbenchManager manager) {
		super.init(manager);
		putValue(MNEMONIC_KEY, Integer.valueOf('T'));
		StaticActionGroupDefinitions.HELP_ONLINE_GROUP.addAction(this);
	}

	public String getName() {
		return "Online Tutorials";
	}

	@Override
	public String getToolTip() {
		return "Forward to tutorials on the docs.example webpage";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return CLASS_KEY;
	}

	public int getPreferredMenuLocation() {
		return 300;
	}

	public boolean isInToolBar() {
		return false;
	}

	public boolean isInDesktop() {
		return true;
	}

	public boolean isInMenu() {
		return true;
	}

	/**
	 * The hot and normal icons are the desktop entry's active and inactive images, loaded by file
	 * name through IconLoader.
	 */
	public Icon getHotDesktopIcon() {
		return IconLoader.loadIcon("tutorials_active.png");
	}

	public Icon getNormalDesktopIcon() {
		return IconLoader.loadIcon("tutorials_inactive.png");
	}

	public int getDesktopIndex() {
		return 30;
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/tutorials");
	}

	public JComponent getToolbarComponent() {
		return null;
	}

	@Override
	public boolean appliesTo(Class<?>[] typeList) {
		return true;
	}

	@Override
	protected void execute(ActionEvent e) throws Exception {
		// The address comes from StringResources. Any exception raised while opening the browser
		// propagates out of execute, which declares throws Exception.
		BrowserLauncher.openURL(StringResources.TUTORIALS_URL);
	}
}
