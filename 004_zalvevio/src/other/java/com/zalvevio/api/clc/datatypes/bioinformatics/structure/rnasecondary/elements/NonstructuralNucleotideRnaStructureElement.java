/*
 * Represents an unpaired nucleotide that belongs to no structure, so its energy contribution is
 * fixed at 0. All other behaviour comes from the unpaired-nucleotide superclass. Cloning and
 * serialization mirror the other element types, and restoreState requires the matching value class
 * through a cast.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.data.bioinformatics.structure.rnasecondary.NonstructuralNucleotideRnaStructureElementValue;

public final class NonstructuralNucleotideRnaStructureElement extends AbstractUnpairedNucleotideRnaStructureElement
{
	private static final long serialVersionUID = -5497368464894370972L;

	public NonstructuralNucleotideRnaStructureElement(final int position)
	{
		// Callers cannot set an energy value; every instance built this way contributes 0.
		super(0, position);
	}

	private NonstructuralNucleotideRnaStructureElement(final NonstructuralNucleotideRnaStructureElement other)
	{
		super(other);
	}

	public Object clone()
	{
		return new NonstructuralNucleotideRnaStructureElement(this);
	}

	public String toString()
	{
		return "Non-structural nucleotide[" + super.toString() + "]";
	}

	public NonstructuralNucleotideRnaStructureElement()
	{

	}

	public Object writeReplace()
	{
		final NonstructuralNucleotideRnaStructureElementValue value = new NonstructuralNucleotideRnaStructureElementValue();
		super.writeReplace(value);
		return value;
	}

	@Override
	public void restoreState(final Object state)
	{
		super.restoreState((NonstructuralNucleotideRnaStructureElementValue)state);
	}
}
