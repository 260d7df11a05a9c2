package com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.elements;

import com.zalvevio.api.base.persistence.PersistenceExceptionUnchecked;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocatable;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.Colocation;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructure;
import com.zalvevio.api.clc.datatypes.bioinformatics.structure.rnasecondary.RnaStructureElement;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.structure.rnasecondary.AbstractRnaStructureElementValue;

public abstract class AbstractRnaStructureElement implements RnaStructureElement, Replaceable
{
	private static final long serialVersionUID = -6068685189927999475L;

	private int energyContribution;
	private int[] positions;
	private double probability;

	public AbstractRnaStructureElement(int energyContribution, int[] positions)
	{
		// NaN marks "no probability known". The unpaired-nucleotide subclass tests it with
		// Double.isNaN to decide whether to register itself at all.
		this(energyContribution, positions, Double.NaN);
	}
	public AbstractRnaStructureElement(int energyContribution, int[] positions, double probability)
	{
		this.energyContribution = energyContribution;
		// The positions array is stored as given. Only the copy constructor clones it.
		this.positions = positions;
		this.probability = probability;
	}
	protected AbstractRnaStructureElement(AbstractRnaStructureElement element)
	{
		this.energyContribution = element.energyContribution;
		// Clones positions so the copy and the original never share an array.
		this.positions = element.positions.clone();
		this.probability = element.probability;
	}

	@Override
	public final int getEnergyContribution()
	{
		return energyContribution;
	}

	/**
	 * Returns the stored array itself, so callers must not modify it.
	 */
	protected final int[] getPositions()
	{
		return positions;
	}

	@Override
	public final double getProbability()
	{
		return probability;
	}
	/**
	 * The probability value as a string
	 */
	protected final String getFormattedProbability()
	{
		return RnaStructure.formatProbability(probability);
	}

	/**
	 * Get a description of the symbol at the given position, e.g. an 'a'.
	 *
	 * @param sequence the sequence for which to get the nucleotide. This may be null, in which case <code>defaultValue</code> is returned
	 * @param position the position at which to get the symbol
	 * @param defaultValue the value to return if <code>sequence</code> is null, or reading the symbol fails
	 * @return a description of the symbol at <code>position</code>
	 */
	protected final String getSymbolString(Sequence sequence, int position, String defaultValue)
	{
		if (sequence == null)
		{
			return defaultValue;
		}
		try
		{
			// Only PersistenceExceptionUnchecked is mapped to defaultValue; any other exception
			// propagates.
			return String.valueOf(sequence.getAlphabet().getSymbol(sequence.getSymbolIndexAt(position)).getCharName());
		}
		catch (PersistenceExceptionUnchecked e)
		{
			return defaultValue;
		}
	}
	/**
	 * Get a description of the pair of symbols at the given positions, e.g. 'a-t'.
	 *
	 * @param sequence the sequence for which to get the symbols. This may be null, in which case <code>defaultValue</code> is returned
	 * @param position the position at which to get the symbol
	 * @param other another position
	 * @param defaultValue the value to return if <code>sequence</code> is null, or reading the symbols fails
	 * @return a description of the symbols at <code>position</code> and <code>other</code>
	 */
	protected final String getSymbolPairString(Sequence sequence, int position, int other, String defaultValue)
	{
		if (sequence == null)
		{
			return defaultValue;
		}
		try
		{
			// If reading either symbol fails, the whole pair falls back to defaultValue, never
			// half a pair.
			return String.valueOf(sequence.getAlphabet().getSymbol(sequence.getSymbolIndexAt(position)).getCharName()) + "-" + sequence.getAlphabet().getSymbol(sequence.getSymbolIndexAt(other)).getCharName();
		}
		catch (PersistenceExceptionUnchecked e)
		{
			return defaultValue;
		}
	}

	public final void setProbability(double probability)
	{
		this.probability = probability;
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append(energyContribution);
		buffer.append(", [");
		for (int i = 0; i<positions.length; i++)
		{
			if (i>0)
			{
				buffer.append(", ");
			}
			buffer.append(positions[i]);
		}
		buffer.append("], ");
		buffer.append(probability);
		return buffer.toString();
	}
	@Override
	public String getFeatureType()
	{
		return null;
	}

	/**
	 * The array index at which the element at <code>residuePosition</code> is stored
	 */
	static final int getIndexFromResiduePosition(int residuePosition)
	{
		//Residue positions occur at odd position in array
		return (residuePosition*2)+1;
	}
	/**
	 * The array index at which the element at <code>position</code> is stored
	 */
	static final int getIndexFromPosition(int position)
	{
		//All positions occur at even index in array
		return position*2;
	}
	/** Colocate the given element with the colocation already at the given position */
	static final void colocate(RnaStructureElement[] elements, int residuePosition, Colocatable colocatable)
	{
		// Residue position 3 maps to index 7. The entry there must already be a Colocation:
		// anything else fails the cast, and null fails on the call.
		Colocation colocation = (Colocation)elements[AbstractRnaStructureElement.getIndexFromResiduePosition(residuePosition)];
		colocation.addColocatedElement(colocatable);
	}
	
	/** Supported forms of assignment to the structure arrays */
	static final class CollisionMode
	{
		/** Set the element. If there's already an element there, fail */
		static final CollisionMode FAIL = new CollisionMode();
		/** Set the element. If there's already an element there, and the element is a Colocation with which this one can be colocated, do so. Otherwise fail */
		static final CollisionMode COLOCATE_OR_FAIL = new CollisionMode();
		/** Set the element. If there's already an element there and it is a Colocation, colocate this one with it (failing if this one is not Colocatable). Otherwise overwrite */
		static final CollisionMode COLOCATE_OR_OVERWRITE = new CollisionMode();
		/** Set the element. If there's already an element there, ignore */
		static final CollisionMode IGNORE = new CollisionMode();
		/** Set the element. Overwrite any previous elements */
		static final CollisionMode OVERWRITE = new CollisionMode();

		/**
		 * The five constants are the only instances, so modes are compared with ==.
		 */
		private CollisionMode() {}
	}
	/**
	 * Set this element at the index given by <code>residuePosition</code>
	 */
	final void setAtResiduePosition(RnaStructureElement[] elements, int residuePosition, CollisionMode mode)
	{
		setAtIndex(elements, getIndexFromResiduePosition(residuePosition), mode);
	}
	/**
	 * Set this element at the index given by <code>position</code>
	 */
	final void setAtPosition(RnaStructureElement[] elements, int position, CollisionMode mode)
	{
		setAtIndex(elements, getIndexFromPosition(position), mode);
	}
	/**
	 * Set this element at all indices from position <code>min</code> to position <code>max</code>
	 */
	final void setAtAllPositions(RnaStructureElement[] elements, int min, int max, CollisionMode mode)
	{
		// Covers positions and the residues between them, inclusive. For example, min 2 and max 4
		// give indices 4 to 8: positions 2, 3 and 4 and residues 2 and 3.
		for (int index = getIndexFromPosition(min); index<=getIndexFromPosition(max); index++)
		{
			setAtIndex(elements, index, mode);
		}
	}
	/**
	 * Class-specific form of assignment to the structure arrays.
	 * In the non-colocating modes, a Colocation takes the place of a colocatable Colocation and holds it.
	 */
	final void setAtIndex(RnaStructureElement[] elements, int index, CollisionMode mode)
	{
		RnaStructureElement current = elements[index];
		// This element is placed directly when the slot is empty, in OVERWRITE mode, or in
		// COLOCATE_OR_OVERWRITE when the occupant is not a Colocation.
		if (current == null || mode == CollisionMode.OVERWRITE
				|| (mode == CollisionMode.COLOCATE_OR_OVERWRITE && !(current instanceof Colocation)))
		{
			elements[index] = this;
		}
		else if (mode == CollisionMode.COLOCATE_OR_FAIL || mode == CollisionMode.COLOCATE_OR_OVERWRITE)
		{
			// In COLOCATE_OR_OVERWRITE the occupant is a Colocation here. In COLOCATE_OR_FAIL it
			// may not be, and then this throws.
			if ((current instanceof Colocation) && (this instanceof Colocatable))
			{
				((Colocation)current).addColocatedElement((Colocatable)this);
			}
			else
			{
				throw new IllegalStateException("Cannot colocate "+this+" at index "+index+"; it contains an element which is not a Colocation: "+current);
			}
		}
		else if ((current instanceof Colocation) && (current instanceof Colocatable) && (this instanceof Colocation))
		{
			elements[index] = this;
			((Colocation)this).addColocatedElement((Colocatable)current);
		}
		else if (mode == CollisionMode.FAIL)
		{
			throw new IllegalStateException("Cannot add "+this+" at index "+index+"; it already contains element "+current);
		}
	}

	/** for serialization */
	public AbstractRnaStructureElement() {}
	protected void writeReplace(AbstractRnaStructureElementValue value) {
		value.energyContribution = energyContribution;
		// The value shares this element's positions array rather than a copy.
		value.positions = positions;
		value.probability = probability;
	}
	protected void restoreState(AbstractRnaStructureElementValue value) {
		this.energyContribution = value.energyContribution;
		this.positions = value.positions;
		this.probability = value.probability;
	}
}
