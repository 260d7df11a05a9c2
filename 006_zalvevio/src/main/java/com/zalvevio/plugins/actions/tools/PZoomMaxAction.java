package com.zalvevio.plugins.actions.tools;

import com.zalvevio.api.free.editors.framework.ZoomType;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.KeyEvent;

/**
 * Action that zooms the current editor to 100%.
 *
 */
public class PZoomMaxAction extends PAbstractZoomAction {

    // Fields
    public static final String PLUGIN_GROUP = "free";
    private static final long serialVersionUID = 6389956366443890078L;

    // Methods
    public boolean appliesTo(Class<?>[] typeList) {
        return this.isEnabled();
    }

    protected ZoomType getZoomType() {
        // 100% zoom. Enabling follows the current editor's canZoom result for this type.
        return ZoomType.ZOOM_MAX;
    }

    public double getVersion() {
        return 1.00;
    }

    public String getClassKey() {
        return "pzoommaxmode_action";
    }

    /**
     * Gets the tool bar description
     *
     * @return a tool bar description
     */
    public String getToolbarDescription() {
        // Short label for toolbar use, although isInToolBar returns false, so this action appears
        // only in the menu.
        return "100%";
    }

    @Override
    protected int getKeyMnemonic() {

        return KeyEvent.VK_Z;
    }

    public ClcIcon createIcon() {

        return new DefaultClcIcon("pactions/zoomax");
    }

    public String getName() {

        return "Zoom to 100%";
    }

    /**
     * Return the preferred location in the menu.
     *
     * @return An integer indicating the preferred location.
     */
    @Override
    public int getPreferredMenuLocation() {

        // Placed after Fit Width (30) within the fit/zoom menu group.
        return 40;
    }
}
