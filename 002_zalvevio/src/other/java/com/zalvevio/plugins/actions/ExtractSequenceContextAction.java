/*
 * Extract Sequences variant that appears on sequence-list, assembly and alignment canvases. Its
 * input is the object of the editor given through setContext, so it returns no selection
 * restrictor. cleanup drops the editor again. It shares its help ID with the toolbox variant and
 * reports isToolBoxAction as false.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeCanvasAction;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.workbench.WorkbenchManager;

public class ExtractSequenceContextAction extends ExtractSequenceAction implements SequenceTypeCanvasAction {
	private static final long serialVersionUID = -6861600283648496646L;
	private SequenceTypeEditor editor;
	public static final String PLUGIN_GROUP = "free";

    public void setManager(WorkbenchManager manager) {
		this.manager = manager;
	}

	@Override
	protected void addToActionGroup() {
		ActionGroup actGroup;
		// Each group is looked up by name and skipped when missing, so the action joins whichever
		// of the three groups exist.
		actGroup = manager.getActionManager().findActionGroup("SequenceListCanvasActionGroup");
		if(actGroup != null) {
			actGroup.addAction(this);
		}
		actGroup = manager.getActionManager().findActionGroup("AssemblyCanvasActionGroup");
		if(actGroup != null) {
			actGroup.addAction(this);
		}
		actGroup = manager.getActionManager().findActionGroup("AlignmentCanvasActionGroup");
		if(actGroup != null) {
			actGroup.addAction(this);
		}
	}

	@Override
    public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
		// Returns null in place of the parent's class restrictor, since the input comes from the
		// editor.
		return null;
	}

	@Override
	protected ClcObject[] getInputObjectsFromAction() {
		// setContext must have been called since the last cleanup; otherwise editor is null here.
		return new ClcObject[]{editor.getObject()};
	}

	@Override
	public boolean invokesDialog() {
		return true;
	}

	@Override
	protected String getHelpPropertyID() {
		// Uses the same help ID as ExtractSequenceToolBoxAction, so both variants open the same
		// help page.
		return "ExtractSequenceAction";
	}

	@Override
	public String getClassKey() {
		return "ExtractSequenceContextAction";
	}

	@Override
	public void cleanup() {
		editor = null;
	}

	@Override
	public void setContext(SequenceTypeEditor context) {
		this.editor = context;
	}

	@Override
	public boolean isToolBoxAction() {
		return false;
	}

}
