/*
 * Supplies at most one feature: the alignment's current selection, narrowed to the intervals whose
 * strand fits the strand mode. It is returned only when this provider's sequence is among the
 * selected sequences and the selection reaches the visible range. The feature carries the shared
 * selection color.
 */
package com.zalvevio.plugins.editors.graphics.sequence;

import com.zalvevio.api.clc.graphics.components.SelectionTools;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureShowModelIF;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.sidepanel.FeatureStrandMode;
import com.zalvevio.api.clc.plugins.editors.graphics.sequence.util.FeatureInfo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.AlignmentSelection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class AlignmentSelectionFeatureProvider extends AbstractFeatureProvider {
	private final Alignment alignment;
	private final int sequenceIndex;

	public AlignmentSelectionFeatureProvider(final Alignment alignment, final int sequenceIndex) {
		this.alignment = alignment;
		this.sequenceIndex = sequenceIndex;
	}

	@Override
	public List<FeatureInfo> getFeatures(FeatureShowModelIF showModel, FeatureStrandMode strandMode, int visibleLeft, int visibleRight, double scale) {
		List<FeatureInfo> resultFeatures = new ArrayList<FeatureInfo>();

		// find region of selection and determine relevant strands
		AlignmentSelection selection = alignment.getSelection();
		Region selectedRegion = selection.getRegion();
		// No selection gives an empty list, not null.
		if (selectedRegion == null)
			return resultFeatures;

		// Intervals are filtered one by one, so a selection on mixed strands shrinks to only the
		// matching intervals.
		List<Interval> strandsToKeep = new ArrayList<Interval>();
		for (Iterator<?> iterator = selectedRegion.iterator(); iterator.hasNext();) {
			Interval strandRegion = (Interval) iterator.next();
			if (strandMatches(strandRegion.getStrand(), strandMode))
				strandsToKeep.add(strandRegion);
		}
		// If no interval matches the strand mode, there is nothing to draw.
		if (strandsToKeep.size() == 0)
			return resultFeatures;
		Region sequenceRegion = new Region(strandsToKeep);

		if (sequenceRegion != null && selection.isSequenceSelected(sequenceIndex)) {
			int startPositionOfSequence = sequenceRegion.getFirstPos().getMin();
			int endPositionOfSequence = sequenceRegion.getLastPos().getMax();
			// A single-position selection counts when it lies inside the visible range, both ends
			// included: with visible 100..200, a selection at 100 is returned.
			if (startPositionOfSequence == endPositionOfSequence
					&& endPositionOfSequence >= visibleLeft && startPositionOfSequence <= visibleRight) {
				resultFeatures.add(new FeatureInfo(null, sequenceRegion, SelectionTools.SELECTION_COLOR, 0));
			} else {
				// Longer selections must overlap strictly: with visible 100..200, a selection
				// 50..100 is dropped because its end is not greater than 100.
				if (endPositionOfSequence > visibleLeft && startPositionOfSequence < visibleRight)
					resultFeatures.add(new FeatureInfo(null, sequenceRegion, SelectionTools.SELECTION_COLOR, 0));
			}
		}

		return resultFeatures;
	}


}
