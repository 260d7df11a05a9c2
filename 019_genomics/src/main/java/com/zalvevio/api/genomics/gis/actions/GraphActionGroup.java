/*
 * Defines the Graphs submenu, attached to the track action group rather than to variation
 * detection, with G as its mnemonic. The framework queries its name, submenu type, version 0 and
 * class key through these overrides.
 */
package com.zalvevio.api.genomics.gis.actions;

import java.awt.event.KeyEvent;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class GraphActionGroup extends ActionGroupPlugin
{
    public static final String PLUGIN_GROUP = "genomics";
    public static final String ID = "com.zalvevio.api.genomics.gis.actions.GraphActionGroup";

    public GraphActionGroup()
    {
        setMnemonic(KeyEvent.VK_G);
    }

    @Override
    public String getName()
    {
        return "Graphs";
    }

    @Override
    public ActionGroup getParent()
    {
        // Looked up by the track group key on each call, which places Graphs beside the Annotate
        // and Filter group.
        return getManager().getActionManager().findActionGroup(PublicActionGroupKeys.TRACK_ACTIONGROUP_KEY);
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
        // Each call builds a new icon from a resource path, and the open and closed states use
        // separate paths.
        return new DefaultClcIcon("actions/graphs_open");
    }

    @Override
    public ClcIcon getCloseIcon()
    {
        return new DefaultClcIcon("actions/graphs_closed");
    }

}
