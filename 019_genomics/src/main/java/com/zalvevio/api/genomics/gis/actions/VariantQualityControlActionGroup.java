/*
 * Defines the Variant Quality Control submenu under the variation detection group. Its ID comes
 * from the public group keys, so the key it reports is the shared constant other code can use to
 * find it. It sets no mnemonic.
 */
package com.zalvevio.api.genomics.gis.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class VariantQualityControlActionGroup extends ActionGroupPlugin
{
    public static final String PLUGIN_GROUP = "genomics";
    public static final String ID = PublicActionGroupKeys.VARIANT_QUALITY_CONTROL_ACTIONGROUP_KEY;

    @Override
    public String getName()
    {
        return "Variant Quality Control";
    }

    @Override
    public ActionGroup getParent()
    {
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
        // Reports the public constant, not the class name, as this group's key.
        return ID;
    }

    @Override
    public ClcIcon getOpenIcon()
    {
        return new DefaultClcIcon("actions/quality_control_open");
    }

    @Override
    public ClcIcon getCloseIcon()
    {
        return new DefaultClcIcon("actions/quality_control_closed");
    }

    @Override
    public int getPreferredMenuLocation()
    {
        // Overrides the inherited position with 50, five less than the functional consequences
        // group under the same parent.
        return 50;
    }

}
