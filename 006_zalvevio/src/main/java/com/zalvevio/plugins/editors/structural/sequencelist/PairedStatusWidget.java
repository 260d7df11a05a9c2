/*
 * Adds the paired state of a nucleotide sequence list to the object-info editor as the "Paired
 * status" field in the fixed-fields group, keyed "ispaired". A PairedEndInfoPanel shows the state
 * on screen, the printed form comes from PairedEndInfoDescriber lines, and the single action
 * offered is an EditPairedStatusAction for the same input.
 */
package com.zalvevio.plugins.editors.structural.sequencelist;

import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorContributionInput;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidget;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.clc.plugins.editors.structural.ClcObjectInfoEditorWidgetPrinting;
import com.zalvevio.api.clc.plugins.editors.structural.DefaultClcObjectInfoEditorWidgetGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;

import java.util.Collections;
import java.util.List;

class PairedStatusWidget implements ClcObjectInfoEditorWidget {

	private final ClcObjectInfoEditorContributionInput input;
	private final NucleotideSequenceList list;
	private PairedEndInfoPanel pairedEndInfoPanel;

	public PairedStatusWidget(ClcObjectInfoEditorContributionInput input){
		this.input = input;
		// The editor input's object must be a NucleotideSequenceList; any other object makes
		// construction fail with a ClassCastException.
		this.list = (NucleotideSequenceList)input.getObject();
	}

	@Override
	public String getCaption() {
		return "Paired status";
	}

	@Override
	public ClcObjectInfoEditorWidgetGroup getGroup() {
		return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
	}

	@Override
	public String getKey() {
		return "ispaired";
	}

	@Override
	public PairedEndInfoPanel getComponent() {
		// The panel is created on first request and reused afterwards, so update refreshes the
		// same instance.
		if (pairedEndInfoPanel == null) {
			pairedEndInfoPanel = new PairedEndInfoPanel(input.getWidgetFont());
		}
		return pairedEndInfoPanel;
	}


	@Override
	public String getStringForPrint() {
		final NucleotideSequenceList list = (NucleotideSequenceList) input.getObject();
		final List<String> lines = PairedEndInfoDescriber.getLines(list);
		return ClcObjectInfoEditorWidgetPrinting.getStringWithLines(lines);
	}

	@Override
	public void update() {
		// Pushes the list captured at construction into the panel.
		getComponent().update(list);
	}

	@Override
	public boolean isFillHorizontal() {
		return false;
	}
	
	@Override
	public List<EditPairedStatusAction> getActions() {
		return Collections.singletonList(new EditPairedStatusAction(input));
	}

}
