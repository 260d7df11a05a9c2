/*
 * Declares the "Sequencing Data Analysis" submenu with mnemonic S, version 1, its own icons and
 * preferred menu location 25. Only its parent depends on the product: it nests under "Molecular
 * Biology Tools" in genomics and under the toolbox top group elsewhere.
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

public class AssemblyAnalysisGroup extends ActionGroupPlugin {

	public AssemblyAnalysisGroup() {
		setMnemonic(KeyEvent.VK_S);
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
		return "Sequencing Data Analysis";
	}

	public static final String ID = PublicActionGroupKeys.SEQUENCING_DATA_ANALYSIS_ACTIONGROUP_KEY;
    public static final String PLUGIN_GROUP = "genestd";

	@Override
	public ActionGroup getParent() {
		// Finds the parent by LabWorkSupportActionGroup.ID under the toolbox top group. That
		// lookup is why the lab work group has to be a child of the toolbox top group with that
		// key.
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
        return new DefaultClcIcon("actions/assembly_open");
    }

    @Override
    public ClcIcon getCloseIcon() {
        return new DefaultClcIcon("actions/assembly_closed");
    }

    @Override
    public int getPreferredMenuLocation() {
        return 25;
    }

}
