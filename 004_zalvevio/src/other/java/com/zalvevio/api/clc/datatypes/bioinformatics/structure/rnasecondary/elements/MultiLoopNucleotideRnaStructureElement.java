/*
 * Represents one unpaired nucleotide lying inside a multi loop, carrying its own energy
 * contribution. The position, placement and region behaviour all come from the unpaired-nucleotide
 * superclass. This class adds only its label, cloning and a matching serialization value type,
 * which restoreState expects through a cast.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.data.bioinformatics.structure.rnasecondary.MultiLoopNucleotideRnaStructureElementValue;

public final class MultiLoopNucleotideRnaStructureElement extends AbstractUnpairedNucleotideRnaStructureElement
{
	private static final long serialVersionUID = -3422600237067161225L;

	public MultiLoopNucleotideRnaStructureElement(final int energyContribution, final int position)
	{
		super(energyContribution, position);
	}

	private MultiLoopNucleotideRnaStructureElement(final MultiLoopNucleotideRnaStructureElement other)
	{
		super(other);
	}

	public Object clone()
	{
		return new MultiLoopNucleotideRnaStructureElement(this);
	}

	public String toString()
	{
		return "Multiloop nucleotide[" + super.toString() + "]";
	}

	public MultiLoopNucleotideRnaStructureElement()
	{

	}

	public Object writeReplace()
	{
		final MultiLoopNucleotideRnaStructureElementValue value = new MultiLoopNucleotideRnaStructureElementValue();
		super.writeReplace(value);
		return value;
	}

	@Override
	public void restoreState(final Object state)
	{
		super.restoreState((MultiLoopNucleotideRnaStructureElementValue)state);
	}
}
