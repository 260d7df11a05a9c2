/*
 * Base for stem-loop elements that can expand their region into one nonstructural element per
 * residue. createUnpairedNucleotideElements walks each interval of getRegion and creates a
 * NonstructuralNucleotideRnaStructureElement for each position from the interval's first minimum
 * up to its last maximum.
 */
package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.UnpairedNucleotideProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

public abstract class AbstractStemLoopRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, UnpairedNucleotideProvider
{
	private static final long serialVersionUID = -4777191749270127037L;

	public AbstractStemLoopRnaStructureElement(int energyContribution, int[] positions)
	{
		this(energyContribution, positions, Double.NaN);
	}
	public AbstractStemLoopRnaStructureElement(int energyContribution, int[] positions, double probability)
	{
		super(energyContribution, positions, probability);
	}
	protected AbstractStemLoopRnaStructureElement(AbstractStemLoopRnaStructureElement element) {
		super(element);
	}

	/**
	 * Redeclared abstract so each concrete subclass must supply its own copy; the protected copy
	 * constructor above copies the positions array through the superclass.
	 */
	@Override
	public abstract Object clone();

	@Override
	public final List<RnaStructureElement> createUnpairedNucleotideElements()
	{
		List<RnaStructureElement> result = new ArrayList<RnaStructureElement>();
		Region region = getRegion();
		for (int intervalIndex = 0; intervalIndex<region.numIntervals(); intervalIndex++)
		{
			Interval interval = region.getIntervalAt(intervalIndex);
			int min = interval.getFirstPos().getMin();
			int max = interval.getLastPos().getMax();
			// The upper bound is exclusive: an interval with min 5 and max 8 yields elements for
			// 5, 6 and 7, and one with min equal to max yields none.
			for (int i = min; i<max; i++)
			{
				result.add(new NonstructuralNucleotideRnaStructureElement(i));
			}
		}
		return result;
	}

	/** for serialization */
	public AbstractStemLoopRnaStructureElement() {}
}
