/*
 * Defines the Annotate and Filter submenu under the track action group, with R as its mnemonic and
 * a class key equal to its qualified class name. Its parent is found by key through the action
 * manager whenever getParent runs, the same way as for the Graphs group.
 */
package com.zalvevio.api.genomics.gis.actions;

import java.awt.event.KeyEvent;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class RefineActionGroup extends ActionGroupPlugin
{
    public static final String PLUGIN_GROUP = "genomics";
    public static final String ID = "com.zalvevio.api.genomics.gis.actions.RefineActionGroup";

    public RefineActionGroup()
    {
        setMnemonic(KeyEvent.VK_R);
    }

    @Override
    public String getName()
    {
        return "Annotate and Filter";
    }

    @Override
    public ActionGroup getParent()
    {
        return getManager().getActionManager().findActionGroup(PublicActionGroupKeys.TRACK_ACTIONGROUP_KEY);
    }

    @Override
    public ActionGroup.GroupType getType()
    {
        // Reports the submenu group type, as every group in this package does.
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
        // Icons are named by resource path, and a new icon object is made on each call.
        return new DefaultClcIcon("actions/annotate_filter_folder_open");
    }

    @Override
    public ClcIcon getCloseIcon()
    {
        return new DefaultClcIcon("actions/annotate_filter_folder_closed");
    }

}
