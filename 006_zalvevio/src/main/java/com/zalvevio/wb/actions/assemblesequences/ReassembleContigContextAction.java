/*
 * Context-menu variant of contig reassembly that takes its input from the sequence editor it is
 * attached to, not from a user selection. setContext stores the editor, getInputObjectsFromAction
 * wraps that editor's object as the single input, and cleanup drops the reference. This means
 * setContext has to be called before the input is read. No restrictor is supplied, and the action
 * is registered in the assembly canvas action group at menu position 4.
 */
package com.zalvevio.wb.actions.assemblesequences;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.SequenceTypeCanvasAction;
import com.zalvevio.api.free.algorithm.AlgoAction;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.gui.components.MultiSelectRestrictor;

public class ReassembleContigContextAction extends ReassembleContigAction implements SequenceTypeCanvasAction {
	private static final long serialVersionUID = 3685869214474187398L;

	public static final String PLUGIN_GROUP = "free";

	private SequenceTypeEditor editor;


	protected void addToActionGroup() {
		manager.getActionManager().findActionGroup("AssemblyCanvasActionGroup").addAction(this);
	}

	@Override
	public MultiSelectRestrictor createRestrictor(AlgoAction.WarningReceptor warningReceptor) {
		return null;
	}

	protected ClcObject[] getInputObjectsFromAction() {
		// Dereferences the editor field, so this fails if setContext was never called or cleanup
		// already cleared it.
		return new ClcObject[]{editor.getObject()};
	}

	@Override
	public boolean invokesDialog() {
		return true;
	}



    // Static properties (for ActionManager and propertyfile)
    public String getClassKey() {
	return "ReassembleContigContextAction";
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


	@Override
	public int getPreferredMenuLocation() {
		return 4;
	}
}
