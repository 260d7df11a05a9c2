/*
 * Models an interior loop or bulge bounded by two base pairs, stored as four positions: start,
 * end, three-prime loop end and five-prime loop end. Sorting these four yields outer first, inner
 * first, inner last and outer last, so most queries go through a lazily sorted copy. If either
 * unpaired side is empty, meaning an outer position plus one equals the neighbouring inner
 * position, the element counts as a bulge. That test chooses the description, feature type and
 * icon. The region and the sorted positions are transient caches built on first use, and
 * minimumFreeEnergy is kept separately from the inherited energy contribution.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.BetweenInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.InteriorLoopOrBulgeMinimumRnaStructureElementValue;

import java.util.Arrays;

import javax.swing.Icon;

public final class InteriorLoopOrBulgeMinimumRnaStructureElement extends AbstractStemLoopRnaStructureElement {
    
    private static final long serialVersionUID = -4163108005917581354L;
    
    /**
     * Reported by getMinimumFreeEnergy and toString; getEnergyContribution returns the separate
     * bulgeLoopEnergyContribution handed to the superclass. Being final and transient, it is fixed
     * at 0 by the no-arg constructor.
     */
    private final transient int minimumFreeEnergy;
    /**
     * Computed once by initSortedPositions and never refreshed afterwards.
     */
    private transient int[] sortedPositions;
    /**
     * Built on the first getRegion call and returned unchanged after that.
     */
    private transient Region region;

    public InteriorLoopOrBulgeMinimumRnaStructureElement(int startPos, int endPos, int fivePrimeLoopOrBulgeEnd, 
            int threePrimeLoopOrBulgeEnd, int minimumFreeEnergy, int bulgeLoopEnergyContribution) {
        // The last two constructor arguments are stored swapped, three-prime end at index 2 and
        // five-prime end at index 3, matching the getters below.
        super(bulgeLoopEnergyContribution, new int[] { startPos, endPos, threePrimeLoopOrBulgeEnd, fivePrimeLoopOrBulgeEnd });
        this.minimumFreeEnergy = minimumFreeEnergy;
    }

    private InteriorLoopOrBulgeMinimumRnaStructureElement(InteriorLoopOrBulgeMinimumRnaStructureElement original) {
        super(original);
        this.minimumFreeEnergy = original.minimumFreeEnergy;
    }

    @Override
    public Object clone() {
        return new InteriorLoopOrBulgeMinimumRnaStructureElement(this);
    }

    public int getMinimumFreeEnergy() {
        return minimumFreeEnergy;
    }

    public int getStartPosition() {
        return getPositions()[0];
    }

    public int getEndPosition() {
        return getPositions()[1];
    }

    public int getThreePrimeLoopOrBulgeEnd() {
        return getPositions()[2];
    }

    public int getFivePrimeLoopOrBulgeEnd() {
        return getPositions()[3];
    }

    /**
     * Return the smallest internal coordinate of any segment of this loop.
     * 
     * @return smallest internal coordinate of this loop
     */
    public int getOuterFirstPosition() {
        initSortedPositions();
        return sortedPositions[0];
    }

    /**
     * Return the second smallest internal coordinate of any segment of this loop.
     * 
     * @return second smallest internal coordinate of this loop
     */
    public int getInnerFirstPosition() {
        initSortedPositions();
        return sortedPositions[1];
    }

    /**
     * Return the second largest internal coordinate of any segment of this loop.
     * 
     * @return second largest internal coordinate of this loop
     */
    public int getInnerLastPosition() {
        initSortedPositions();
        return sortedPositions[2];
    }

    /**
     * Largest of the four positions; it closes the right-hand unpaired side.
     */
    public int getOuterLastPosition() {
        initSortedPositions();
        return sortedPositions[3];
    }

    /**
     * Example: positions 10, 40, 11 and 30 sort to 10, 11, 30, 40, and 10 + 1 == 11, so the left
     * side is empty and this is a bulge. With 10, 14, 30 and 40 neither side is empty, so it is an
     * interior loop.
     */
    public boolean isBulge() {
        return getOuterFirstPosition() + 1 == getInnerFirstPosition() || getInnerLastPosition() + 1 == getOuterLastPosition();
    }

    @Override
    public void addReferenceToStructureLists(RnaStructureElement[] structures, RnaStructureElement[] structureUnique, RnaStructureElement[] probabilityProviders) {
        // Both unpaired sides are marked in structures with IGNORE as the collision mode.
        setAtAllPositions(structures, getOuterFirstPosition() + 1, getInnerFirstPosition(), CollisionMode.IGNORE);
        setAtAllPositions(structures, getInnerLastPosition() + 1, getOuterLastPosition(), CollisionMode.IGNORE);

        // The unique anchor is the first residue of the left side when that side has residues,
        // otherwise the first residue of the right side. For 10, 11, 30, 40 the anchor is 31.
        if (getOuterFirstPosition() + 1 < getInnerFirstPosition()) {
            setAtResiduePosition(structureUnique, getOuterFirstPosition() + 1, CollisionMode.FAIL);
        } else {
            setAtResiduePosition(structureUnique, getInnerLastPosition() + 1, CollisionMode.FAIL);
        }
    }

    @Override
    public Region getRegion() {
        if (region == null) {
            // An empty side of the loop (a bulge) is represented as a position between two residues
            final Interval interval1;
            // For 10, 11, 30, 40 this gives BetweenInterval(11, 11) and SimpleInterval(31, 40);
            // for 10, 14, 30, 40 it gives SimpleInterval(11, 14) and SimpleInterval(31, 40).
            if (getOuterFirstPosition() + 1 == getInnerFirstPosition()) {
                interval1 = new BetweenInterval(getOuterFirstPosition() + 1, getInnerFirstPosition());
            } else {
                interval1 = new SimpleInterval(getOuterFirstPosition() + 1, getInnerFirstPosition());
            }
            final Interval interval2;
            if (getInnerLastPosition() + 1 == getOuterLastPosition()) {
                interval2 = new BetweenInterval(getInnerLastPosition() + 1, getOuterLastPosition());
            } else {
                interval2 = new SimpleInterval(getInnerLastPosition() + 1, getOuterLastPosition());
            }
            region = new Region(Arrays.asList(new Interval[] { interval1, interval2 }));
        }
        return region;
    }

    @Override
    public String getDescription() {
        return isBulge() ? "Bulge" : "Interior loop";
    }

    @Override
    public String getEnergyContributionDescription(Sequence sequence) {
        // getDescription supplies "Bulge" or "Interior loop", so the text follows the same isBulge
        // test.
        return getDescription() + " at " + getRegion().toUserString() + ": " + RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public String getFeatureType() {
        if (isBulge()) {
            return FeatureTypes.BULGE;
        }
        return FeatureTypes.INTERIOR_LOOP;
    }

    /**
     * Sorts a clone, so the array from getPositions keeps its constructor order, which the
     * start/end getters and serialization rely on.
     */
    private void initSortedPositions() {
        if (sortedPositions == null) {
            sortedPositions = getPositions().clone();
            Arrays.sort(sortedPositions);
        }
    }

    @Override
    public String toString() {
        return "Interior loop or bulge[" + super.toString() + ", " + minimumFreeEnergy + "]";
    }

    @Override
    public Icon getIcon() {
        if (isBulge()) {
            return IconLoader.loadIcon("rna_structures/bulge.png");
        }
        return IconLoader.loadIcon("rna_structures/interiorloops.png");
    }
    
    /**
     * Used before restoreState; restoreState does not change minimumFreeEnergy.
     */
    public InteriorLoopOrBulgeMinimumRnaStructureElement() {
        this.minimumFreeEnergy = 0;
    }

    /**
     * Only the superclass state goes into the value object; minimumFreeEnergy is not written here.
     */
    public Object writeReplace() {
        final InteriorLoopOrBulgeMinimumRnaStructureElementValue v = new InteriorLoopOrBulgeMinimumRnaStructureElementValue();

        super.writeReplace(v );

        return v;
    }

    public void restoreState( Object o ) {
        final InteriorLoopOrBulgeMinimumRnaStructureElementValue v = (InteriorLoopOrBulgeMinimumRnaStructureElementValue)o;

        super.restoreState( v );
    }
}
