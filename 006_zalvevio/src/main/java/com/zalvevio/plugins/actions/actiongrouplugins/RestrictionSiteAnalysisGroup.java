package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

/**
 * CloningAnalysisGroup extends this restriction site submenu. Changes to the key, parent, icons or
 * location therefore carry over to it.
 */
public class RestrictionSiteAnalysisGroup extends ActionGroupPlugin 
{

    //--- Fields ---------------------------------------------------------------------------

    public static final String ID = PublicActionGroupKeys.RESTRICTION_SITES_ACTIONGROUP_KEY;

    //--- Initialize -----------------------------------------------------------------------

    public RestrictionSiteAnalysisGroup() 
    {
        super();
        setMnemonic('R');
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
        return "Restriction Site Table";
    }

    //--- Layout ---------------------------------------------------------------------------

    public ActionGroup getParent() 
    {
        // Placed under LabWorkSupportActionGroup.ID in genomics products and at the toolbox top
        // level otherwise.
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
        return new DefaultClcIcon("actions/restrictionsiteanalyses_open");
    }

    public ClcIcon getCloseIcon() 
    {
        return new DefaultClcIcon("actions/restrictionsiteanalyses_closed");
    }

    @Override
    public int getPreferredMenuLocation()
    {
        // 35 is the highest location among the groups here, apart from Classical Sequence Analysis
        // (105).
        return 35;
    }
}
