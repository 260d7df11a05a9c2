/*
 * Declares the "Primers and Probes" submenu with mnemonic M, version 1, its own icons and
 * preferred menu location 30. It nests under "Molecular Biology Tools" in the genomics product and
 * under the toolbox top group elsewhere.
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

public class PrimersAnalysisGroup extends ActionGroupPlugin {

	public PrimersAnalysisGroup() {
		setMnemonic(KeyEvent.VK_M);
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
		return "Primers and Probes";
	}

	public static final String ID = PublicActionGroupKeys.PRIMERS_AND_PROBES_ACTIONGROUP_KEY;
    public static final String PLUGIN_GROUP = "genestd";

	@Override
	public ActionGroup getParent() {
		// The parent is looked up on the toolbox top group by LabWorkSupportActionGroup.ID when
		// the product ID equals the genomics ID; any other product ID gives the toolbox top group.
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
        return new DefaultClcIcon("actions/primers_open");
    }

    @Override
    public ClcIcon getCloseIcon() {
        return new DefaultClcIcon("actions/primers_closed");
    }

    @Override
    public int getPreferredMenuLocation() {
        return 30;
    }

}
