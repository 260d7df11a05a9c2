/*
 * Reacts to events from one sequence on behalf of a SequenceRegionEditor. A selection change
 * scrolls to the active position, but only when no drag is running and the editor follows the
 * selection. Feature events and residue-replacement events each queue a block task through
 * Edt.execute. A center-selection event scrolls to the start of the selected region. The checks
 * are independent, and every event of any type ends with a repaint of the editor.
 */
package com.zalvevio.plugins.editors.graphics.newsequence;

import com.zalvevio.api.base.algorithm.Edt;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceCenterSelectionEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceFeatureEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceResiduesReplacedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.event.SequenceSelectionChangedEvent;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.ui.SequenceSelection;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectEvent;
import com.zalvevio.api.free.datatypes.framework.listener.ObjectListener;

class SequenceEventListener implements ObjectListener {

	final SequenceRegionEditor owner;

	SequenceEventListener(final SequenceRegionEditor owner) {
		this.owner = owner;
	}

	@Override
	public void eventOccurred(final ObjectEvent evt) {
		if (evt instanceof SequenceSelectionChangedEvent) {
			SequenceSelection sel = ((SequenceEvent) evt).getSequence()
					.getSelection();
			// During a drag, the owner's drag handler sets the active position itself, so
			// scrolling is skipped here.
			if (sel.getActivePosition() != null
					&& !owner.dragHandler.isDragging()
					&& owner.editor.shouldFollowSelection()) {
				owner.scrollToPositionClamped(sel.getActivePosition().position,
                        owner.part);
			}
		}
		if (evt instanceof SequenceFeatureEvent) {
			Edt.execute(new RecreateBlocksTask(this));
		}
		if (evt instanceof SequenceResiduesReplacedEvent) {
			Edt.execute(new RefreshBlocksTask(this));
		}
		if (evt instanceof SequenceCenterSelectionEvent) {
			Region r = ((SequenceCenterSelectionEvent) evt).getSequence()
					.getSelection().getRegion();
			// An empty selection has no region; otherwise the view scrolls to the minimum of the
			// region's first position.
			if (r != null)
				owner.scrollToPosition(r.getFirstPos().getMin(), owner.part);
		}
		owner.editor.repaint();
	}
}
