/*
 * Models an interior loop or bulge between two stacked base pairs, kept as four positions in the
 * superclass in the order start, end, three-prime end, five-prime end. Most queries work on a
 * lazily sorted copy of those positions, giving outer first, inner first, inner last and outer
 * last. Whether the element is a bulge is decided from that sorted order, and the description,
 * feature type, icon and region all follow from it. The region is built once and cached in a
 * transient field, and the minimum free energy is held here as well. Serialization goes through a
 * dedicated value object.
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

public final class InteriorLoopOrBulgeMinimumRnaStructureElement extends AbstractStemLoopRnaStructureElement
{
	private static final long serialVersionUID = -4163108005917581354L;

	/**
	 * Final, so the no-argument constructor has to assign it, and it uses 0; the copy constructor
	 * carries it over.
	 */
	private final transient int minimumFreeEnergy;

	/**
	 * Ascending copy of the four positions, filled on first use by initSortedPositions; it stays
	 * null until one of the outer/inner getters runs.
	 */
	private transient int [ ] sortedPositions;

	private transient Region region;

	public InteriorLoopOrBulgeMinimumRnaStructureElement(final int startPosition, final int endPosition, final int fivePrimeLoopOrBulgeEnd, final int threePrimeLoopOrBulgeEnd, final int minimumFreeEnergy, final int energyContribution)
	{
		// The five-prime end is stored after the three-prime end, so index 2 is
		// threePrimeLoopOrBulgeEnd and index 3 is fivePrimeLoopOrBulgeEnd, matching the getters
		// below.
		super(energyContribution, new int[]{startPosition, endPosition, threePrimeLoopOrBulgeEnd, fivePrimeLoopOrBulgeEnd});
		this.minimumFreeEnergy = minimumFreeEnergy;
	}

	private InteriorLoopOrBulgeMinimumRnaStructureElement(final InteriorLoopOrBulgeMinimumRnaStructureElement other)
	{
		super(other);
		minimumFreeEnergy = other.minimumFreeEnergy;
	}

	public Object clone()
	{
		return new InteriorLoopOrBulgeMinimumRnaStructureElement(this);
	}

	public int getMinimumFreeEnergy()
	{
		return minimumFreeEnergy;
	}

	public int getStartPosition()
	{
		return getPositions()[0];
	}

	public int getEndPosition()
	{
		return getPositions()[1];
	}

	public int getThreePrimeLoopOrBulgeEnd()
	{
		return getPositions()[2];
	}

	public int getFivePrimeLoopOrBulgeEnd()
	{
		return getPositions()[3];
	}

	public int getOuterFirstPosition()
	{
		initSortedPositions();
		return sortedPositions[0];
	}

	public int getInnerFirstPosition()
	{
		initSortedPositions();
		return sortedPositions[1];
	}

	public int getInnerLastPosition()
	{
		initSortedPositions();
		return sortedPositions[2];
	}

	public int getOuterLastPosition()
	{
		initSortedPositions();
		return sortedPositions[3];
	}

	/**
	 * Returns true when either unpaired side is empty, meaning its outer and inner positions are
	 * adjacent. For example, positions 10, 30, 11 and 25 sort to 10, 11, 25, 30, and 10+1 == 11,
	 * so this is a bulge. With 10, 30, 13 and 25 both sides are non-empty, giving an interior
	 * loop.
	 */
	public boolean isBulge()
	{
		return getOuterFirstPosition() + 1 == getInnerFirstPosition() || getInnerLastPosition() + 1 == getOuterLastPosition();
	}

	/**
	 * Marks every position from outer+1 to inner on both sides, ignoring collisions. It records a
	 * single residue entry with FAIL mode at the first unpaired nucleotide of the five-prime side,
	 * or of the three-prime side when the five-prime side is empty.
	 */
	public void addReferenceToStructureLists(final RnaStructureElement[] positionElements, final RnaStructureElement[] residueElements, final RnaStructureElement[] loopPositionElements)
	{
		setAtAllPositions(positionElements, getOuterFirstPosition() + 1, getInnerFirstPosition(), CollisionMode.IGNORE);
		setAtAllPositions(positionElements, getInnerLastPosition() + 1, getOuterLastPosition(), CollisionMode.IGNORE);

		if (getOuterFirstPosition() + 1 < getInnerFirstPosition())
			setAtResiduePosition(residueElements, getOuterFirstPosition() + 1, CollisionMode.FAIL);
		else
			setAtResiduePosition(residueElements, getInnerLastPosition() + 1, CollisionMode.FAIL);
	}

	public Region getRegion()
	{
		if (region == null)
		{
			Interval firstInterval;
			// An empty side, as in the bulge example 10 and 11, becomes BetweenInterval(11, 11)
			// rather than a SimpleInterval, so the region still marks where the missing side sits.
			if (getOuterFirstPosition() + 1 == getInnerFirstPosition())
				firstInterval = new BetweenInterval(getOuterFirstPosition() + 1, getInnerFirstPosition());
			else
				firstInterval = new SimpleInterval(getOuterFirstPosition() + 1, getInnerFirstPosition());

			Interval secondInterval;
			if (getInnerLastPosition() + 1 == getOuterLastPosition())
				secondInterval = new BetweenInterval(getInnerLastPosition() + 1, getOuterLastPosition());
			else
				secondInterval = new SimpleInterval(getInnerLastPosition() + 1, getOuterLastPosition());

            region = new Region(Arrays.asList(firstInterval, secondInterval));
		}

		return region;
	}

	public String getDescription()
	{
		return isBulge() ? "Bulge" : "Interior loop";
	}

	public String getEnergyContributionDescription(final Sequence sequence)
	{
		return getDescription() + " at " + getRegion().toUserString() + ": " + RnaStructure.formatEnergy(getEnergyContribution());
	}

	public String getFeatureType()
	{
		if (isBulge())
			return FeatureTypes.BULGE;

		return FeatureTypes.INTERIOR_LOOP;
	}

	private void initSortedPositions()
	{
		if (sortedPositions == null)
		{
			// Sorting a clone leaves the superclass position order, which the start/end getters
			// index into, untouched.
			sortedPositions = (int [ ])getPositions().clone();
			Arrays.sort(sortedPositions);
		}
	}

	public String toString()
	{
		return "Interior loop or bulge[" + super.toString() + ", " + minimumFreeEnergy + "]";
	}

	public Icon getIcon()
	{
		if (isBulge())
			return IconLoader.loadIcon("rna_structures/bulge.png");

		return IconLoader.loadIcon("rna_structures/interiorloops.png");
	}

	public InteriorLoopOrBulgeMinimumRnaStructureElement()
	{
		minimumFreeEnergy = 0;
	}

	public Object writeReplace()
	{
		final InteriorLoopOrBulgeMinimumRnaStructureElementValue value = new InteriorLoopOrBulgeMinimumRnaStructureElementValue();
		super.writeReplace(value);
		return value;
	}

	@Override
	public void restoreState(final Object state)
	{
		super.restoreState((InteriorLoopOrBulgeMinimumRnaStructureElementValue)state);
	}
}
