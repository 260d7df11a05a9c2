/*
 * Registers the "General Sequence Analysis" submenu group in the toolbox. Its key, name, icons,
 * version and position are fixed values. When ProgramInfo.isGenomicsProduct() is true, it nests
 * under the group keyed by GeneAndProteinAnalysisActionGroup.ID; otherwise it goes under the
 * toolbox top group. The constructor sets the mnemonic 'G', which is the same letter
 * GeneAndProteinAnalysisActionGroup uses.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class GeneralAnalysisGroup extends ActionGroupPlugin 
{

    //--- Fields ---------------------------------------------------------------------------


    public static final String ID = PublicActionGroupKeys.SEQUENCE_ANALYSIS_ACTIONGROUP_KEY;

    //--- Initialize -----------------------------------------------------------------------

    public GeneralAnalysisGroup() 
    {
        super();

        setMnemonic('G');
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
        return "General Sequence Analysis";
    }

    //--- Layout ---------------------------------------------------------------------------

    public ActionGroup getParent() 
    {
        // Because getParent re-evaluates the product check on each call, the placement is never
        // cached here.
        if (ProgramInfo.isGenomicsProduct())
        {
            // The lookup is by key, so this group moves along with any change to
            // GeneAndProteinAnalysisActionGroup.ID.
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
        return new DefaultClcIcon("actions/generalsequenceanalyses_open");
    }

    public ClcIcon getCloseIcon() 
    {
        return new DefaultClcIcon("actions/generalsequenceanalyses_closed");
    }

    public int getPreferredMenuLocation()
    {
        // This value is 10, which falls between AlignmentAnalysisGroup's 5 and DNAAnalysisGroup's
        // 15.
        return 10;
    }

}
