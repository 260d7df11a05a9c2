package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

/**
 * Primers and Probes submenu, tagged with plugin group "genestd".
 */
public class PrimersAnalysisGroup extends ActionGroupPlugin 
{

    //--- Fields ---------------------------------------------------------------------------

    public static final String ID = PublicActionGroupKeys.PRIMERS_AND_PROBES_ACTIONGROUP_KEY;
    public static final String PLUGIN_GROUP = "genestd";

    //--- Initialize -----------------------------------------------------------------------

    public PrimersAnalysisGroup() 
    {
        super();
        setMnemonic('M');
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
        return "Primers and Probes";
    }

    //--- Layout ---------------------------------------------------------------------------

    public ActionGroup getParent() 
    {
        // Genomics products put this group under the one keyed LabWorkSupportActionGroup.ID,
        // alongside the Sanger and restriction site groups.
        if (ProgramInfo.isGenomicsProduct())
        {
            return StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.getChildGroup(LabWorkSupportActionGroup.ID);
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
        return new DefaultClcIcon("actions/primers_open");
    }

    public ClcIcon getCloseIcon() 
    {
        return new DefaultClcIcon("actions/primers_closed");
    }

    @Override
    public int getPreferredMenuLocation()
    {
        // 30 follows Sanger Sequencing Analysis (25) and precedes Restriction Site Table (35) when
        // they share a parent.
        return 30;
    }


}
