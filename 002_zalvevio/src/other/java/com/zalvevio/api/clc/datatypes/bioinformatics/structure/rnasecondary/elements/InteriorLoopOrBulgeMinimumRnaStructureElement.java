/*
 * Models one interior loop or bulge, two base pairs with unpaired residues between them, from its
 * four stored positions. Every geometric query goes through the lazily sorted copy of those
 * positions: the two outer and two inner positions define the unpaired gap on each side. From
 * these gaps the class decides whether the element is a bulge, builds its two-interval region,
 * registers itself in the structure lookup arrays and picks its description, feature type and
 * icon. The sorted positions and the region are transient caches that are built on first use and
 * never recomputed.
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

/**
 * A minimum energy interior loop or bulge. The definition of a interior loop or bulge is that the {@code (
 * startPosition,endPosition)} basepair is stacked on a pair {@code (threePrimeLoopOrBulgeEnd, fivePrimeLoopOrBulgeEnd)}
 * that closes a loop.
 *
 */
public final class InteriorLoopOrBulgeMinimumRnaStructureElement extends AbstractStemLoopRnaStructureElement {
    private static final long serialVersionUID = -4163108005917581354L;
    /**
     * Transient, so it is zero after the no-argument serialization constructor and is copied only
     * by the private copy constructor.
     */
    private final transient int minimumFreeEnergy;
    /**
     * Lazily built ascending copy of the four positions, shared by the outer and inner position
     * getters; null until initSortedPositions runs.
     */
    private transient int[] sortedPositions;
    /**
     * Cache for getRegion, built on the first call from the sorted positions.
     */
    private transient Region region;

    public InteriorLoopOrBulgeMinimumRnaStructureElement(final int startPosition, final int endPosition,
            final int threePrimeLoopOrBulgeEnd, final int fivePrimeLoopOrBulgeEnd, final int minimumFreeEnergy,
            final int energyContribution) {
        // The positions array holds start, end, fivePrimeLoopOrBulgeEnd, threePrimeLoopOrBulgeEnd
        // in that order, and the index-based getters below read this same order.
        super(energyContribution, new int[] { startPosition, endPosition, fivePrimeLoopOrBulgeEnd,
                threePrimeLoopOrBulgeEnd });
        this.minimumFreeEnergy = minimumFreeEnergy;
    }

    /**
     * The caches are not copied, so the clone sorts its own positions and builds its own region on
     * first use.
     */
    private InteriorLoopOrBulgeMinimumRnaStructureElement(
            final InteriorLoopOrBulgeMinimumRnaStructureElement element) {
        super(element);
        minimumFreeEnergy = element.minimumFreeEnergy;
    }

    @Override
    public Object clone() {
        return new InteriorLoopOrBulgeMinimumRnaStructureElement(this);
    }

    public int getMinimumFreeEnergy() {
        return minimumFreeEnergy;
    }

    /**
     * @return {@code getPositions()[0]}
     */
    public int getStartPosition() {
        return getPositions()[0];
    }

    /**
     * @return {@code getPositions()[1]}
     */
    public int getEndPosition() {
        return getPositions()[1];
    }

    /**
     * @return {@code getPositions()[2]}
     */
    public int getThreePrimeLoopOrBulgeEnd() {
        return getPositions()[2];
    }

    /**
     * @return {@code getPositions()[3]}
     */
    public int getFivePrimeLoopOrBulgeEnd() {
        return getPositions()[3];
    }

    /**
     * @return the smallest position of either end of either base pair
     */
    public int getOuterFirstPosition() {
        // Each of the four position getters first makes sure the sorted cache exists, so they can
        // be called in any order.
        initSortedPositions();
        return sortedPositions[0];
    }

    /**
     * @return the second smallest position of either end of either base pair
     */
    public int getInnerFirstPosition() {
        initSortedPositions();
        return sortedPositions[1];
    }

    /**
     * @return the second biggest position of either end of either base pair
     */
    public int getInnerLastPosition() {
        initSortedPositions();
        return sortedPositions[2];
    }

    /**
     * @return the biggest position of either end of either base pair
     */
    public int getOuterLastPosition() {
        initSortedPositions();
        return sortedPositions[3];
    }

    /**
     * @return true if this element is a bulge
     */
    public boolean isBulge() {
        // With positions 10, 30, 12, 27 the sorted order is 10, 12, 27, 30: 11 is not 12 and 28 is
        // not 30, so this is an interior loop. With inner first position 11, the left side has no
        // unpaired residue and the element is a bulge.
        return getOuterFirstPosition() + 1 == getInnerFirstPosition()
                || getInnerLastPosition() + 1 == getOuterLastPosition();
    }

    @Override
    public void addReferenceToStructureLists(final RnaStructureElement[] elements,
            final RnaStructureElement[] residueElements, final RnaStructureElement[] otherElements) {
        // Covers the unpaired stretch on each side, from just past the outer position up to the
        // inner one. IGNORE leaves slots that are already taken as they are.
        setAtAllPositions(elements, getOuterFirstPosition() + 1, getInnerFirstPosition(),
                AbstractRnaStructureElement.CollisionMode.IGNORE);
        setAtAllPositions(elements, getInnerLastPosition() + 1, getOuterLastPosition(),
                AbstractRnaStructureElement.CollisionMode.IGNORE);
        // The residue entry goes to the first unpaired residue on the left side if that side has
        // one. Otherwise it goes to the first one on the right side. FAIL makes a clash with an
        // existing entry an error.
        if (getOuterFirstPosition() + 1 < getInnerFirstPosition()) {
            setAtResiduePosition(residueElements, getOuterFirstPosition() + 1,
                    AbstractRnaStructureElement.CollisionMode.FAIL);
        } else {
            // Bulge
            setAtResiduePosition(residueElements, getInnerLastPosition() + 1,
                    AbstractRnaStructureElement.CollisionMode.FAIL);
        }
    }

    @Override
    public Region getRegion() {
        if (region == null) {
            Interval firstInterval;
            // An empty side becomes a BetweenInterval marking the gap between two adjacent paired
            // positions, so the region always has two intervals. For example, outer 10 and inner
            // 11 give BetweenInterval(11, 11), while 27 and 30 give SimpleInterval(28, 30).
            if (getOuterFirstPosition() + 1 == getInnerFirstPosition()) {
                firstInterval = new BetweenInterval(getOuterFirstPosition() + 1, getInnerFirstPosition());
            } else {
                firstInterval = new SimpleInterval(getOuterFirstPosition() + 1, getInnerFirstPosition());
            }
            Interval lastInterval;
            if (getInnerLastPosition() + 1 == getOuterLastPosition()) {
                lastInterval = new BetweenInterval(getInnerLastPosition() + 1, getOuterLastPosition());
            } else {
                lastInterval = new SimpleInterval(getInnerLastPosition() + 1, getOuterLastPosition());
            }
            region = new Region(Arrays.asList(new Interval[] { firstInterval, lastInterval }));
        }
        return region;
    }

    @Override
    public String getDescription() {
        return isBulge() ? "Bulge" : "Interior loop";
    }

    @Override
    public String getEnergyContributionDescription(final Sequence sequence) {
        return getDescription() + " at " + getRegion().toUserString() + ": "
                + RnaStructure.formatEnergy(getEnergyContribution());
    }

    @Override
    public String getFeatureType() {
        if (isBulge()) {
            return FeatureTypes.BULGE;
        }
        return FeatureTypes.INTERIOR_LOOP;
    }

    /**
     * Clones before sorting so that getPositions keeps the order the index-based getters depend
     * on.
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
     * @deprecated only for internal serialization
     */
    @Deprecated
    public InteriorLoopOrBulgeMinimumRnaStructureElement() {
        // Used only by serialization, which fills the positions later through restoreState. The
        // final energy field has to be given a value here, so it is zero.
        minimumFreeEnergy = 0;
    }

    /**
     * @deprecated only for internal serialization.
     */
    @Deprecated
    public Object writeReplace() {
        // Serialization writes a value object instead of this element, and the superclass fills in
        // the shared state.
        final InteriorLoopOrBulgeMinimumRnaStructureElementValue value = new InteriorLoopOrBulgeMinimumRnaStructureElementValue();
        super.writeReplace(value);
        return value;
    }

    /**
     * @deprecated only for internal serialization.
     */
    @Override
    @Deprecated
    public void restoreState(final Object state) {
        // Throws ClassCastException if given any state object other than the matching value type.
        super.restoreState((InteriorLoopOrBulgeMinimumRnaStructureElementValue) state);
    }
}
