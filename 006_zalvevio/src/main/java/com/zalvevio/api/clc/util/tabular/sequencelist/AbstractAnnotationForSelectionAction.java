/*
 * Base for actions that work on the selected rows of a SequenceList: it stores the list, the
 * selected indices and an annotation-update callback. It enables itself only for 1 to 10000
 * selected rows, and it gives subclasses a sorted copy of the indices that is built on first use.
 */
package com.zalvevio.api.clc.util.tabular.sequencelist;

import com.zalvevio.api.free.actions.framework.DefaultClcAction;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.workbench.WorkbenchManager;

import java.util.Arrays;

public abstract class AbstractAnnotationForSelectionAction extends DefaultClcAction {

	private static final long serialVersionUID = 1L;

	private static final int SELECTION_THRESHOLD = 10000;

	protected final SequenceList list;
	protected final SequenceListAnnotationsUpdatedCallback updatedCallback;
	protected final int[] selectedIndices;

	private int[] sortedSelectedIndices;

	public AbstractAnnotationForSelectionAction(SequenceList list, SequenceListAnnotationsUpdatedCallback updatedCallback, int[] selectedIndices) {
		this.list = list;
		this.updatedCallback = updatedCallback;
		this.selectedIndices = selectedIndices;
	}

	/**
	 * Subclasses call this from their constructor after setting their own fields; it uses the
	 * shared workbench manager.
	 */
	protected void init() {
		init(WorkbenchManager.getSharedInstance());
	}

	@Override
	public boolean isEnabled() {
		// An empty selection, or one above the threshold, disables the action; for example, 10000
		// rows are enabled and 10001 are not.
		return 0 < selectedIndices.length && selectedIndices.length <= SELECTION_THRESHOLD;
	}

	@Override
	public String getToolTip() {
		if (selectedIndices.length > SELECTION_THRESHOLD) {
			return "This action is disabled when more than " + SELECTION_THRESHOLD + " sequences are selected";
		}
		return super.getToolTip();
	}

	protected int[] getSortedSelectedIndices() {
		// Sorted once and cached; the copy leaves selectedIndices in its given order, so {5,2,9}
		// stays as passed while {2,5,9} is returned.
		if (sortedSelectedIndices == null) {
			int[] copy = Arrays.copyOf(selectedIndices, selectedIndices.length);
			Arrays.sort(copy);
			sortedSelectedIndices = copy;
		}
		return sortedSelectedIndices;
	}

}
