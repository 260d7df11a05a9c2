/*
 * Toolbar clipboard action for pasting that only supplies fixed metadata to its ClipBoardAction
 * base: the V shortcut key, the paste action key, the paste icon, its name and version, the class
 * key, menu position 30 and the P mnemonic. Anything it does when invoked is inherited.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.KeyEvent;

public class PasteAction extends ClipBoardAction {
    
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 5047232267209231320L;
    
    @Override
    public int getShortCutKey() {
        return KeyEvent.VK_V;
    }
    public String getActionKey() {
        return ClipBoardAction.KEYID_PASTE;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("actions/paste");
    }


    public String getName() {
        return "Paste";
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "pasteaction";
    }

    public int getPreferredMenuLocation() {
        return 30;
    }

    public int getMnemonicKey() {
        return KeyEvent.VK_P;
    }
}
