/*
 * Defines the Variant Comparison submenu as an action group plugin placed under the variation
 * detection group. The framework reads its name, type, key and icons through these overrides. The
 * parent is looked up by key from the action manager each time getParent is called.
 */
package com.zalvevio.api.genomics.gis.actions;

import java.awt.event.KeyEvent;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class CompareActionGroup extends ActionGroupPlugin
{
    public static final String PLUGIN_GROUP = "genomics";
    public static final String ID = "com.zalvevio.api.genomics.gis.actions.CompareActionGroup";

    public CompareActionGroup()
    {
        // Sets C as the keyboard mnemonic for this menu entry.
        setMnemonic(KeyEvent.VK_C);
    }

    @Override
    public String getName()
    {
        return "Variant Comparison";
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
        // Returns ID, which is this class's own qualified name, so lookups by class key find this
        // group.
        return ID;
    }

    @Override
    public ClcIcon getOpenIcon()
    {
        return new DefaultClcIcon("actions/variant_compare_folder_open");
    }

    @Override
    public ClcIcon getCloseIcon()
    {
        return new DefaultClcIcon("actions/variant_compare_folder_closed");
    }

}
