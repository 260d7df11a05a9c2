/*
 * Extract-sequences variant bound to a sequence editor canvas. It acts on the single object the
 * editor shows, which is set through setContext, rather than on a selection. It joins the
 * sequence-list, assembly and alignment canvas action groups when those groups exist. It supplies
 * no restrictor, because its input comes from the editor.
 */
package com.zalvevio.plugins.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeCanvasAction;
import com.zalvevio.api.free.actions.framework.ActionGroup;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;
import com.zalvevio.api.free.workbench.WorkbenchManager;

/**
 * Extract sequence action for sequence editor canvases (acts on the edited object).
 */
public class ExtractSequenceContextAction extends ExtractSequenceAction implements SequenceTypeCanvasAction {
	private static final long serialVersionUID = -6861600283648496646L;
	private SequenceTypeEditor editor;
	public static final String PLUGIN_GROUP = "free";

	public void setManager(WorkbenchManager manager) {
		this.manager = manager;
	}

	@Override
	protected void addToActionGroup() {
		// Each group is looked up by name and skipped when the lookup returns null, so the action
		// registers only with the groups that are present.
		ActionGroup group = manager.getActionManager().findActionGroup("SequenceListCanvasActionGroup");
		if (group != null)
			group.addAction(this);

		group = manager.getActionManager().findActionGroup("AssemblyCanvasActionGroup");
		if (group != null)
			group.addAction(this);

		group = manager.getActionManager().findActionGroup("AlignmentCanvasActionGroup");
		if (group != null)
			group.addAction(this);
	}

	public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
		return null;
	}

	@Override
	protected ClcObject[] getInputObjectsFromAction() {
		// setContext must be called first. With editor null, whether never set or cleared by
		// cleanup, this throws a NullPointerException.
		return new ClcObject[]{editor.getObject()};
	}

	public boolean invokesDialog() {
		return true;
	}

	@Override
	protected String getHelpPropertyID() {
		return "ExtractSequenceAction";
	}

	public String getClassKey() {
		return "ExtractSequenceContextAction";
	}

	public void cleanup() {
		editor = null;
	}

	public void setContext(SequenceTypeEditor editor) {
		this.editor = editor;
	}

	@Override
	public boolean isToolBoxAction() {
		return false;
	}

}
