/*
 * Registers the "Sanger Sequencing Analysis" submenu group and publishes the menu positions for
 * its member actions as constants. The parent is chosen at runtime: when
 * ProgramInfo.isGenomicsProduct() is true, the group nests under the group keyed by
 * LabWorkSupportActionGroup.ID; otherwise it sits under the toolbox top group. Every other getter
 * returns a fixed value, and the mnemonic 'S' is set in the constructor.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class AssemblyAnalysisGroup extends ActionGroupPlugin 
{

    //--- Valiables ------------------------------------------------------------------------

    public static final String ID = PublicActionGroupKeys.SEQUENCING_DATA_ANALYSIS_ACTIONGROUP_KEY;
    /**
     * It holds the same "genestd" value as the constants in CloningAnalysisGroup and
     * PrimersAnalysisGroup.
     */
    public static final String PLUGIN_GROUP = "genestd";

    /**
     * The positions run 1 through 8 with no gaps, so inserting an entry in the middle means
     * shifting every later constant up by one. None of them are read inside this class.
     */
    public static final int TRIM_SEQUENCES_MENU_LOCATION = 1;
    public static final int ASSEMBLE_SEQUENCES_MENU_LOCATION = 2;
    public static final int ASSEMBLE_SEQUENCES_TO_REFERENCE_MENU_LOCATION = 3;
    public static final int SORT_SEQUENCES_BY_NAME_MENU_LOCATION = 4;
    public static final int ADD_SEQUENCES_TO_CONTIG_MENU_LOCATION = 5;
    public static final int REASSEMBLE_CONTIG_MENU_LOCATION = 6;
    public static final int SECONDARY_PEAK_CALLING_MENU_LOCATION = 7;
    public static final int EXTRACT_CONSENSUS_SEQUENCE_MENU_LOCATION = 8;

    //--- Initialize -----------------------------------------------------------------------

    public AssemblyAnalysisGroup() 
    {
        super();
        setMnemonic('S');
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
        return "Sanger Sequencing Analysis";
    }

    //--- Layout ---------------------------------------------------------------------------

    public ActionGroup getParent() 
    {
        if (ProgramInfo.isGenomicsProduct())
        {
            // The lookup is by key, so the parent follows whatever group is registered under
            // LabWorkSupportActionGroup.ID.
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
        return new DefaultClcIcon("actions/assembly_open");
    }

    public ClcIcon getCloseIcon() 
    {
        return new DefaultClcIcon("actions/assembly_closed");
    }

    @Override
    public int getPreferredMenuLocation()
    {
        // This value is 25; PrimersAnalysisGroup uses 30 and RestrictionSiteAnalysisGroup uses 35.
        return 25;
    }


}
