/*
 * Records a multi-loop minimum-energy entry: a start/end pair held in the superclass, plus three
 * multiloop split points and a minimum free energy in transient final fields. The element exposes
 * only these values, its icon and toString. Region, structure-list placement and both description
 * methods throw UnsupportedOperationException, so callers must not treat it as a placeable or
 * describable structure element. Serialization goes through a dedicated value object.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.icon.IconLoader;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.MultiLoopMinimumRnaStructureElementValue;

import javax.swing.Icon;

public final class MultiLoopMinimumRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement
{
	private static final long serialVersionUID = 2585103275298394341L;

	/**
	 * All four extra fields are final and transient; the no-argument constructor sets each to 0,
	 * and the copy constructor copies all four.
	 */
	private final transient int midMultiloopPoint;

	private final transient int startMultiloopPoint;

	private final transient int endMultiloopPoint;

	private final transient int minimumFreeEnergy;

	public MultiLoopMinimumRnaStructureElement(final int energyContribution, final int startPosition, final int endPosition, final int startMultiloopPoint, final int midMultiloopPoint, final int endMultiloopPoint, final int minimumFreeEnergy)
	{
		super(energyContribution, new int[]{startPosition, endPosition});
		this.endMultiloopPoint = endMultiloopPoint;
		this.midMultiloopPoint = midMultiloopPoint;
		this.minimumFreeEnergy = minimumFreeEnergy;
		this.startMultiloopPoint = startMultiloopPoint;
	}

	private MultiLoopMinimumRnaStructureElement(final MultiLoopMinimumRnaStructureElement other)
	{
		super(other);
		endMultiloopPoint = other.endMultiloopPoint;
		midMultiloopPoint = other.midMultiloopPoint;
		minimumFreeEnergy = other.minimumFreeEnergy;
		startMultiloopPoint = other.startMultiloopPoint;
	}

	public Object clone()
	{
		return new MultiLoopMinimumRnaStructureElement(this);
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
	 * Always throws, so the element has no region on the sequence.
	 */
	public Region getRegion()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Always throws, so the element must never be passed to the code that fills the position and
	 * residue lists.
	 */
	public void addReferenceToStructureLists(final RnaStructureElement[] positionElements, final RnaStructureElement[] residueElements, final RnaStructureElement[] loopPositionElements)
	{
		throw new UnsupportedOperationException();
	}

	public String getDescription()
	{
		throw new UnsupportedOperationException();
	}

	public String getEnergyContributionDescription(final Sequence sequence)
	{
		throw new UnsupportedOperationException();
	}

	public String toString()
	{
		return "Multi loop[" + super.toString() + ", " + startMultiloopPoint + ", " + midMultiloopPoint + ", " + endMultiloopPoint + ", " + minimumFreeEnergy + "]";
	}

	public final int getEndMultiloopPoint()
	{
		return endMultiloopPoint;
	}

	public final int getMidMultiloopPoint()
	{
		return midMultiloopPoint;
	}

	public final int getMinimumFreeEnergy()
	{
		return minimumFreeEnergy;
	}

	public final int getStartMultiloopPoint()
	{
		return startMultiloopPoint;
	}

	public Icon getIcon()
	{
		return IconLoader.loadIcon("rna_structures/multiloop_opened.png");
	}

	public MultiLoopMinimumRnaStructureElement()
	{
		endMultiloopPoint = 0;
		midMultiloopPoint = 0;
		minimumFreeEnergy = 0;
		startMultiloopPoint = 0;
	}

	public Object writeReplace()
	{
		// The superclass fills the value object, which decides what is kept; the four transient
		// fields here are not assigned by this method.
		final MultiLoopMinimumRnaStructureElementValue value = new MultiLoopMinimumRnaStructureElementValue();
		super.writeReplace(value);
		return value;
	}

	@Override
	public void restoreState(final Object state)
	{
		// The cast requires a MultiLoopMinimumRnaStructureElementValue; any other state type
		// throws ClassCastException.
		super.restoreState((MultiLoopMinimumRnaStructureElementValue)state);
	}
}
