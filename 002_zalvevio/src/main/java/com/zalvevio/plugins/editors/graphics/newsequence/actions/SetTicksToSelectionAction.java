/*
 * Menu action that takes its behaviour from AbstractSetTicksAction and shows an empty icon with a
 * fixed label. During init it adds this one instance to three selection-ticks action groups, for
 * sequences, alignments and sequence clusters. The first key matches
 * SequenceSelectionTicksActionGroup.ID.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.EmptyIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class SetTicksToSelectionAction extends AbstractSetTicksAction {
	
    public final static String PLUGIN_GROUP = "free"; 
    
	private static final long serialVersionUID = 7619208197801994857L;
	
	public void init(WorkbenchManager manager) {
		super.init(manager);
		manager.getActionManager().findActionGroup("SequenceSelectionTicksActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("AlignmentSelectionTicksActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("SequenceClusterSelectionTicksActionGroup").addAction(this);
	}
	
	public double getVersion() {
		return 1.0;
	}
	
	public String getClassKey() {
		return "SetTicksToSelectionAction";
	}

	public String getName() {
		return "Set Numbers Relative to This Selection";
	}
	
	public ClcIcon createIcon() {
		return EmptyIcon.getInstance();
	}
}
