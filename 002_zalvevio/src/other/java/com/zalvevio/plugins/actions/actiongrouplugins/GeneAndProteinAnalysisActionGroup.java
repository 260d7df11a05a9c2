/*
 * Declares the "Classical Sequence Analysis" submenu on the toolbox top group, with mnemonic G,
 * version 0 and preferred menu location 105. In the genomics product the alignment, nucleotide and
 * general analysis groups look this group up by its ID and nest under it.
 */
package com.zalvevio.plugins.actions.actiongrouplugins;

import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.actions.framework.ActionGroupPlugin;
import com.zalvevio.api.free.actions.framework.StaticActionGroupDefinitions;
import com.zalvevio.api.free.actions.publickeys.PublicActionGroupKeys;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;

import java.awt.event.KeyEvent;

public class GeneAndProteinAnalysisActionGroup extends ActionGroupPlugin {
	public GeneAndProteinAnalysisActionGroup() {
		setMnemonic(KeyEvent.VK_G);
	}
	@Override
	public String getName() {
	    return "Classical Sequence Analysis";
	}

	@Override
	public ActionGroup getParent() {
	    return StaticActionGroupDefinitions.TOOLBOX_TOP_GROUP;
	}

	@Override
	public GroupType getType() {
	    return ActionGroup.SUBMENUTYPE;
	}

	/**
	 * Passed to getChildGroup by AlignmentAnalysisGroup, DNAAnalysisGroup and
	 * GeneralAnalysisGroup. Changing it, or moving this group off the toolbox top group, changes
	 * where those submenus appear in genomics.
	 */
	public static final String ID = PublicActionGroupKeys.GENE_AND_PROTEIN_ANALYSIS_ACTIONGROUP_KEY;

	@Override
	public double getVersion() {
	    return 0;
	}

	@Override
	public String getClassKey() {
	    return ID;
	}

	@Override
	public ClcIcon getOpenIcon() {
	    return new DefaultClcIcon("actions/gene_and_protein_closed");
	}

	@Override
	public ClcIcon getCloseIcon() {
	    return new DefaultClcIcon("actions/gene_and_protein_open");
	}

    @Override
    public int getPreferredMenuLocation() {
    	return 105;
    }

    public static final String PLUGIN_GROUP = "free";

}
