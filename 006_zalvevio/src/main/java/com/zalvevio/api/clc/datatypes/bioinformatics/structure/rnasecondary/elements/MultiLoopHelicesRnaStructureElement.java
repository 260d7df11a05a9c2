/*
 * Gathers the intervals of a list of multi-loop base pairs into one region and pairs that region
 * with a fixed energy contribution, so the pairs can be described and drawn as a single composite
 * element. The constructor does the only real work; every other method reads the region or the
 * energy. addReferenceToStructureLists adds nothing, so this element never fills the per-position
 * structure arrays, and its probability is always NaN.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

import javax.swing.Icon;

public class MultiLoopHelicesRnaStructureElement implements CompositeRnaStructureElement {
    private final int energyContribution;
    private final Region region;

    /**
     * Intervals are appended in list order, base pair by base pair, with no sorting or merging
     * here, so the region's interval order follows the order of basePairs.
     */
    public MultiLoopHelicesRnaStructureElement(int energyContribution, List<MultiLoopBasePairRnaStructureElement> basePairs) {
        this.energyContribution = energyContribution;
        List<Interval> intervals = new ArrayList<Interval>();
        // The size is read once into n because the list is not changed inside the loop.
        for(int i = 0, n = basePairs.size() ; i < n; i++) {
            MultiLoopBasePairRnaStructureElement basePair = basePairs.get(i);
            Region region = basePair.getRegion();
            for(int j = 0; j < region.numIntervals(); j++) {
                intervals.add(region.getIntervalAt(j));
            }
        }
        region = new Region(intervals);
    }

    @Override
    public void addReferenceToStructureLists(RnaStructureElement[] structures, RnaStructureElement[] structuresUnique, RnaStructureElement[] probabilityProviders) {
    }

    public String getFeatureType() {
        return null;
    }

    public Region getRegion() {
        return region;
    }

    public String getDescription() {
        return "Multi loop base pairs";
    }

    public String getEnergyContributionDescription() {
        // The region text comes from Region.toUserString, and the energy is formatted by
        // RnaStructure.formatEnergy.
        return "Multi loop base pairs at " + getRegion().toUserString() + ": " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    public String getEnergyContributionDescription(Sequence sequence) {
        // The sequence is ignored, because the text depends only on the region and the energy.
        return getEnergyContributionDescription();
    }

    public String getEnergyContributionForColocation(Colocation element) {
        return "Multi loop base pairs: " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    public int getEnergyContribution() {
        return energyContribution;
    }

    public double getProbability() {
        // NaN marks that this composite element carries no pairing probability of its own.
        return Double.NaN;
    }

    public String toString() {
        return "MultiloopHelices[ " + region + "]";
    }

    public Icon getIcon() {
        return IconLoader.loadIcon("rna_structures/multiloop_helices.png");
    }
}
