/*
 * Defines the Functional Consequences submenu under the variation detection group, with F as its
 * mnemonic and its own open and closed folder icons. Its ID is taken from the public group keys
 * rather than from a class name, so other code can find it through that shared constant.
 */
package com.zalvevio.api.genomics.gis.actions;

import java.awt.event.KeyEvent;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class FunctionalActionGroup extends ActionGroupPlugin
{
    public static final String PLUGIN_GROUP = "genomics";

    public static final String ID = PublicActionGroupKeys.FUNCTIONAL_CONSEQUENCES_ACTIONGROUP_KEY;

    public FunctionalActionGroup()
    {
        setMnemonic(KeyEvent.VK_F);
    }

    @Override
    public String getName()
    {
        return "Functional Consequences";
    }

    @Override
    public ActionGroup getParent()
    {
        // The parent is resolved on every call through the action manager by the variation
        // detection key, rather than held in a field.
        return getManager().getActionManager().findActionGroup(PublicActionGroupKeys.VARIATION_DETECTION_ACTIONGROUP_KEY);
    }

    @Override
    public ActionGroup.GroupType getType()
    {
        return ActionGroup.SUBMENUTYPE;
    }

    @Override
    public double getVersion()
    {
        return 0;
    }

    @Override
    public String getClassKey()
    {
        return ID;
    }

    @Override
    public int getPreferredMenuLocation()
    {
        // Replaces the inherited menu position with 55; the quality control group under the same
        // parent returns 50.
        return 55;
    }

    @Override
    public ClcIcon getOpenIcon()
    {
        return new DefaultClcIcon("actions/functional_cons_folder_open");
    }

    @Override
    public ClcIcon getCloseIcon()
    {
        return new DefaultClcIcon("actions/functional_cons_folder_closed");
    }

}
