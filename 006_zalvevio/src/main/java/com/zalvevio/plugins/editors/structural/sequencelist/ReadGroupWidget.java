/*
 * Read-group field for the object info editor. It wraps the sequence list from the contribution
 * input and builds a ReadGroupInfoPanel the first time one is asked for. update refreshes that
 * panel, printing produces the same describer lines as text, and the widget offers one edit
 * action.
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

class ReadGroupWidget implements ClcObjectInfoEditorWidget {
	private final ClcObjectInfoEditorContributionInput input;
	private final NucleotideSequenceList list;
	private ReadGroupInfoPanel readGroupInfoPanel;

	public ReadGroupWidget(final ClcObjectInfoEditorContributionInput input) {
		this.input = input;
		// The cast is fixed at construction; SequenceListInfoEditorContribution.supports accepts
		// only NucleotideSequenceList objects, which matches it.
		list = (NucleotideSequenceList) input.getObject();
	}

	@Override
	public String getCaption() {
		return "Read group";
	}

	@Override
	public ClcObjectInfoEditorWidgetGroup getGroup() {
		return DefaultClcObjectInfoEditorWidgetGroup.FIXED_FIELDS;
	}

	@Override
	public String getKey() {
		return "readgroup";
	}

	@Override
	public ReadGroupInfoPanel getComponent() {
		// The panel is built on the first request and reused after that, so update and all other
		// callers share one instance.
		if (readGroupInfoPanel == null) {
			readGroupInfoPanel = new ReadGroupInfoPanel(input.getWidgetFont());
		}
		return readGroupInfoPanel;
	}

	@Override
	public void update() {
		getComponent().update(list);
	}

	@Override
	public boolean isFillHorizontal() {
		return false;
	}

	@Override
	public String getStringForPrint() {
		// Reads the object from the input again rather than using the cached list field.
		final NucleotideSequenceList list = (NucleotideSequenceList) input.getObject();
		final List<String> lines = ReadGroupInfoDescriber.getLines(list);
		return ClcObjectInfoEditorWidgetPrinting.getStringWithLines(lines);
	}

	@Override
	public List<EditReadGroupAction> getActions() {
		// Each call creates a new action.
		return Collections.singletonList(new EditReadGroupAction(input));
	}

}
