/*
 * Describes the cut clipboard command as a plugin action, supplying its X shortcut, T mnemonic,
 * icon, name and menu position 10, while the cutting behaviour comes from the ClipBoardAction
 * parent.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.KeyEvent;

public class CutAction extends ClipBoardAction {
	private static final long serialVersionUID = -2077327326232035955L;
	public static final String PLUGIN_GROUP = "free";

	public int getShortCutKey() {
		return KeyEvent.VK_X;
	}

	public String getActionKey() {
		// KEYID_CUT is not declared in this class, so it comes from the inherited type hierarchy
		// and links this action to the cut entry.
		return KEYID_CUT;
	}

	@Override
	public ClcIcon createIcon() {
		return new DefaultClcIcon("actions/cut");
	}

	public String getName() {
		return "Cut";
	}

	public double getVersion() {
		return 1.0;
	}

	public String getClassKey() {
		return "cutaction";
	}

	@Override
	public int getPreferredMenuLocation() {
		return 10;
	}

	@Override
	public int getMnemonicKey() {
		return KeyEvent.VK_T;
	}

}
