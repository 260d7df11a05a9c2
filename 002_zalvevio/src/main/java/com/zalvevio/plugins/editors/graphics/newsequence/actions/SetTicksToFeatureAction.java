/*
 * Menu action that takes its behaviour from AbstractSetTicksAction and shows an empty icon with a
 * fixed label. During init it adds this one instance to three feature-ticks action groups, for
 * sequences, alignments and sequence clusters, each looked up by key from the action manager.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class SetTicksToFeatureAction extends AbstractSetTicksAction {
	
    public final static String PLUGIN_GROUP = "free"; 
    
	private static final long serialVersionUID = -7573012235152084958L;
	
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// These keys are literal strings and must match the class keys the groups are registered
		// under.
		manager.getActionManager().findActionGroup("SequenceFeatureTicksActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("AlignmentFeatureTicksActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("SequenceClusterFeatureTicksActionGroup").addAction(this);
	}
	
	public double getVersion() {
		return 1.0;
	}
	
	public String getClassKey() {
		return "SetTicksToFeatureAction";
	}

	public String getName() {
		return "Set Numbers Relative to This Annotation";
	}

	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}
}
