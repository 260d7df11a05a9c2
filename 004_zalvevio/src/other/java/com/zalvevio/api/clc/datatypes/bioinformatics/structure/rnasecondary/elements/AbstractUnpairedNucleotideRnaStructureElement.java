/*
 * Base for an element covering a single unpaired residue, stored as a one-entry positions array,
 * with an optional not-pairing probability. Only when that probability is not NaN does
 * addReferenceToStructureLists place the element in the structural and probability arrays, and
 * without it the colocation text is null. Descriptions give the residue's symbol, falling back to
 * the word nucleotide, and its 1-based position.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import javax.swing.Icon;

public abstract class AbstractUnpairedNucleotideRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, Colocatable
{
	private static final long serialVersionUID = -8685326736513102689L;

	public AbstractUnpairedNucleotideRnaStructureElement(int energyContribution, int position)
	{
		this(energyContribution, position, Double.NaN);
	}
	public AbstractUnpairedNucleotideRnaStructureElement(int energyContribution, int position, double probability)
	{
		super(energyContribution, new int[] {position}, probability);
	}
	protected AbstractUnpairedNucleotideRnaStructureElement(AbstractUnpairedNucleotideRnaStructureElement element)
	{
		super(element);
	}

	@Override
	public abstract Object clone();

	@Override
	public final void addReferenceToStructureLists(
			RnaStructureElement[] structuralElements,
			RnaStructureElement[] nonStructuralElements,
			RnaStructureElement[] probabilityElements)
	{
		if (!Double.isNaN(getProbability()))
		{
			// Residue slots sit at odd indices, so position 4 goes to index 9; an existing
			// Colocation there absorbs this element, and anything else is overwritten.
			setAtResiduePosition(structuralElements, getPosition(), CollisionMode.COLOCATE_OR_OVERWRITE);
			// The probability array is indexed by position directly, not by the doubled index.
			probabilityElements[getPosition()] = this;
		}
	}

	@Override
	public final String getDescription()
	{
		return "Unpaired nucleotide";
	}
	@Override
	public final String getEnergyContributionForColocation(Colocation colocation, Sequence sequence)
	{
		if (Double.isNaN(getProbability()))
		{
			return null;
		}
		else
		{
			// A colocation of size 1 gets only the probability line; a larger one also gets the
			// symbol and position prefix.
			if (colocation.getRegion().getSize() == 1)
			{
				return getProbabilityDescription();
			}
			else
			{
				return getDescriptionPrefix(sequence)+", probability of not pairing: "+getFormattedProbability();
			}
		}
	}
	@Override
	public final String getEnergyContributionDescription(Sequence sequence)
	{
		// With a null sequence, position 4 and a probability, this gives "Unpaired nucleotide at
		// 5", a line separator, then the probability line; with NaN it stops after the prefix.
		return getDescriptionPrefix(sequence)+
				(Double.isNaN(getProbability()) ? "" : Platform.getLineSeparator()+getProbabilityDescription());
	}
	private String getDescriptionPrefix(Sequence sequence)
	{
		return "Unpaired "+getSymbolString(sequence, getPosition(), "nucleotide")+" at "+(getPosition()+1);
	}
	private String getProbabilityDescription()
	{
		return "Probability of not pairing: "+getFormattedProbability();
	}

	@Override
	public final Region getRegion()
	{
		// Spans just this residue, e.g. position 4 gives Region(4, 5).
		return new Region(getPosition(), getPosition()+1);
	}
	/**
	 * The position at which this element resides
	 */
	public final int getPosition()
	{
		return getPositions()[0];
	}
	@Override
	public final Icon getIcon()
	{
		return null;
	}

	/** for serialization */
	public AbstractUnpairedNucleotideRnaStructureElement() {}
}
