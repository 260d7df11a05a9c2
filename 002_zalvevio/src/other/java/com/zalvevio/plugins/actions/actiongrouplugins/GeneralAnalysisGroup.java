/*
 * Declares the general sequence analysis submenu with mnemonic G, version 1, its own icons and
 * preferred menu location 10. Its title depends on whether the product is drug discovery, and its
 * parent depends on whether the product ID is genomics.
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

public class GeneralAnalysisGroup extends ActionGroupPlugin {

	public GeneralAnalysisGroup() {
		setMnemonic(KeyEvent.VK_G);
	}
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
		// Drug discovery shows "Sequence Analysis"; other products show "General Sequence
		// Analysis".
		if(ProgramInfo.isDrugDiscoveryProduct())
			return "Sequence Analysis";
		return "General Sequence Analysis";
	}

	public static final String ID = PublicActionGroupKeys.SEQUENCE_ANALYSIS_ACTIONGROUP_KEY;

	@Override
	public ActionGroup getParent() {
		// In genomics the parent is the "Classical Sequence Analysis" group, found by
		// GeneAndProteinAnalysisActionGroup.ID; otherwise it is the toolbox top group.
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
    public ClcIcon getOpenIcon() {
    	return new DefaultClcIcon("actions/generalsequenceanalyses_open");
    }

    @Override
    public ClcIcon getCloseIcon() {
    	return new DefaultClcIcon("actions/generalsequenceanalyses_closed");
    }

    @Override
    public int getPreferredMenuLocation() {
    	return 10;
    }
	
}
