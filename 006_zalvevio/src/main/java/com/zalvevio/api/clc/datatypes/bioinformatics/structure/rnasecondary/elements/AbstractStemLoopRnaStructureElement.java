package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.UnpairedNucleotideProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import java.util.ArrayList;
import java.util.List;

/**
 * Class of RNA secondary structure elements that corresponds to a loop in the structure,
 *   e.g. a {@link HairpinLoopRnaStructureElement}.
 */
public abstract class AbstractStemLoopRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, UnpairedNucleotideProvider {

	private static final long serialVersionUID = -4777191749270127037L;

	/**
	 * Creates this element with no {@linkplain #getProbability probability}.
	 *
	 * @param energyContribution  the desired {@linkplain #getEnergyContribution energy contribution}.
	 * @param positions  the desired {@linkplain #getPositions positions}.
	 */
	public AbstractStemLoopRnaStructureElement(int energyContribution, int[] positions) {
		this(energyContribution, positions, Double.NaN);
	}

	/**
	 * Creates this element.
	 *
	 * @param energyContribution  the desired {@linkplain #getEnergyContribution energy contribution}.
	 * @param positions  the desired {@linkplain #getPositions positions}.
	 * @param probability  the desired {@linkplain #getProbability probability}
	 *                     (or {@code Double.NaN} for no probability).
	 */
	public AbstractStemLoopRnaStructureElement(int energyContribution, int[] positions, double probability) {
		super(energyContribution, positions, probability);
	}

	/**
	 * Creates a deep copy of the specified element, for subclass {@linkplain #clone cloning}.
	 *
	 * @param original  the element to copy.
	 */
	protected AbstractStemLoopRnaStructureElement(AbstractStemLoopRnaStructureElement original) {
		super(original);
	}

	/**
	 * Instantiates this element for deserialization.
	 */
	public AbstractStemLoopRnaStructureElement() {
	}

	/**
	 * Subclasses are expected to use the copy constructor, which clones positions.
	 */
	abstract public Object clone();

	/**
	 * Creates a {@link NonstructuralNucleotideRnaStructureElement} for each residue
	 *   in the intervals of this element's region.
	 *
	 * @return  the new elements.
	 */
	final public List<RnaStructureElement> createUnpairedNucleotideElements() {
		List<RnaStructureElement> result = new ArrayList<RnaStructureElement>();
		// Each interval's residues are enumerated from the lowest first position up to, but
		// excluding, the highest last position.
		Region interior = getRegion();
		for (int i = 0; i < interior.numIntervals(); i++) {
			Interval interval = interior.getIntervalAt(i);
			int start = interval.getFirstPos().getMin();
			int end = interval.getLastPos().getMax();
			// The end is exclusive, as with the Region(pos, pos + 1) of a single residue: an
			// interval from 5 to 9 yields residues 5, 6, 7 and 8.
			for (int j = start; j < end; j++) {
				result.add(new NonstructuralNucleotideRnaStructureElement(j));
			}
		}

		return result;
	}

}
