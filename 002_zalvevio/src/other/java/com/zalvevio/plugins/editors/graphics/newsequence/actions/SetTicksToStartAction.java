/*
 * Canvas action that resets position numbering so it counts from the start of the sequence. During
 * init it joins the alignment, sequence and sequence-cluster canvas action groups. The last of
 * these is looked up by SequenceClusterCanvasActionGroup.ID rather than by a literal key. Running
 * it writes three settings on the editor's layout model.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeCanvasAction;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public class SetTicksToStartAction extends AbstractSequenceTypeCanvasAction  {
	
    public final static String PLUGIN_GROUP = "free"; 
    
	private static final long serialVersionUID = -8418443886942580807L;

	public void init(WorkbenchManager manager) {
		super.init(manager);
		manager.getActionManager().findActionGroup("AlignmentCanvasActionGroup").addAction(this);
		manager.getActionManager().findActionGroup("SequenceCanvasActionGroup").addAction(this);
		manager.getActionManager().findActionGroup(SequenceClusterCanvasActionGroup.ID).addAction(this);
	}
	
	public double getVersion() {
		return 1.0;
	}
	
	public String getClassKey() {
		return "SetTicksToStartAction";
	}

	public String getName() {
		return "Set Numbers Relative to Start";
	}

	public int getPreferredMenuLocation() {
		return 100;
	}

	/**
	 * Numbering is switched on, its origin is set to position 0 and the ticks are placed on the
	 * positive strand, whatever the earlier settings were.
	 */
	protected void execute(ActionEvent e) {
		editor.getLayoutModel().setTicked(true);
		editor.getLayoutModel().setTickStart(0);
		editor.getLayoutModel().setTicksOnPositiveStrand(true);
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/number_relative_to_sequence");
	}
}
