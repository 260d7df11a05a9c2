/*
 * Menu action that copies to the clipboard the names of the sequences at the given list indices,
 * in index order, keeping each repeated name only once.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.clc.editors.clipboard.ClipboardTools;
import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.awt.event.ActionEvent;
import java.util.LinkedHashSet;
import java.util.Set;

public class CopySequenceNamesAction extends DefaultClcAction {

	private static final long serialVersionUID = 1L;

	public static final String NAME = "Copy Sequence Names";
	public static final int PREFERRED_MENU_LOCATION = 2;

	private final SequenceList sequenceList;
	private final int[] sequenceIndices;

	public CopySequenceNamesAction(SequenceList sequenceList, int[] sequenceIndices) {
		this.sequenceList = sequenceList;
		this.sequenceIndices = sequenceIndices;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public int getPreferredMenuLocation() {
		return PREFERRED_MENU_LOCATION;
	}

	protected void execute(ActionEvent e) throws Exception {
		// LinkedHashSet keeps the order in which names are first seen and drops repeats; for
		// example, names A, B, A are copied as A, B.
		Set<String> names = new LinkedHashSet<>();
		for (int sequenceIndex : sequenceIndices) {
			BasicSequence bs = sequenceList.getBasicSequence(sequenceIndex);
			names.add(bs.getName());
		}
		ClipboardTools.copyToClipboard(names);
	}
}
