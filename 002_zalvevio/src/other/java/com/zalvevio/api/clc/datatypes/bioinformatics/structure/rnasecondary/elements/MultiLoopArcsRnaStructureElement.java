/*
 * Builds the multi-loop "arcs" element: the unpaired stretches of one multi loop, lying between
 * its helices and any nested multi loops, collected once in the constructor into a fixed Region.
 * The constructor walks the base pairs and the nested decorators together, adding the gap before
 * each one and jumping past it. An empty gap becomes a zero-length BetweenInterval, so every
 * boundary still has an interval. addReferenceToStructureLists then writes this element into the
 * per-position elements array for each of those intervals.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;

public class MultiLoopArcsRnaStructureElement implements CompositeRnaStructureElement {
	private final int energyContribution;
	private final Region region;

	public MultiLoopArcsRnaStructureElement(final int energyContribution,
			final MultiLoopMinimumRnaStructureElementDecorator decorator,
			final List<MultiLoopBasePairRnaStructureElement> basePairs,
			final List<MultiLoopMinimumRnaStructureElementDecorator> nestedDecorators) {
		this.energyContribution = energyContribution;
		// Collect the stretches between the helices and nested multi loops of this multi loop
		final List<Interval> intervals = new ArrayList<Interval>();
		// The first gap starts just inside the enclosing multi loop's first position.
		int start = decorator.getFirstPosition() + 1;
		int deccorIndex = 0;
		// Starts at index 1, so the first entry in basePairs never bounds a gap. Both lists must
		// be in increasing position order, because the decorator index only moves forward.
		for (int i = 1, size = basePairs.size(); i < size; i++) {
			final MultiLoopBasePairRnaStructureElement bp = basePairs.get(i);
			for (; deccorIndex < nestedDecorators.size(); deccorIndex++) {
				final MultiLoopMinimumRnaStructureElementDecorator nestedDeccor = nestedDecorators.get(deccorIndex);
				// A nested multi loop that starts before this helix adds the gap up to its start,
				// and the scan resumes after its end. A nested loop starting inside the helix's
				// span is passed over without adding a gap.
				if (nestedDeccor.getFirstPosition() < bp.getFirstPosition()) {
					intervals.add(createInterval(start, nestedDeccor.getFirstPosition()));
					start = nestedDeccor.getLastPosition() + 1;
				} else if (nestedDeccor.getFirstPosition() > bp.getLastPosition()) {
					break;
				}
			}
			// Example: the decorator spans 0 to 50, the base pairs are the first pair, (5,20) and
			// (25,40), and nothing is nested. This gives gaps (1,5) and (21,25), and after the
			// loops the final gap (41,50).
			intervals.add(createInterval(start, bp.getFirstPosition()));
			start = bp.getLastPosition() + 1;
		}
		// Nested multi loops that lie after the last helix still open gaps before the closing
		// position.
		for (; deccorIndex < nestedDecorators.size(); deccorIndex++) {
			final MultiLoopMinimumRnaStructureElementDecorator nestedDeccor = nestedDecorators.get(deccorIndex);
			intervals.add(createInterval(start, nestedDeccor.getFirstPosition()));
			start = nestedDeccor.getLastPosition() + 1;
		}
		intervals.add(createInterval(start, decorator.getLastPosition()));
		region = new Region(intervals);
	}

	private Interval createInterval(final int start, final int end) {
		// Equal ends mean two adjacent structures with no residue between them, so a
		// BetweenInterval keeps the boundary.
		if (start != end) {
			return new SimpleInterval(start, end);
		}
		return new BetweenInterval(start, end);
	}

	@Override
	public void addReferenceToStructureLists(final RnaStructureElement[] elements,
			final RnaStructureElement[] residueElements, final RnaStructureElement[] forcesElements) {
		final Iterator it = getRegion().getIntervalIterator();
		while (it.hasNext()) {
			final Interval next = (Interval) it.next();
			// A zero-length gap always overwrites its single slot. Longer gaps fill only empty
			// slots from the first index up to, but not including, the last index, so entries
			// already placed there by other elements stay. residueElements and forcesElements are
			// left untouched.
			if (next.getMaxLength() == 0) {
				elements[AbstractRnaStructureElement.getIndexFromPosition(next.getFirstPos().getMin())] = this;
			} else {
				for (int i = AbstractRnaStructureElement.getIndexFromPosition(next.getFirstPos().getMin()),
						end = AbstractRnaStructureElement.getIndexFromPosition(next.getLastPos().getMax()); i < end; i++) {
					if (elements[i] == null) {
						elements[i] = this;
					}
				}
			}
		}
	}

	@Override
	public String getFeatureType() {
		return FeatureTypes.MULTILOOP;
	}

	@Override
	public Region getRegion() {
		return region;
	}

	@Override
	public String getDescription() {
		return "Multi loop arcs";
	}

	/**
	 * Get a basic description of the energy contribution
	 */
	public String getEnergyContributionDescription() {
		return "Multi loop arcs" + " at " + getRegion().toUserString() + ": "
				+ RnaStructure.formatEnergy(getEnergyContribution());
	}

	@Override
	public String getEnergyContributionDescription(final Sequence s) {
		return getEnergyContributionDescription();
	}

	public String getEnergyContributionForColocation(final Colocation col) {
		return "Multi loop arcs" + ": " + RnaStructure.formatEnergy(getEnergyContribution());
	}

	@Override
	public int getEnergyContribution() {
		return energyContribution;
	}

	@Override
	public double getProbability() {
		// NaN stands for having no probability value.
		return Double.NaN;
	}

	@Override
	public String toString() {
		return "MultiloopArcs[ " + region + "]";
	}

	@Override
	public Icon getIcon() {
		return IconLoader.loadIcon("rna_structures/multiloop_arcs.png");
	}
}
