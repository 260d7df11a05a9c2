package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.aminoacid.AminoAcidUnknownValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of an 'unknown' amino acid sequence alteration. This means that some kind of change
 * is expected to occur in the amino acid sequence but this change is unable to be further described.
 */
public class AminoAcidUnknown extends AminoAcidSequenceAlteration implements Replaceable {

	public static final Resolvable resolvable = new Resolvable() {
		public Class<?> getValueObjectClass() {
			return AminoAcidUnknownValue.class;
		}
		public Replaceable getReplaceable() {
			return new AminoAcidUnknown();
		}
	};
	
	private byte[] alternativeSymbols;
	private byte[] referenceSymbols;
	
	/**
	 * Constructor
	 * @param start The start position where the variant is located
	 * @param referenceSymbols The original amino acid symbols in the reference sequence at the variation location
	 * @param alternativeSymbols The alternative amino acid symbols
	 */
	public AminoAcidUnknown(int start, byte[] referenceSymbols, byte[] alternativeSymbols) {
		// The end is exclusive: start plus the number of reference residues. For example, start 3
		// with 1 reference symbol gives end 4. A null reference makes start equal end.
		super(start, start + (referenceSymbols!=null?referenceSymbols.length:0));
		this.alternativeSymbols = alternativeSymbols;
		this.referenceSymbols = referenceSymbols;
	}
	
	/**
	 * Leaves both symbol arrays null until restoreState fills them. The resolvable uses this
	 * constructor.
	 */
	public AminoAcidUnknown() {}

	/**
	 * Get the reference symbols. Empty array for return value indicates an insertion.
	 * In case of a multiple nucleotide replacement, the length of the array 
	 * indicates the number of nucleotides/amino acids replaced. 
	 * A multiple nucleotide replacement is a replacement where the original sequence
	 * is not a single amino acid but a multiple of amino acids as in multiple nucleotide polymorphism.
	 * @return The byte array containing the amino acid symbols of the original sequence at
	 * the position represented by the amino acid sequence alteration.
	 */
	public byte[] getReferenceSymbols() {
		return referenceSymbols;
	}

	/**
	 * Get the unknown amino acid symbol 
	 * @return The byte array containing the unknown amino acid symbol
	 */
	public byte[] getAlternativeSymbols() {
		return alternativeSymbols;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		AminoAcidUnknownValue value = new AminoAcidUnknownValue();
		super.writeReplaceInner(value);
		// Both arrays go into the value object by reference, as held.
		value.alternativeSymbols = this.alternativeSymbols;
		value.referenceSymbols = this.referenceSymbols;
		return value;
	}

	public void restoreState(Object value) throws ObjectStreamException {
		AminoAcidUnknownValue rValue = (AminoAcidUnknownValue) value;
		super.restoreStateInner(rValue);
		this.alternativeSymbols = rValue.alternativeSymbols;
		this.referenceSymbols = rValue.referenceSymbols;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "AminoAcidUnknown [alternativeSymbols="
				+ Arrays.toString(alternativeSymbols) + ", referenceSymbols="
				+ Arrays.toString(referenceSymbols) + "]";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlteration#accept(com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlterationVisitor)
	 */
	@Override
	public <R> R accept(AminoAcidSequenceAlterationVisitor<R> visitor) {
		return visitor.visit(this);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The symbol arrays are left out of both hashCode and equals. Two instances with equal
		// superclass state compare equal even when their symbols differ. Keep both methods in step
		// if that changes.
		int result = super.hashCode();
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		return true;
	}

	@Override
	public List<NucleotideMappingInfo> getMappingInfo() {
		// No nucleotide mapping is kept for this kind, so this is always an empty, immutable list.
		return Collections.emptyList();
	}
}
