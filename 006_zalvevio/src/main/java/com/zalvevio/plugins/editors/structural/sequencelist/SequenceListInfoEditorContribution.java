/*
 * Supplies the sequence-list widgets for the info editor. supports accepts only
 * NucleotideSequenceList objects, and getWidgets builds a read-group widget and a paired-status
 * widget around the same input.
 */
package com.zalvevio.plugins.editors.structural.sequencelist;

import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContribution;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidget;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

import java.util.Arrays;
import java.util.List;

public class SequenceListInfoEditorContribution implements
ClcObjectInfoEditorContribution {

	/**
	 * Shared instance; the class holds no state.
	 */
	public static final ClcObjectInfoEditorContribution SEQUENCE_LIST_CONTRIBUTION = new SequenceListInfoEditorContribution();

	@Override
	public boolean supports(final ClcObject object) {
		return object instanceof NucleotideSequenceList;
	}

	@Override
	public List<? extends ClcObjectInfoEditorWidget> getWidgets(final ClcObjectInfoEditorContributionInput input) {
		// Each call creates fresh widgets, in this order: read group first, then paired status.
		return Arrays.asList(new ReadGroupWidget(input), new PairedStatusWidget(input));
	}
}
