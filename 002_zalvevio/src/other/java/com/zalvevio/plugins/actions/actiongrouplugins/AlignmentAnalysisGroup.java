/*
 * Declares the alignments submenu, whose title, parent and menu position depend on which product
 * is running. It reports mnemonic A, version 1 and its own open and closed icons.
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

public class AlignmentAnalysisGroup extends ActionGroupPlugin {

	public AlignmentAnalysisGroup() {
		setMnemonic(KeyEvent.VK_A);
	}
	/**
	 * Public key shared with other code that looks this group up.
	 */
	public static final String ID = PublicActionGroupKeys.ALIGNMENTS_AND_TREES_ACTIONGROUP_KEY;
	
	@Override
	public double getVersion() {
		return 1;
	}

	@Override
	public String getClassKey() {
		return ID;
	}

	@Override
	public String getName() {
		// The drug discovery product shows "Sequence Alignment"; every other product shows
		// "Alignments and Trees".
		if(ProgramInfo.isDrugDiscoveryProduct())
			return "Sequence Alignment";
		return "Alignments and Trees";
	}

	@Override
	public ActionGroup getParent() {
		// In the genomics product the group nests under the "Classical Sequence Analysis" group,
		// found on the toolbox top group by GeneAndProteinAnalysisActionGroup.ID. Otherwise it
		// sits directly on the toolbox top group. This test is separate from the drug discovery
		// test used for the name and position.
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
    public ClcIcon getOpenIcon() { return new DefaultClcIcon("actions/alignments_open"); }
    @Override
    public ClcIcon getCloseIcon() { return new DefaultClcIcon("actions/alignments_closed");}

    @Override
    public int getPreferredMenuLocation() {
    	// Drug discovery gives 15, any other product 5.
    	if (ProgramInfo.isDrugDiscoveryProduct()) {
    		return 15;
    	} else {
    		return 5;
    	}
    }
	

}
