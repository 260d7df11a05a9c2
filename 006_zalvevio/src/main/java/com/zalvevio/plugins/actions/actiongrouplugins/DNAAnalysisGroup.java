/*
 * Registers the "Nucleotide Analysis" submenu group in the toolbox. The key, name, icons, version
 * and position are fixed values. The parent depends on ProgramInfo.isGenomicsProduct(): when it is
 * true, the group nests inside the group keyed by GeneAndProteinAnalysisActionGroup.ID; otherwise
 * it sits under the toolbox top group. The mnemonic 'N' is set once in the constructor.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class DNAAnalysisGroup extends ActionGroupPlugin 
{

    //--- Fields ---------------------------------------------------------------------------

    public static final String ID = PublicActionGroupKeys.NUCLEOTIDE_ANALYSIS_ACTIONGROUP_KEY;


    //--- Initialize -----------------------------------------------------------------------

    public DNAAnalysisGroup() 
    {
        super();
        setMnemonic('N');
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
        return "Nucleotide Analysis";
    }

    //--- Layout ---------------------------------------------------------------------------
    public ActionGroup getParent() 
    {
        // The check runs on every call to getParent, so the placement always reflects what
        // ProgramInfo reports at that moment.
        if (ProgramInfo.isGenomicsProduct())
        {
            // The parent is found by key through getChildGroup, so renaming that ID changes where
            // this group appears.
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
        return new DefaultClcIcon("actions/nucleotideanalyses_open");
    }

    public ClcIcon getCloseIcon() 
    {
        return new DefaultClcIcon("actions/nucleotideanalyses_closed");
    }

    @Override
    public int getPreferredMenuLocation()
    {
        // This value is 15; AlignmentAnalysisGroup uses 5 and GeneralAnalysisGroup uses 10.
        return 15;
    }


}
