/*
 * Concrete zoom action that sets the current editor to 100% zoom, supplying its zoom type, key,
 * icon and labels to the shared base class logic.
 */
package com.zalvevio.plugins.actions.tools;

import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.KeyEvent;

/**
 * Action for zooming the current editor to 100%.
 *
 */
public class PZoomMaxAction extends PAbstractZoomAction {

    static public final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 6389956366443890078L;

    @Override
    public boolean appliesTo(Class<?>[] classes) {
        // Like the base class, this is true exactly when the action is enabled.
        return isEnabled();
    }

    @Override
    protected ZoomType getZoomType() {
        // Used by the base class both to check canZoom when the editor changes and to perform
        // doZoom.
        return ZoomType.ZOOM_MAX;
    }

    public double getVersion() {
        return 1;
    }

    @Override
    public String getClassKey() {
        return "pzoommaxmode_action";
    }

    @Override
    public String getToolbarDescription() {
        // Short label for toolbar display; this action itself reports isInToolBar as false through
        // the base class.
        return "100%";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected int getMnemonicKey() {
        // Z matches the first letter of the Zoom to 100% label.
        return KeyEvent.VK_Z;
    }

    public ClcIcon createIcon() {
        return new DefaultClcIcon("pactions/zoomax");
    }

    public String getName() {
        return "Zoom to 100%";
    }

    @Override
    public int getPreferredMenuLocation() {
        // Places this entry just after the fit-width action, which uses 30.
        return 40;
    }


}
