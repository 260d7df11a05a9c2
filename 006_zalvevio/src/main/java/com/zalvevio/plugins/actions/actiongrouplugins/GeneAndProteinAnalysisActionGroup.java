/*
 * Registers the "Classical Sequence Analysis" submenu group, which always sits directly under the
 * toolbox top group. In the genomics product, the alignment, nucleotide and general analysis
 * groups attach themselves beneath it by looking up its ID. All of its getters return fixed
 * values.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

public class GeneAndProteinAnalysisActionGroup extends ActionGroupPlugin 
{

    //--- Variables ------------------------------------------------------------------------

    public static final String ID = PublicActionGroupKeys.GENE_AND_PROTEIN_ANALYSIS_ACTIONGROUP_KEY;
    public static final String PLUGIN_GROUP = "free";

    //--- Initialize -----------------------------------------------------------------------

    public GeneAndProteinAnalysisActionGroup() 
    {
        super();
        setMnemonic('G');

    }

    public String getName() 
    {
        // The displayed name differs from the class name; other groups locate this one by its ID,
        // not by this text.
        return "Classical Sequence Analysis";
    }

    @Override
    public ActionGroup getParent()
    {
        // Unlike its child groups, this group has no ProgramInfo check, so its placement is the
        // same in every product.
        return StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP;
    }

    public ActionGroup.GroupType getType()
    {
        return ActionGroup.SUBMENUTYPE;
    }


    public double getVersion() 
    {
        // This returns 0, whereas the other groups here return 1.0.
        return 0;
    }


    @Override
    public String getClassKey() 
    {
        return ID;
    }

    public ClcIcon getOpenIcon() 
    {
        return new DefaultClcIcon("actions/gene_and_protein_open");
    }


    public ClcIcon getCloseIcon() 
    {
        return new DefaultClcIcon("actions/gene_and_protein_closed");
    }

    

    @Override
    public int getPreferredMenuLocation()
    {
        // At 105, this is the highest position among the groups shown here.
        return 105;
    }

}
