/*
 * Action that deletes the sequences at the given indices from a SequenceList through
 * SequenceListEditorTools. If the number of indices equals the list size, it is disabled at
 * construction and its tooltip shows the cannot-remove-all message instead.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.clc.plugins.editors.sequencelist.SequenceContainerEditorTools;
import com.zalvevio.api.clc.plugins.editors.sequencelist.SequenceListEditorTools;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.awt.event.ActionEvent;

public class DeleteSequencesAction extends DefaultClcAction {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "Delete Sequences";
	public static final int PREFERRED_MENU_LOCATION = 4;

	private final SequenceList sequenceList;
	private final int[] sequenceIndices;

	public DeleteSequencesAction(SequenceList sequenceList, int[] sequenceIndices) {
		this.sequenceList = sequenceList;
		this.sequenceIndices = sequenceIndices;
		// Only counts are compared, so for example 3 indices on a 3-sequence list disable the
		// action.
		if (sequenceIndices.length == sequenceList.size()) {
			setEnabled(false);
		}
	}

	@Override
	public String getToolTip() {
		// Checked against the list's size at the time of each call, while the enabled state is
		// fixed once in the constructor.
		if (sequenceIndices.length == sequenceList.size()) {
			return SequenceContainerEditorTools.getCannotRemoveAllSequencesMessage();
		} else
			return super.getToolTip();
	}

	@Override
	public String getName() {
		return NAME;
	}

	protected void execute(ActionEvent e) {
		SequenceListEditorTools.deleteSequences(sequenceList, sequenceIndices, getManager());
	}

	@Override
	public int getPreferredMenuLocation() {
		return PREFERRED_MENU_LOCATION;
	}
}
