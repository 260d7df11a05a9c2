/*
 * Registers the "Alignments and Trees" submenu group in the toolbox. Its name, key, icons, version
 * and menu position are all fixed values. Only its parent depends on a runtime check: when
 * ProgramInfo.isGenomicsProduct() is true, the group nests inside the group registered under
 * GeneAndProteinAnalysisActionGroup.ID; otherwise it sits directly under the toolbox top group.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class AlignmentAnalysisGroup extends ActionGroupPlugin 
{

    //--- Fields ---------------------------------------------------------------------------


    public static final String ID = PublicActionGroupKeys.ALIGNMENTS_AND_TREES_ACTIONGROUP_KEY;

    public AlignmentAnalysisGroup() 
    {
        super();
        // The constructor sets the mnemonic once, so every instance carries 'A' without any later
        // call.
        setMnemonic('A');
    }

    //--- Handling of plugin data ----------------------------------------------------------

    public double getVersion() 
    {
        return 1.0;
    }

    public String getClassKey() 
    {
        return ID;
    }

    public String getName() 
    {
        return "Alignments and Trees";
    }

    //--- Laycout --------------------------------------------------------------------------

    public ActionGroup getParent() 
    {
        // getChildGroup looks the parent up by key, so changing
        // GeneAndProteinAnalysisActionGroup.ID moves this group as well.
        if (ProgramInfo.isGenomicsProduct())
        {
            return StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.getChildGroup(GeneAndProteinAnalysisActionGroup.ID);
        }
        else
        {
            return StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP;
        }
    }

    public ActionGroup.GroupType getType()
    {
        return ActionGroup.SUBMENUTYPE;
    }

    public ClcIcon getOpenIcon() 
    {
        return new DefaultClcIcon("actions/alignments_open");
    }

    public ClcIcon getCloseIcon() 
    {
        return new DefaultClcIcon("actions/alignments_closed");
    }

    public int getPreferredMenuLocation()
    {
        // 05 is an octal literal whose value is 5, the lowest of the sibling positions 10 and 15.
        return 05;
    }

}
