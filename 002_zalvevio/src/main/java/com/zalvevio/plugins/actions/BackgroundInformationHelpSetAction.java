/*
 * Supplies a help-set menu action's settings to its base class: the help-set file name, the
 * display name, B as mnemonic, the version, the key and the menu slot.
 */
package com.zalvevio.plugins.actions;

import java.awt.event.KeyEvent;

public class BackgroundInformationHelpSetAction extends AbstractHelpSetAction {

    private static final long serialVersionUID = -2012707263503265874L;

    @Override
    protected String getHelpSetFileName() {
        // Handed to the base class through this override as the help-set file name.
        return "CLCinformation";
    }

    public String getName() {
        return "Background Information";
    }

    @Override
    protected int getKeyMnemonic() {
        return KeyEvent.VK_B;
    }

    public double getVersion() {
        return 1.0;
    }

    public String getClassKey() {
        return "help_background_information";
    }

    public int getPreferredMenuLocation() {
        return 30;
    }
}
