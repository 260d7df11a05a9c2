/*
 * Defines the Variant Filtering submenu beneath the variation detection group, keyed by its
 * qualified class name. It sets no mnemonic and no menu position, so those come from
 * ActionGroupPlugin.
 */
package com.zalvevio.api.genomics.gis.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class VariantFilteringActionGroup extends ActionGroupPlugin
{
    public static final String PLUGIN_GROUP = "genomics";
    public static final String ID = "com.zalvevio.api.genomics.gis.actions.VariantFilteringActionGroup";

    @Override
    public String getName()
    {
        return "Variant Filtering";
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
        // Returns ID, which is the same string as this class's qualified name.
        return ID;
    }

    @Override
    public ClcIcon getOpenIcon()
    {
        // Open and closed states use separate icon resources, and a new DefaultClcIcon is built on
        // each call.
        return new DefaultClcIcon("actions/variant_filtering_folder_open");
    }

    @Override
    public ClcIcon getCloseIcon()
    {
        return new DefaultClcIcon("actions/variant_filtering_folder_closed");
    }

}
