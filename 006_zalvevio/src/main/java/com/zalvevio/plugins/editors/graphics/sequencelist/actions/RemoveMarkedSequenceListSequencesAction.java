/*
 * Deletes every marked sequence from a sequence list, registered in the marked-sequences subgroup.
 * setContext asks the helper whether deletion is possible; a non-null message disables the action
 * and becomes its tooltip. execute takes the marked indices from the helper and passes them with
 * the manager to SequenceListEditorTools.deleteSequences. The inner helper adapts the generic
 * RemoveMarkedSequencesHelper to the current editor by supplying mark visibility, per-index mark
 * state and the sequence count.
 */
package com.zalvevio.plugins.editors.graphics.sequencelist.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.MultiSequenceEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceListEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeCanvasRendererContext;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditorModel;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeNameAction;
import com.zalvevio.api.clc.plugins.editors.sequencelist.SequenceListEditorTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.workbench.WorkbenchManager;
import com.zalvevio.plugins.editors.graphics.sequence.actions.RemoveMarkedSequencesHelper;

import java.awt.event.ActionEvent;

import javax.swing.Action;

/**
 * Removes marked sequences from a sequence list
 */

public class RemoveMarkedSequenceListSequencesAction extends AbstractSequenceTypeNameAction 
{
	private static final long serialVersionUID = 1L;
	public static final String PLUGIN_GROUP = "free";
	public static final String ID = "RemoveMarkedSequenceListSequencesAction";
	
	/**
	 * As an inner class, the helper reads the outer editor field on each call, so its answers
	 * follow the editor most recently set by setContext.
	 */
	private final RemoveMarkedSequenceListSequencesHelper removeMarkedSequencesHelper = new RemoveMarkedSequenceListSequencesHelper();
	
	public void init(WorkbenchManager manager) 
	{
		super.init(manager);
		manager.getActionManager().findActionGroup(SequenceListNameActionGroup.MARKED_SEQUENCES).addAction(this);
	}

	public String getClassKey() 
	{
		return ID;
	}

	public String getName() 
	{
		return "Delete Marked Sequences";
	}

	public int getPreferredMenuLocation() 
	{
		return 26;
	}

	public void setContext(SequenceTypeEditor editor, Sequence sequence) 
	{
		super.setContext(editor, sequence);
		final SequenceList list = ((SequenceListEditor) editor).getSequenceList();
		// A null message means deletion is allowed, which re-enables the action and clears any old
		// tooltip.
		String validateMessage = removeMarkedSequencesHelper.validateCanDeleteMarked(list);
		if (validateMessage != null) {
			setEnabled(false);
			putValue(Action.SHORT_DESCRIPTION, validateMessage);
		} else {
			setEnabled(true);
			putValue(Action.SHORT_DESCRIPTION, null);
		}
	}

	protected void execute(ActionEvent e) throws Exception {
		final SequenceList list = ((SequenceListEditor) editor).getSequenceList();
		// The indices are gathered at execution time, not when the context was set, so marks
		// changed in between are taken into account.
		final int[] sequenceIndices = removeMarkedSequencesHelper.getMarkedSequenceIndices(list);
		SequenceListEditorTools.deleteSequences(list, sequenceIndices, manager);
	}

	public static void assertCanRemoveSelectedSequencesFromSequenceList() {
	}

	private class RemoveMarkedSequenceListSequencesHelper extends RemoveMarkedSequencesHelper<SequenceList> {

		@Override
		protected boolean isMarksVisible() {
			// The editor is cast both to SequenceListEditor and to
			// SequenceTypeCanvasRendererContext. The layout model's showMark setting decides
			// whether marks count as visible.
			final SequenceListEditor sequenceListEditor = (SequenceListEditor) RemoveMarkedSequenceListSequencesAction.this.editor;
			final SequenceTypeEditorModel editorModel = ((SequenceTypeCanvasRendererContext) sequenceListEditor).getEditorModel();
			return editorModel.getLayoutModel().showMark();
		}

		@Override
		protected boolean isMarked(int i) {
			// The index i is a position in the list and is answered by the editor's own mark
			// state.
			return ((MultiSequenceEditor) RemoveMarkedSequenceListSequencesAction.this.editor).isMarked(i);
		}

		@Override
		protected int getSequenceCount(SequenceList list) {
			// The count is simply the list size, which bounds the indices the helper checks with
			// isMarked.
			return list.size();
		}

	}

}
