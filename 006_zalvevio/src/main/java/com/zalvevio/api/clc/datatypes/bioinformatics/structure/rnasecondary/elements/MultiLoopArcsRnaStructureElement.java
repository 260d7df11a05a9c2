/*
 * Builds, once in its constructor, the region made of the unpaired stretches of a multi loop.
 * These are the gaps between the loop's closing ends, the helix base pairs inside it and any
 * nested multi loops. Base pairs, read from index 1, and nested loops are merged in one forward
 * pass. Each gap from the end of the previous element to the start of the next becomes one
 * interval, and an empty gap becomes a BetweenInterval. The element carries a fixed energy and
 * reports NaN as its probability. It registers its gaps in the structures array without
 * overwriting residues that other elements already hold, except at zero-length gaps.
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
    /**
     * Set once by the constructor and returned as is; it is not derived from the region or from
     * the given elements.
     */
    private final int energyContribution;
    private final Region region;

    public MultiLoopArcsRnaStructureElement(int energyContribution, MultiLoopMinimumRnaStructureElementDecorator multiLoop, List<MultiLoopBasePairRnaStructureElement> basePairs, List<MultiLoopMinimumRnaStructureElementDecorator> nestedLoops) {
        this.energyContribution = energyContribution;
        final List<Interval> intervals = new ArrayList<>();
        // Index of the first residue not yet covered by an interval, starting just inside the
        // multi loop's first position.
        int lastEnd = multiLoop.getFirstPosition() + 1;
        int indexOfNextNestedLoopToConsider = 0;
        // Starts at index 1, so basePairs.get(0) is never read. The single merge pass relies on
        // both lists being in ascending position order.
        for (int i = 1, n = basePairs.size(); i < n; ++i) {
            final MultiLoopBasePairRnaStructureElement basePair = basePairs.get(i);
            while (indexOfNextNestedLoopToConsider < nestedLoops.size()) {
                final MultiLoopMinimumRnaStructureElementDecorator nestedLoop = nestedLoops.get(indexOfNextNestedLoopToConsider);
                // A nested loop that starts before this base pair gets its gap closed off, and
                // lastEnd jumps past it. One that starts after the pair's last position stops the
                // inner loop for later. One lying within the pair's span is skipped and adds no
                // interval.
                if (nestedLoop.getFirstPosition() < basePair.getFirstPosition()) {
                    intervals.add(createInterval(lastEnd, nestedLoop.getFirstPosition()));
                    lastEnd = nestedLoop.getLastPosition() + 1;
                } else if (nestedLoop.getFirstPosition() > basePair.getLastPosition()) {
                    break;
                }
                ++indexOfNextNestedLoopToConsider;
            }
            // Example: a multi loop from 0 to 50 with pairs (5, 20) and (25, 40) at indexes 1 and
            // 2 and no nested loops gives intervals (1, 5), (21, 25) and (41, 50).
            intervals.add(createInterval(lastEnd, basePair.getFirstPosition()));
            lastEnd = basePair.getLastPosition() + 1;
        }
        // Nested loops after the last base pair still add their leading gaps before the final
        // stretch.
        while (indexOfNextNestedLoopToConsider < nestedLoops.size()) {
            final MultiLoopMinimumRnaStructureElementDecorator nestedElement = nestedLoops.get(indexOfNextNestedLoopToConsider);
            intervals.add(createInterval(lastEnd, nestedElement.getFirstPosition()));
            lastEnd = nestedElement.getLastPosition() + 1;
            ++indexOfNextNestedLoopToConsider;
        }
        intervals.add(createInterval(lastEnd, multiLoop.getLastPosition()));
        region = new Region(intervals);
    }

    private Interval createInterval(int start, int end) {
        // Equal bounds mean two elements sit directly next to each other, so the gap becomes a
        // zero-length BetweenInterval rather than an empty SimpleInterval.
        if (start != end) {
            return new SimpleInterval(start, end);
        } else {
            return new BetweenInterval(start, end);
        }
    }

    @Override
    public void addReferenceToStructureLists(RnaStructureElement[] structures, RnaStructureElement[] structureUnique, RnaStructureElement[] probabilityProviders) {
        for (Iterator<Interval> it = getRegion().getIntervalIterator(); it.hasNext(); ) {
            Interval interval = it.next();
            // A zero-length gap writes this element to its slot even if another element is already
            // there. Longer gaps fill only empty slots from the first index up to, but not
            // including, the index of the last position.
            if (interval.getMaxLength() == 0) {
                // structureUnique and probabilityProviders are never written by this element.
                structures[AbstractRnaStructureElement.getIndexFromPosition(interval.getFirstPos().getMin())] = this;
            } else {
                for (int j = AbstractRnaStructureElement.getIndexFromPosition(interval.getFirstPos().getMin()); j < AbstractRnaStructureElement.getIndexFromPosition(interval.getLastPos().getMax()); ++j) {
                    if (structures[j] == null) {
                        structures[j] = this;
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

    public String getEnergyContributionDescription() {
        return "Multi loop arcs at " + getRegion().toUserString() + ": " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public String getEnergyContributionDescription(Sequence sequence) {
        return getEnergyContributionDescription();
    }

    /**
     * Unlike the region-based description, the colocation text omits positions and reports only
     * the energy.
     */
    public String getEnergyContributionForColocation(Colocation element) {
        return "Multi loop arcs: " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public int getEnergyContribution() {
        return energyContribution;
    }

    @Override
    public double getProbability() {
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
