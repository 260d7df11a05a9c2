package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.AtomicRnaStructureElement;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;

import javax.swing.Icon;

/**
 * An RNA secondary structure element that represents an unpaired nucleotide.
 *
 * @see RnaStructure
 */
public abstract class AbstractUnpairedNucleotideRnaStructureElement extends AbstractRnaStructureElement implements AtomicRnaStructureElement, Colocatable {

	private static final long serialVersionUID = -8685326736513102689L;

	/**
	 * Creates this element with no {@linkplain #getProbability probability}.
	 *
	 * @param energyContribution  the desired {@linkplain #getEnergyContribution energy contribution}.
	 * @param position  the desired {@linkplain #getPosition position}.
	 */
	public AbstractUnpairedNucleotideRnaStructureElement(int energyContribution, int position) {
		this(energyContribution, position, Double.NaN);
	}

	/**
	 * Creates this element.
	 *
	 * @param energyContribution  the desired {@linkplain #getEnergyContribution energy contribution}.
	 * @param position  the desired {@linkplain #getPosition position}.
	 * @param probability  the desired {@linkplain #getProbability probability}
	 *                     (or {@code Double.NaN} for no probability).
	 */
	public AbstractUnpairedNucleotideRnaStructureElement(int energyContribution, int position, double probability) {
		// The positions array always has exactly one entry, read by getPosition.
		super(energyContribution, new int[] { position }, probability);
	}

	/**
	 * Creates a deep copy of the specified element, for subclass {@linkplain #clone cloning}.
	 */
	protected AbstractUnpairedNucleotideRnaStructureElement(AbstractUnpairedNucleotideRnaStructureElement original) {
		super(original);
	}

	/**
	 * Instantiates this element for deserialization.
	 */
	public AbstractUnpairedNucleotideRnaStructureElement() {
	}

	abstract public Object clone();

	public final void addReferenceToStructureLists(RnaStructureElement structures[], RnaStructureElement structuresUnique[], RnaStructureElement probabilityProviders[]) {
		// Without a probability the element is left out of both arrays.
		if (!Double.isNaN(getProbability())) {
			// Unpaired nucleotides are only added to the ::probabilityProviders array if there is a probability.
			setAtResiduePosition(structures, getPosition(), CollisionMode.COLOCATE_OR_OVERWRITE);
			// probabilityProviders is indexed by plain residue position, not by the interleaved
			// storage index.
			probabilityProviders[getPosition()] = this;
		}
	}

	public final String getDescription() {
		return "Unpaired nucleotide";
	}

	public final String getEnergyContributionForColocation(Colocation element, Sequence sequence) {
		String probabilityDescription;
		// Null tells the caller that this element contributes no text to the colocation.
		if (Double.isNaN(getProbability())) {
			probabilityDescription = null;
		} else if (element.getRegion().getSize() == 1) {
			// A one-residue colocation already names the residue, so only the probability line is
			// given.
			probabilityDescription = getProbabilityDescription();
		} else {
			probabilityDescription = getDescriptionPrefix(sequence) + ", probability of not pairing: " + getFormattedProbability();
		}
		return probabilityDescription;
	}

	public final String getEnergyContributionDescription(Sequence sequence) {
		return getDescriptionPrefix(sequence) + (Double.isNaN(getProbability()) ? "" : (Platform.getLineSeparator() + getProbabilityDescription()));
	}

	private String getDescriptionPrefix(Sequence sequence) {
		// Positions are stored zero-based and shown one-based: position 0 reads "at 1".
		return "Unpaired " + getSymbolString(sequence, getPosition(), "nucleotide") + " at " + (getPosition() + 1);
	}

	private String getProbabilityDescription() {
		return "Probability of not pairing: " + getFormattedProbability();
	}

	public final Region getRegion() {
		// A one-residue region, end exclusive: position 4 gives 4 to 5.
		return new Region(getPosition(), getPosition() + 1);
	}

	public final int getPosition() {
		return getPositions()[0];
	}

	/**
	 * {@inheritDoc}
	 * @return {@code null} by design.
	 */
	public final Icon getIcon() {
		return null;
	}

}
