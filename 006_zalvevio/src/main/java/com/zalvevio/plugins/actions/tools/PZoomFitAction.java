package com.zalvevio.plugins.actions.tools;

import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.KeyEvent;

/**
 * Action that zooms the current editor to fit its width.
 *
 */
public class PZoomFitAction extends PAbstractZoomAction {

    // Fields
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -3079625622582765244L;

    // Methods
    public boolean appliesTo(Class<?>[] typeList) {
        return this.isEnabled();
    }

    protected ZoomType getZoomType() {
        // Fit-to-width zoom. The inherited listener enables this action only when the current
        // editor reports it can zoom this way.
        return ZoomType.ZOOM_FIT;
    }

    public double getVersion() {

        return 1.00;
    }

    public String getClassKey() {

        return "pzoomfitmode_action";
    }

    @Override
    protected int getKeyMnemonic() {

        // Mnemonic F. The 100% zoom uses Z, so the two differ within the same menu group.
        return KeyEvent.VK_F;
    }

    public ClcIcon createIcon() {

        return new DefaultClcIcon("pactions/fitwidth");
    }

    public String getName() {
        return "Fit Width";
    }

    /**
     * Return the preferred location in the menu.
     *
     * @return An integer indicating the preferred location.
     */
    @Override
    public int getPreferredMenuLocation() {

        // Menu ordering value. It places this action before the 100% zoom action, which uses 40.
        return 30;
    }
}
