/*
 * Help-set action that opens the help set named ZalveVioHelptutorials under the name Tutorials;
 * the opening logic is in AbstractHelpSetAction, which reads the help-set name and mnemonic T from
 * this subclass. It also appears in the menu at position 20 and on the desktop at index 30, with
 * separate hot and normal icons.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.base.icon.IconLoader;

import java.awt.event.KeyEvent;

import javax.swing.Icon;

public class ExamplesHelpSetAction extends AbstractHelpSetAction {
	private static final long serialVersionUID = 7149573882883658323L;
	public static final String PLUGIN_GROUP = "free";

	@Override
	protected String getHelpSetName() {
		return "ZalveVioHelptutorials";
	}

	public String getName() {
		return "Tutorials";
	}

	@Override
	public String getToolTip() {
		return "Open a set of tutorials";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "help_tutorials";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 20;
	}

	@Override
	public boolean isInDesktop() {
		return true;
	}

	@Override
	protected int getHelpSetMnemonicKey() {
		return KeyEvent.VK_T;
	}

	@Override
	public Icon getHotDesktopIcon() {
		// Each call goes to IconLoader.loadIcon; no icon is kept in a field here.
		return IconLoader.loadIcon("tutorials_active.png");
	}

	@Override
	public Icon getNormalDesktopIcon() {
		return IconLoader.loadIcon("tutorials_inactive.png");
	}

	@Override
	public int getDesktopIndex() {
		return 30;
	}
}
