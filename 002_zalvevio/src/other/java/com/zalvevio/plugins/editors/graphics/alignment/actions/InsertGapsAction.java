/*
 * Base for alignment actions that insert columns relative to the selection; subclasses provide the
 * execution. It joins the selection-edit action group and enables an action only for a selection
 * of exactly one interval with non-zero width. getSelectedSequenceNames builds a readable list of
 * the selected rows for subclasses.
 */
package com.zalvevio.plugins.editors.graphics.alignment.actions;

import com.zalvevio.api.clc.plugins.editors.graphics.sequence.AlignmentEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.SequenceTypeEditor;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.actions.AbstractSequenceTypeFeatureAction;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Iterator;

public abstract class InsertGapsAction extends AbstractSequenceTypeFeatureAction {

	private static final long serialVersionUID = -417255971854574567L;
	public static final String PLUGIN_GROUP = "free";

	public void init(WorkbenchManager manager) {
		super.init(manager);
		manager.getActionManager().findActionGroup("AlignmentSelectionEditActionGroup").addAction(this);
	}

	@Override
	public void setContext(SequenceTypeEditor editor, Sequence sequence, FeatureInfo featureInfo) {
		super.setContext(editor, sequence, featureInfo);
		Region region = ((AlignmentEditor) editor).getAlignment().getSelection().getRegion();
		if (region == null) {
			putValue("ShortDescription", "Cannot insert columns with empty selection");
			setEnabled(false);
			return;
		}
		// A null region and a region with no intervals are both treated as an empty selection.
		Iterator<Interval> regionIterator = region.getIntervalIterator();

		if (!regionIterator.hasNext()) {
			putValue("ShortDescription", "Cannot insert columns with empty selection");
			setEnabled(false);
		} else {
			Interval selectionInterval = regionIterator.next();
			if (regionIterator.hasNext()) {
				putValue("ShortDescription", "Cannot insert columns with complex selection");
				setEnabled(false);
			} else {
				// Width is last max minus first min, so equal ends, for example 12 and 12, count
				// as length zero.
				if (selectionInterval.getLastPos().getMax() - selectionInterval.getFirstPos().getMin() == 0) {
					putValue("ShortDescription", "Cannot insert columns with selection of length zero");
					setEnabled(false);
				} else {
					setEnabled(true);
					putValue("ShortDescription", null);
				}
			}
		}
	}

	/**
	 * Returns "all" when every row is selected, otherwise the selected names joined by " | ". With
	 * rows present but none selected the result is an empty string, and an alignment with no rows
	 * gives "all".
	 */
	protected String getSelectedSequenceNames(Alignment alignment) {

		boolean all = true;
		StringBuffer selectedSequencesBuffer = new StringBuffer();
		for (int i = 0; i < alignment.getSequenceCount(); i++) {
			if (alignment.getSelection().isSequenceSelected(i)) {
				if (selectedSequencesBuffer.length() > 0)
					selectedSequencesBuffer.append(" | ");
				selectedSequencesBuffer.append(alignment.getSequence(i).getName());
			} else
				all = false;
		}
		String selectedSequences = all ? "all" : selectedSequencesBuffer.toString();
		return selectedSequences;

	}
}
