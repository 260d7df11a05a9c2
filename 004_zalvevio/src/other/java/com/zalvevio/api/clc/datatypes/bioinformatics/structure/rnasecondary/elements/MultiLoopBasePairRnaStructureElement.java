/*
 * Models the base pair that opens a helix inside a multi loop, stored as two positions whose order
 * may be either way round. Min and max give the first and last paired residue, and the region and
 * placement use those values. The element is Colocatable, so it can share a residue slot with
 * another element. It has its own energy text for that shared case.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.SimpleInterval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.MultiLoopBasePairRnaStructureElementValue;

import java.util.Arrays;

import javax.swing.Icon;

public final class MultiLoopBasePairRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, Colocatable
{
	private static final long serialVersionUID = 4964374409534174047L;

	/**
	 * Cached region, built on the first getRegion call; it is transient, so it is rebuilt after
	 * deserialization.
	 */
	private transient Region region;

	public MultiLoopBasePairRnaStructureElement(final int energyContribution, final int startPosition, final int endPosition)
	{
		super(energyContribution, new int[]{startPosition, endPosition});
	}

	private MultiLoopBasePairRnaStructureElement(final MultiLoopBasePairRnaStructureElement other)
	{
		super(other);
	}

	public Object clone()
	{
		return new MultiLoopBasePairRnaStructureElement(this);
	}

	public int getStartPosition()
	{
		return getPositions()[0];
	}

	public int getEndPosition()
	{
		return getPositions()[1];
	}

	/**
	 * Order-independent: with start 40 and end 12, this returns 12 and getLastPosition returns 40.
	 */
	public int getFirstPosition()
	{
		return Math.min(getPositions()[0], getPositions()[1]);
	}

	public int getLastPosition()
	{
		return Math.max(getPositions()[0], getPositions()[1]);
	}

	/**
	 * Only one slot is written, at the first paired residue in positionElements, using
	 * COLOCATE_OR_FAIL so it can coexist with another colocatable element there. residueElements
	 * and loopPositionElements are not touched.
	 */
	public void addReferenceToStructureLists(final RnaStructureElement[] positionElements, final RnaStructureElement[] residueElements, final RnaStructureElement[] loopPositionElements)
	{
		setAtResiduePosition(positionElements, getFirstPosition(), CollisionMode.COLOCATE_OR_FAIL);
	}

	public Region getRegion()
	{
		if (region == null)
		{
			// Each paired residue gets a one-wide SimpleInterval. For first 12 and last 40, the
			// intervals are (12, 13) and (40, 41).
			final SimpleInterval firstInterval = new SimpleInterval(getFirstPosition(), getFirstPosition() + 1);
			final SimpleInterval secondInterval = new SimpleInterval(getLastPosition(), getLastPosition() + 1);
            region = new Region(Arrays.<Interval>asList(firstInterval, secondInterval));
        }

		return region;
	}

	public String getDescription()
	{
		return "Helix opened in multi loop";
	}

	public String getEnergyContributionDescription(final Sequence sequence)
	{
		// Positions are shown plus one, so the pair 12 and 40 prints as "(13, 41)".
		return "Helix opened in multi loop at (" + (getFirstPosition() + 1) + ", " + (getLastPosition() + 1) + "): " + RnaStructure.formatEnergy(getEnergyContribution());
	}

	/**
	 * Neither colotype nor sequence affects the text; it is the same for every colocation.
	 */
	public String getEnergyContributionForColocation(final Colocation colotype, final Sequence sequence)
	{
		return "Helix opened in multi loop: " + RnaStructure.formatEnergy(getEnergyContribution());
	}

	public String toString()
	{
		return "Multi-loop opening helix base pair[" + super.toString() + "]";
	}

	public Icon getIcon()
	{
		return IconLoader.loadIcon("rna_structures/multiloop_basepair.png");
	}

	public MultiLoopBasePairRnaStructureElement()
	{

	}

	public Object writeReplace()
	{
		final MultiLoopBasePairRnaStructureElementValue value = new MultiLoopBasePairRnaStructureElementValue();
		super.writeReplace(value);
		return value;
	}

	@Override
	public void restoreState(final Object state)
	{
		super.restoreState((MultiLoopBasePairRnaStructureElementValue)state);
	}
}
