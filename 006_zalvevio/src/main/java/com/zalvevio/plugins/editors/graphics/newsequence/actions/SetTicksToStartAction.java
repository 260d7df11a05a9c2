/*
 * Defines an editor action that is added to the alignment, sequence and sequence-cluster canvas
 * action groups. When run, it turns on tick numbering in the editor's layout model, with the tick
 * start set to 0 and counted along the positive strand.
 */
package com.zalvevio.plugins.editors.graphics.newsequence.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeCanvasAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.SequenceLayoutModel;
import com.zalvevio.api.free.gui.icon.ClcIcon;
import com.zalvevio.api.free.gui.icon.DefaultClcIcon;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.awt.event.ActionEvent;

public class SetTicksToStartAction extends AbstractSequenceTypeCanvasAction {
	public static final String PLUGIN_GROUP = "free";
	private static final long serialVersionUID = -8418443886942580807L;

	@Override
	public void init(WorkbenchManager manager) {
		super.init(manager);
		// The same instance is added to all three groups, so one action object serves every canvas
		// type listed here.
		manager.getActionManager().findActionGroup("AlignmentCanvasActionGroup")
				.addAction(this);
		manager.getActionManager().findActionGroup("SequenceCanvasActionGroup")
				.addAction(this);
		manager.getActionManager().findActionGroup(SequenceClusterCanvasActionGroup.ID)
				.addAction(this);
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

	protected void execute(ActionEvent e) {
		// The editor given to this action must be a SequenceTypeCanvasRendererContext, otherwise
		// this cast throws ClassCastException.
		SequenceLayoutModel layoutModel = ((SequenceTypeCanvasRendererContext) editor).getEditorModel().getLayoutModel();
		// All three settings are written together, so the result is the same whatever numbering
		// the layout had before.
		layoutModel.setTicked(true);
		layoutModel.setTickStart(0);
		layoutModel.setTicksOnPositiveStrand(true);
	}

	public ClcIcon createIcon() {
		return new DefaultClcIcon("editoractions/number_relative_to_sequence");
	}
}
