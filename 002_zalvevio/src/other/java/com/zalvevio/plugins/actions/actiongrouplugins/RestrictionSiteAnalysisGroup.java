/*
 * Declares the "Restriction Site Table" submenu with mnemonic R and version 1. Its parent and menu
 * position depend on the running product. CloningAnalysisGroup extends this class and inherits
 * everything here except the title and mnemonic, so edits to the key, parent, icons or position
 * apply to both.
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

public class RestrictionSiteAnalysisGroup extends ActionGroupPlugin {

	public RestrictionSiteAnalysisGroup() {
		// Also runs for CloningAnalysisGroup, whose own constructor then replaces R.
		setMnemonic(KeyEvent.VK_R);
	}
	public static final int UNOBFUSCATED = 0;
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
		return "Restriction Site Table";
	}

	/**
	 * Inherited by CloningAnalysisGroup, so both classes report this same class key.
	 */
	public static final String ID = PublicActionGroupKeys.RESTRICTION_SITES_ACTIONGROUP_KEY;

	@Override
	public ActionGroup getParent() {
		// Genomics nests the group under "Molecular Biology Tools", found by
		// LabWorkSupportActionGroup.ID; other products put it on the toolbox top group.
		if(ProgramInfo.getProductId().equals(ProgramInfo.GENOMICS_PRODUCT_ID))
			return StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP.getChildGroup(LabWorkSupportActionGroup.ID);
		else
			return StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP;
	}

	@Override
	public GroupType getType() {
	    return ActionGroup.SUBMENUTYPE;
	}

    @Override
    public ClcIcon getOpenIcon() {
        return new DefaultClcIcon("actions/restrictionsiteanalyses_open");
    }

    @Override
    public ClcIcon getCloseIcon() {
        return new DefaultClcIcon("actions/restrictionsiteanalyses_closed");
    }
    
    @Override
    public int getPreferredMenuLocation() {
    	// The cancer product gives 65 and every other product 35. This test is separate from the
    	// genomics test in getParent.
    	if (ProgramInfo.isCancerProduct()) {
        	return 65;
        }
        return 35;
    }

}
