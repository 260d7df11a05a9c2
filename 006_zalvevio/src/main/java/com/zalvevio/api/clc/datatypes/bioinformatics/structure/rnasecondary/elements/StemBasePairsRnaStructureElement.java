/*
 * Turns the base pairs of one helix into contiguous runs of opening positions and of closing
 * positions. It stores them as an opening region, a closing region and a combined region listing
 * the opening intervals and then the closing ones. The constructor builds all three regions, and
 * the getters only read them. addReferenceToStructureLists does nothing, so this element is used
 * for its regions and descriptions rather than for per-position lookups. The feature type is
 * always FeatureTypes.STEM, and the probability is always NaN.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.Icon;

/**
 * <p>
 * Base pairs that are on helices starting at a stem or multi loop opening.
 * This model is used when generating colocation data for rna structures.
 * </p>
 * 
 */
public class StemBasePairsRnaStructureElement implements CompositeRnaStructureElement {

    private final int energyContribution;
    private final Region region;
    private final Region openingRegion;
    private final Region closingRegion;
    private final int nestingDepth;

    /**
     * Uses the first pair as the outermost pair, with nesting depth and energy set to 0; an empty
     * list makes get(0) throw IndexOutOfBoundsException.
     */
    StemBasePairsRnaStructureElement(List<BasePairRnaStructureElement> basePairs) {
        this(0, 0, basePairs.get(0), basePairs.subList(1, basePairs.size()));
    }

    public StemBasePairsRnaStructureElement(int nestingDepth, int energyContribution, BasePairRnaStructureElement firstBasePair, List<BasePairRnaStructureElement> internalBasePairs) {
        this.nestingDepth = nestingDepth;
        this.energyContribution = energyContribution;
        List<Interval> openingIntervals = new ArrayList<Interval>();
        List<Interval> closingIntervals = new ArrayList<Interval>();

        // Each run is an inclusive {first, last} pair of positions, starting at the outermost
        // pair.
        int[] currentOpening = initOpening(firstBasePair);
        int[] currentClosing = initClosing(firstBasePair);

        // internalBasePairs must go from outer to inner, because runs only grow upward on the
        // opening side and downward on the closing side. For pairs (3,20), (4,19), (5,18) and
        // (8,15), the opening runs are 3..5 and 8, and the closing runs are 18..20 and 15.
        for(BasePairRnaStructureElement basePair : internalBasePairs) {
            // The run grows when the next opening position is exactly one past its end; otherwise
            // the run is flushed, with an end of last+1 passed to SimpleInterval, and a new run
            // starts.
            if(currentOpening[1] == basePair.getFirstPosition() - 1) {
                currentOpening[1] = currentOpening[1] + 1;
            } else {
                openingIntervals.add(new SimpleInterval(currentOpening[0], currentOpening[1] + 1));
                currentOpening = initOpening(basePair);
            }
            // Inner pairs close at lower positions, so the closing run grows by lowering its
            // start.
            if(currentClosing[0] == basePair.getLastPosition() + 1) {
                currentClosing[0] = currentClosing[0] - 1;
            } else {
                closingIntervals.add(new SimpleInterval(currentClosing[0], currentClosing[1] + 1));
                currentClosing = initClosing(basePair);
            }
        }
        // The last open runs are flushed here, so even a single pair yields one opening and one
        // closing interval.
        openingIntervals.add(new SimpleInterval(currentOpening[0], currentOpening[1] + 1));
        closingIntervals.add(new SimpleInterval(currentClosing[0], currentClosing[1] + 1));
        // Closing runs were collected inner-last, at descending positions, so reversing them puts
        // them in ascending order. In the example this gives 15 and then 18..20.
        Collections.reverse(closingIntervals);
        this.openingRegion = new Region(openingIntervals);
        this.closingRegion = new Region(closingIntervals);
        // The combined region lists the opening intervals first and then the closing ones, for
        // example 3..5, 8, 15 and 18..20.
        openingIntervals.addAll(closingIntervals);
        this.region = new Region(openingIntervals);
    }

    private int[] initOpening(BasePairRnaStructureElement basePair) {
        return new int[]{basePair.getFirstPosition(), basePair.getFirstPosition()};
    }

    private int[] initClosing(BasePairRnaStructureElement basePair) {
        return new int[]{basePair.getLastPosition(), basePair.getLastPosition()};
    }

    public String getFeatureType() {
        return FeatureTypes.STEM;
    }

    public int getEnergyContribution() {
        return energyContribution;
    }

    public String getDescription() {
        return "Stem base pairs";
    }

    public String getEnergyContributionDescription() {
        return "Stem base pairs at " + region.toUserString() + ": " + RnaStructure.formatEnergy(energyContribution);
    }

    public String getEnergyContributionDescription(Sequence sequence) {
        return getEnergyContributionDescription();
    }

    public String getEnergyContributionForColocation(Colocation element) {
        return "Stem base pairs: " + RnaStructure.formatEnergy(energyContribution);
    }

    public double getProbability() {
        return Double.NaN;
    }

    public Region getRegion() {
        return region;
    }

    public Region getOpeningRegion() {
        return openingRegion;
    }

    public Region getClosingRegion() {
        return closingRegion;
    }

    public int getNestingDepth() {
        return nestingDepth;
    }

    /**
     * Left empty, so this element fills none of the structure arrays.
     */
    public void addReferenceToStructureLists(RnaStructureElement[] structures, RnaStructureElement[] structuresUnique, RnaStructureElement[] probabilityProviders) {
    }

    public String toString() {
        return "StemBasePairs[" + region + "]";
    }

    public Icon getIcon() {
        return IconLoader.loadIcon("rna_structures/stem_basepairs.png");
    }
}
