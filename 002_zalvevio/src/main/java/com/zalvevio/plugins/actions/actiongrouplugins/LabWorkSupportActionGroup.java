/*
 * Declares the "Molecular Biology Tools" submenu, hung directly under the toolbox top group with
 * mnemonic L, its own open and closed icons and preferred menu location 110. Other groups in this
 * package look it up by its public key to nest under it in the genomics product, so its key and
 * parent must stay stable.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.KeyEvent;

public class LabWorkSupportActionGroup extends ActionGroupPlugin {

	public LabWorkSupportActionGroup() {
		setMnemonic(KeyEvent.VK_L);
	}
	@Override
	public String getName() {
	    return "Molecular Biology Tools";
	}

	@Override
	public ActionGroup getParent() {
	    return StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP;
	}

	@Override
	public ActionGroup.GroupType getType() {
	    return ActionGroup.SUBMENUTYPE;
	}

	/**
	 * Key taken from the shared public action group keys. AssemblyAnalysisGroup,
	 * PrimersAnalysisGroup and RestrictionSiteAnalysisGroup pass this ID to getChildGroup on the
	 * toolbox top group when the product is genomics, so changing it moves those submenus.
	 */
	public static final String ID = PublicActionGroupKeys.LAB_WORK_SUPPORT_ACTIONGROUP_KEY;

	@Override
	public double getVersion() {
	    return 0.0;
	}

	@Override
	public String getClassKey() {
	    return ID;
	}

	@Override
	public ClcIcon getOpenIcon() {
	    return new DefaultClcIcon("actions/lab_work_open");
	}

	@Override
	public ClcIcon getCloseIcon() {
	    return new DefaultClcIcon("actions/lab_work_closed");
	}

    @Override
    public int getPreferredMenuLocation() {
    	return 110;
    }

    public static final String PLUGIN_GROUP = "free";
	
}
