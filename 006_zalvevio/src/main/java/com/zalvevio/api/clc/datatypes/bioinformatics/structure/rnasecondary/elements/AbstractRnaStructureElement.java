package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.AbstractRnaStructureElementValue;

/**
 * An RNA secondary structure element, i.e. element of an <i>RNA secondary structure</i>.
 *
 * <p>There are different kinds of RNA secondary structure elements:</p>
 * <ul>
 *  <li> A {@link HairpinLoopRnaStructureElement hairpin loop} </li>
 *  <li> An {@link InteriorLoopRnaStructureElement interior loop} or a
 *       {@link BulgeRnaStructureElement bulged nucleotide} </li>
 *  <li> An {@link MultibranchLoopRnaStructureElement multibranch loop} </li>
 *  <li> A {@link BasePairRnaStructureElement base pair} or an
 *       {@link UnpairedNucleotideRnaStructureElement unpaired nucleotide}</li>
 *  <li> A {@link DangleRnaStructureElement dangle} </li>
 * </ul>
 *
 * @see RnaStructure
 * @see Colocatable
 * @see Colocation
 */
public abstract class AbstractRnaStructureElement implements RnaStructureElement, Replaceable {

	private static final long serialVersionUID = -6068685189927999475L;

	/**
	 * Unit and scale are not fixed here; toString prints the raw integer.
	 */
	private int energyContribution;
	/**
	 * Layout depends on the subclass; unpaired nucleotides hold one entry, the residue position.
	 */
	private int[] positions;
	/**
	 * Double.NaN means no probability; the unpaired-nucleotide subclasses test for it with
	 * Double.isNaN.
	 */
	private double probability;

	/**
	 * Creates this element with no {@linkplain #getProbability probability}.
	 *
	 * @param energyContribution  the desired {@linkplain #getEnergyContribution energy contribution}.
	 * @param positions  the desired {@linkplain #getPositions positions}.
	 */
	public AbstractRnaStructureElement(int energyContribution, int[] positions) {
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
	public AbstractRnaStructureElement(int energyContribution, int[] positions, double probability) {
		this.energyContribution = energyContribution;
		// Kept by reference; only the copy constructor clones the array.
		this.positions = positions;
		this.probability = probability;
	}

	/**
	 * Creates a deep copy of the specified element, for subclass {@linkplain #clone cloning}.
	 */
	protected AbstractRnaStructureElement(AbstractRnaStructureElement original) {
		this.energyContribution = original.energyContribution;
		// Cloned so copies never share a positions array with the original.
		this.positions = original.positions.clone();
		this.probability = original.probability;
	}

	/**
	 * Instantiates this element for deserialization.
	 */
	public AbstractRnaStructureElement() {
	}

	public final int getEnergyContribution() {
		return energyContribution;
	}

	/**
	 * Gets the positions that this element applies to. Their meaning depends on the subclass.
	 *
	 * @note The return value is not copied, so do not modify it.
	 */
	protected final int[] getPositions() {
		return positions;
	}

	public final double getProbability() {
		return probability;
	}

	/**
	 * Gets a formatted version of this element's {@linkplain #getProbability probability}.
	 *
	 * @see RnaStructure#formatProbability
	 */
	protected final String getFormattedProbability() {
		return RnaStructure.formatProbability(probability);
	}

	/**
	 * Gets the nucleotide symbol at the specified position of the specified {@link Sequence} instance.
	 *
	 * @param sequence  the {@link Sequence} instance to return the symbol for.
	 * @param position  the position of the symbol to return.
	 * @param fallBack  the string to return if the symbol cannot be determined.
	 *
	 * @return  the nucleotide symbol at the specified position, or {@code fallBack}
	 *          if {@code sequence} is null or the symbol cannot be read.
	 */
	protected final String getSymbolString(Sequence sequence, int position, String fallBack) {
		if (sequence == null) {
			return fallBack;
		}

		try {
			// Only PersistenceExceptionUnchecked is turned into the fallback; other exceptions
			// propagate.
			return String.valueOf(sequence.getAlphabet().getSymbol(sequence.getSymbolIndexAt(position)).getCharName());
		} catch (PersistenceExceptionUnchecked e) {
			return fallBack;
		}
	}

	/**
	 * Same as {@link #getSymbolString}, but returns a hyphen-separated String of a pair of symbols.
	 *
	 * @param firstPosition  the first position.
	 * @param lastPosition  the second position.
	 *
	 * @return  the nucleotide symbols at the specified positions, or {@code fallBack}
	 *          if {@code sequence} is null or the symbols cannot be read.
	 */
	protected final String getSymbolPairString(Sequence sequence, int firstPosition, int lastPosition, String fallBack) {
		if (sequence == null) {
			return fallBack;
		}

		try {
			// Both symbols are read in one try, so a failure on either position returns the
			// fallback for the whole pair.
			return String.valueOf(sequence.getAlphabet().getSymbol(sequence.getSymbolIndexAt(firstPosition)).getCharName()) + "-"
				+ String.valueOf(sequence.getAlphabet().getSymbol(sequence.getSymbolIndexAt(lastPosition)).getCharName());
		} catch (PersistenceExceptionUnchecked e) {
			return fallBack;
		}
	}

	public final void setProbability(double probability) {
		this.probability = probability;
	}

	/**
	 * Returns the energy contribution, positions and probability of this element. Useful for debugging.
	 *
	 * @return  the digits for this element.
	 */
	public String toString() {
		// For example, an energy of -30 with positions 4 and 17 and no probability prints "-30,
		// [4, 17], NaN".
		StringBuffer sb = new StringBuffer();
		sb.append(energyContribution);
		sb.append(", [");
		for (int i = 0; i < positions.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(positions[i]);
		}
		sb.append("], ");
		sb.append(probability);
		return sb.toString();
	}

	public String getFeatureType() {
		return null;
	}

	/**
	 * Utility method: the element storage interleaves positions (even indexes) and residues (odd indexes),
	 *   so returns the odd index of residue {@code residuePosition}.
	 */
	static final int getIndexFromResiduePosition(int residuePosition) {
		// Residue 3 maps to slot 7, between position slots 6 and 8.
		return residuePosition * 2 + 1;
	}

	/** Utility method: Returns the even index of {@code position} in the element storage. */
	static final int getIndexFromPosition(int position) {
		// Position 3 maps to slot 6; the storage array needs at least twice the position count
		// plus one entries.
		return position * 2;
	}

	/**
	 * Extends a colocation on an existing element.
	 *
	 * <p>The element at {@code structures[getIndexFromResiduePosition(residuePos)]} must be
	 *   a non-null {@link Colocation} instance.</p>
	 *
	 * @param element  the element to colocate.
	 * @param structures  the storage of individual elements for the {@link RnaStructure} to edit.
	 * @param residuePos  the residue position for the underlying Colocation.
	 *
	 * @see #setAtResiduePosition
	 */
	static final void colocate(RnaStructureElement structures[], int residuePos, Colocatable element) {
		// Throws ClassCastException if the slot holds a non-Colocation, or NullPointerException if
		// it is empty.
		Colocation existingElement = (Colocation) structures[getIndexFromResiduePosition(residuePos)];
		existingElement.addColocatedElement(element);
	}

	/**
	 * Specifies how to resolve a collision (i.e. non-null value) when adding an element to an element storage.
	 */
	static final class CollisionMode {
		/**
		 * A private constructor keeps the set of modes closed to the five constants below, which
		 * setAtIndex compares by identity.
		 */
		private CollisionMode() {}
		/** Fails the method call if there is a collision, unless the existing element can be colocated into this one. */
		static final CollisionMode FAIL = new CollisionMode();
		/** Either (1) creates a colocation, or (2) if that is not possible fails the method call. */
		static final CollisionMode COLOCATE_OR_FAIL = new CollisionMode();
		/** Creates a colocation if the existing element is a {@link Colocation} instance (failing if this element is not {@link Colocatable}), otherwise overwrites the entry. */
		static final CollisionMode COLOCATE_OR_OVERWRITE = new CollisionMode();
		/** Ignores any collision, unless the existing element can be colocated into this one. */
		static final CollisionMode IGNORE = new CollisionMode();
		/** Simply overwrites any collision. */
		static final CollisionMode OVERWRITE = new CollisionMode();
	}

	/** Utility method: Adds this element at residue position {@code residuePos}. Also see {@link #setAtIndex}. */
	final void setAtResiduePosition(RnaStructureElement structures[], int residuePos, CollisionMode collisionMode) {
		setAtIndex(structures, getIndexFromResiduePosition(residuePos), collisionMode);
	}

	/** Utility method: Adds this element at position {@code pos}. Also see {@link #setAtIndex}. */
	final void setAtPosition(RnaStructureElement structures[], int pos, CollisionMode collisionMode) {
		setAtIndex(structures, getIndexFromPosition(pos), collisionMode);
	}

	/** Utility method: Adds this element at positions {@code firstPos} to {@code lastPos}; see {@link #setAtIndex} for details. */
	final void setAtAllPositions(RnaStructureElement structures[], int firstPos, int lastPos, CollisionMode collisionMode) {
		// Covers both position slots and the residue slots between them; firstPos 2 and lastPos 4
		// give slots 4 through 8.
		for (int i = getIndexFromPosition(firstPos); i <= getIndexFromPosition(lastPos); i++) {
			setAtIndex(structures, i, collisionMode);
		}
	}

	/** Utility method: Adds this element at the specified index of {@code structures}, according to {@code collisionMode} if there is a collision. */
	final void setAtIndex(RnaStructureElement structures[], int index, CollisionMode collisionMode) {
		// An empty slot, OVERWRITE, or COLOCATE_OR_OVERWRITE over a non-Colocation skips the
		// collision handling and simply writes this element.
		RnaStructureElement prevElement = structures[index];
		if (prevElement != null
			&& collisionMode != CollisionMode.OVERWRITE
			&& (collisionMode != CollisionMode.COLOCATE_OR_OVERWRITE || prevElement instanceof Colocation)) {
			// Here, COLOCATE_OR_OVERWRITE only reaches the check with a Colocation in the slot, so
			// it fails only if this element is not Colocatable.
			if (collisionMode == CollisionMode.COLOCATE_OR_FAIL || collisionMode == CollisionMode.COLOCATE_OR_OVERWRITE) {
				if (prevElement instanceof Colocation && this instanceof Colocatable) {
					((Colocation) prevElement).addColocatedElement((Colocatable) this);
				} else {
					throw new IllegalStateException("Cannot colocate " + this + " at index " + index
						+ "; it contains an element which is not a Colocation: " + prevElement);
				}
			} else if (prevElement instanceof Colocation && prevElement instanceof Colocatable && this instanceof Colocation) {
				// For FAIL and IGNORE, a colocatable Colocation already in the slot is wrapped by
				// this Colocation instead of causing a collision.
				structures[index] = this;
				((Colocation) this).addColocatedElement((Colocatable) prevElement);
			} else if (collisionMode == CollisionMode.FAIL) {
				// Otherwise IGNORE keeps the existing element and this element is not stored.
				throw new IllegalStateException(
					"Cannot add " + this + " at index " + index + "; it already contains element " + prevElement);
			}
		} else {
			structures[index] = this;
		}
	}

	protected void writeReplace(AbstractRnaStructureElementValue value) {
		value.energyContribution = this.energyContribution;
		// The array is shared with the value object, not copied.
		value.positions = this.positions;
		value.probability = this.probability;
	}

	protected void restoreState(AbstractRnaStructureElementValue value) {
		this.energyContribution = value.energyContribution;
		this.positions = value.positions;
		this.probability = value.probability;
	}
}
