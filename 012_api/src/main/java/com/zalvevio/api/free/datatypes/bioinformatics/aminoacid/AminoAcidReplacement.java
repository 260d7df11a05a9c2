package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.aminoacid.AminoAcidReplacementValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AminoAcidReplacement extends AminoAcidSequenceAlteration implements Replaceable {

	/**
	 * Pairs the persisted value class with a factory for blank instances to restore into.
	 */
	public static final Resolvable resolvable = new Resolvable() {
		public Class<?> getValueObjectClass() {
			return AminoAcidReplacementValue.class;
		}

		public Replaceable getReplaceable() {
			return new AminoAcidReplacement();
		}
	};
	private byte[] alternativeSymbols;
	private byte[] referenceSymbols;
	private byte[] dnaAlternativeSymbols;
	private List<NucleotideMappingInfo> mappingInfo;

	/**
	 * Creates a new AminoAcidReplacement.
	 * @param start The start position of this variant in reference.
	 * @param referenceSymbols The amino acids symbols denoting the changed residues.
	 * @param alternativeSymbols The alternative amino acids symbols.
	 * @param dnaAlternativeSymbols The alternative DNA symbols.
	 * @param mappingInfo The nucleotide mapping information for this amino acid replacement.
	 */
	public AminoAcidReplacement(int start, byte[] referenceSymbols, byte[] alternativeSymbols, byte[] dnaAlternativeSymbols, List<NucleotideMappingInfo> mappingInfo) {
		// The end is exclusive: start plus the number of reference residues. For example, start 10
		// with 2 reference symbols gives end 12. A null reference gives an empty span where start
		// equals end.
		super(start, start + (referenceSymbols!=null?referenceSymbols.length:0));
		// Each alternative amino acid needs exactly one codon of three DNA symbols. For example, 2
		// alternatives need 6 DNA symbols. This is only checked when assertions are enabled.
		assert alternativeSymbols.length*3 == dnaAlternativeSymbols.length;
		this.alternativeSymbols = alternativeSymbols;
		this.referenceSymbols = referenceSymbols;
		this.dnaAlternativeSymbols = dnaAlternativeSymbols;
		this.mappingInfo = mappingInfo;
	}

	/**
	 * Used only by the resolvable to get an empty instance that restoreState then fills.
	 */
	private AminoAcidReplacement() {}
	
	/**
	 * Get the alternative amino acid symbols.
	 * @return The alternative amino acids.
	 */
	public byte[] getAlternativeSymbols() {
		return alternativeSymbols;
	}

	/**
	 * Get the original symbols that were replaced.
	 * @return The original amino acid symbols.
	 */
	public byte[] getReferenceSymbols() {
		return referenceSymbols;
	}

	/**
	 * Get the dna alternative symbols.
	 * @return The dna symbols.
	 */
	public byte[] getDnaAlternativeSymbols() {
		return dnaAlternativeSymbols;
	}

	/**
	 * Get the DNA symbols coding for alternative amino acid number {@code i}
	 * @param i The aminoacid index into the alternative amino acids
	 * @return The dna symbols coding for alternative aminoacid
	 */
	public byte[] getDnaSymbolsForAlternativeAminoAcid(int i) {
		byte[] action = new byte[3];
		// Codon i occupies DNA indices i*3 to i*3+2, so i=2 copies indices 6 to 8 into a new
		// array. An index past the last codon throws.
		System.arraycopy(this.dnaAlternativeSymbols, i*3, action, 0, 3);
		return action;
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		AminoAcidReplacementValue value = new AminoAcidReplacementValue();
		super.writeReplaceInner(value);
		value.alternativeSymbols = this.alternativeSymbols;
		value.referenceSymbols = this.referenceSymbols;
		// mappingInfo must be non-null here. It is persisted as a plain Object[] and rebuilt
		// element by element in restoreState.
		value.mappingInfo = this.mappingInfo.toArray();
		value.dnaAlternativeSymbols = this.dnaAlternativeSymbols;
		return value;
	}

	public void restoreState(Object value) throws ObjectStreamException {
		AminoAcidReplacementValue rValue = (AminoAcidReplacementValue) value;
		super.restoreStateInner(rValue);
		this.alternativeSymbols = rValue.alternativeSymbols;
		this.referenceSymbols = rValue.referenceSymbols;
		// Restoring always produces an ArrayList. List equality compares elements only, so equals
		// and hashCode still match the original.
		this.mappingInfo = new ArrayList<NucleotideMappingInfo>();
		for(Object o: rValue.mappingInfo) {
			mappingInfo.add((NucleotideMappingInfo)o);
		}
		this.dnaAlternativeSymbols = rValue.dnaAlternativeSymbols;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Arrays.hashCode(alternativeSymbols);
		result = prime * result + Arrays.hashCode(dnaAlternativeSymbols);
		result = prime * result + ((mappingInfo == null) ? 0 : mappingInfo.hashCode());
		result = prime * result + Arrays.hashCode(referenceSymbols);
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
		AminoAcidReplacement other = (AminoAcidReplacement) obj;
		if (!Arrays.equals(alternativeSymbols, other.alternativeSymbols))
			return false;
		if (!Arrays.equals(dnaAlternativeSymbols, other.dnaAlternativeSymbols))
			return false;
		if (mappingInfo == null) {
			if (other.mappingInfo != null)
				return false;
		} else if (!mappingInfo.equals(other.mappingInfo))
			return false;
		if (!Arrays.equals(referenceSymbols, other.referenceSymbols))
			return false;
		return true;
	}

	@Override
	public List<NucleotideMappingInfo> getMappingInfo() {
		return mappingInfo;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "AminoAcidReplacement [alternativeSymbols="
				+ Arrays.toString(alternativeSymbols) + ", referenceSymbols="
				+ Arrays.toString(referenceSymbols)
				+ ", dnaAlternativeSymbols="
				+ Arrays.toString(dnaAlternativeSymbols) + ", mappingInfo="
				+ mappingInfo + ", start=" + getStart() + ", end=" + getEnd()
				+ "]";
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlteration#accept(com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlterationVisitor)
	 */
	@Override
	public <R> R accept(AminoAcidSequenceAlterationVisitor<R> visitor) {
		return visitor.visit(this);
	}
}
