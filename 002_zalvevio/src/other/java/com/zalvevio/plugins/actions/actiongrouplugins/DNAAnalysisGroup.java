/*
 * Declares the "Nucleotide Analysis" submenu with mnemonic N, version 1, its own icons and
 * preferred menu location 15. The parent is chosen each time getParent is called, from the current
 * product ID.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.base.framework.ProgramInfo;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.KeyEvent;

public class DNAAnalysisGroup extends ActionGroupPlugin {

	public DNAAnalysisGroup() {
		setMnemonic(KeyEvent.VK_N);
	}
	
	@Override
	public double getVersion() {
		return 1;
	}

	public static final String ID = PublicActionGroupKeys.NUCLEOTIDE_ANALYSIS_ACTIONGROUP_KEY;

	@Override
	public String getClassKey() {
		return ID;
	}

	@Override
	public String getName() {
		return "Nucleotide Analysis";
	}

	@Override
	public ActionGroup getParent() {
		// Genomics places the group under "Classical Sequence Analysis", looked up on the toolbox
		// top group by GeneAndProteinAnalysisActionGroup.ID; any other product places it on the
		// toolbox top group itself.
		if(ProgramInfo.getProductId().equals(ProgramInfo.GENOMICS_PRODUCT_ID))
			return StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.getChildGroup(GeneAndProteinAnalysisActionGroup.ID);
		else
			return StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP;
	}

	@Override
	public GroupType getType() {
	    return ActionGroup.SUBMENUTYPE;
	}

    @Override
    public ClcIcon getOpenIcon() { return new DefaultClcIcon("actions/nucleotideanalyses_open"); }
    @Override
    public ClcIcon getCloseIcon() { return new DefaultClcIcon("actions/nucleotideanalyses_closed");}

    @Override
    public int getPreferredMenuLocation() {
    	return 15;
    }
	
}
