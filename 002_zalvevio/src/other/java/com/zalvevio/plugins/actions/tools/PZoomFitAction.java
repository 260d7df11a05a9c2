/*
 * Concrete zoom action labelled "Fit Width" that plugs the fit zoom type, the F key, its icon and
 * its label into the base class's editor tracking and enablement.
 */
package com.zalvevio.plugins.actions.tools;

import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.KeyEvent;

/**
 * Action for zooming the current editor so that its content fits the window.
 *
 */
public class PZoomFitAction extends PAbstractZoomAction {

    static public final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = -3079625622582765244L;

    @Override
    public boolean appliesTo(Class<?>[] classes) {
        // Same rule as the base class: applicable exactly when enabled.
        return isEnabled();
    }

    @Override
    protected ZoomType getZoomType() {
        // The base class passes this to both canZoom, which decides enablement, and doZoom.
        return ZoomType.ZOOM_FIT;
    }

    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return "pzoomfitmode_action";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getMnemonicKey() {
        // F matches the first letter of the Fit Width label.
        return KeyEvent.VK_F;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("pactions/fitwidth");
    }

    public String getName() {
        return "Fit Width";
    }

    @Override
    public int getPreferredMenuLocation() {
        // Places this entry just before the 100% zoom action, which uses 40.
        return 30;
    }


}
