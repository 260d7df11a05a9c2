/*
 * Defines the Variant Annotation submenu under the variation detection group, identified by its
 * own qualified class name. Unlike the Compare and Functional groups, it has no constructor and
 * sets no mnemonic, and it keeps the inherited menu position.
 */
package com.zalvevio.api.genomics.gis.actions;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class VariantAnnotationActionGroup extends ActionGroupPlugin
{
    public static final String PLUGIN_GROUP = "genomics";
    public static final String ID = "com.zalvevio.api.genomics.gis.actions.VariantAnnotationActionGroup";

    @Override
    public String getName()
    {
        return "Variant Annotation";
    }

    @Override
    public ActionGroup getParent()
    {
        // The parent is fetched from the action manager by key on each call, so it is whatever
        // group is registered under that key at that moment.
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
    public ClcIcon getOpenIcon()
    {
        return new DefaultClcIcon("actions/variant_annotate_folder_open");
    }

    @Override
    public ClcIcon getCloseIcon()
    {
        return new DefaultClcIcon("actions/variant_annotate_folder_closed");
    }

}
