/*
 * Clipboard copy action that only supplies keys, icon, name, version and menu slot. The clipboard
 * behaviour itself is left to ClipBoardAction, which is given KEYID_COPY through getActionKey.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.free.actions.framework.toolbar.ClipBoardAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.KeyEvent;

public class CopyAction extends ClipBoardAction{

    private static final long serialVersionUID = 7809175217173557265L;
    public static final String PLUGIN_GROUP = "free";


    /**
     * C is returned for both the shortcut and the mnemonic.
     */
    public int getShortCutKey()
    {
        return KeyEvent.VK_C;
    }

    public int getMnemonicKey()
    {
        return KeyEvent.VK_C;
    }

    public String getActionKey()
    {
        return KEYID_COPY;
    }

    public ClcIcon createIcon()
    {
        return new DefaultClcIcon("actions/copy");
    }

    public String getName()
    {
        return "Copy";
    }

    public double getVersion()
    {
        return 1;
    }

    public String getClassKey()
    {
        return "copyaction";
    }

    public int getPreferredMenuLocation()
    {
        return 20;
    }

}
