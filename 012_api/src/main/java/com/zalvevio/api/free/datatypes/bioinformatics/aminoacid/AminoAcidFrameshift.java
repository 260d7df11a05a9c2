/*
 * Represents a frameshift at one zero-based amino acid position, with the last reference symbol
 * before it, the first symbol after it and that symbol's DNA codon, an optional position of the
 * new stop codon, and nucleotide mapping entries. writeReplace converts it into an
 * AminoAcidFrameshiftValue for serialization and stores the stop position in that value's
 * positionOfNewStop field. The static resolvable supplies a blank instance through the private
 * constructor, and restoreState fills it back. accept dispatches to the visitor overload for this
 * type, and equality and hashing cover the base state and every field.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.aminoacid.AminoAcidFrameshiftValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AminoAcidFrameshift extends AminoAcidSequenceAlteration implements Replaceable {
	public static final Resolvable resolvable = new Resolvable() {
		@Override
		public Class<?> getValueObjectClass() {
			return AminoAcidFrameshiftValue.class;
		}

		@Override
		public Replaceable getReplaceable() {
			return new AminoAcidFrameshift();
		}
	};

	private byte lastReferenceSymbolBefore;
	private byte firstSymbolAfter;
	private byte[] dnaFirstCodonAfter;
	private List<NucleotideMappingInfo> mappingInfo;
	/**
	 * The position at which we have encountered the new stop codon, zero-based, within the indels nucleotide sequence.
	 */
	private Integer positionOfStop;

	public AminoAcidFrameshift(int start, byte lastReferenceSymbolBefore, byte firstSymbolAfter, byte[] dnaFirstCodonAfter,
			List<NucleotideMappingInfo> mappingInfo) {
		// The shorter form stores a null stop position.
		this(start, lastReferenceSymbolBefore, firstSymbolAfter, dnaFirstCodonAfter, mappingInfo, null);
	}

	public AminoAcidFrameshift(int start, byte lastReferenceSymbolBefore, byte firstSymbolAfter, byte[] dnaFirstCodonAfter,
			List<NucleotideMappingInfo> mappingInfo, Integer positionOfStop) {
		// The span always covers exactly one position: start 7 gives end 8.
		super(start, start + 1);
		// A firstSymbolAfter of -1 exempts the codon from the three-byte check, and the check runs
		// only with assertions enabled.
		assert firstSymbolAfter == -1 || dnaFirstCodonAfter.length == 3;
		this.lastReferenceSymbolBefore = lastReferenceSymbolBefore;
		this.firstSymbolAfter = firstSymbolAfter;
		this.dnaFirstCodonAfter = dnaFirstCodonAfter;
		this.positionOfStop = positionOfStop;
		this.mappingInfo = mappingInfo;
	}

	private AminoAcidFrameshift() {
	}

	public byte getLastReferenceSymbolBefore() {
		return lastReferenceSymbolBefore;
	}

	public byte getFirstSymbolAfter() {
		return firstSymbolAfter;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		AminoAcidFrameshiftValue value = new AminoAcidFrameshiftValue();
		writeReplaceInner(value);
		value.lastReferenceSymbolBefore = lastReferenceSymbolBefore;
		value.firstSymbolAfter = firstSymbolAfter;
		value.dnaFirstCodonAfter = dnaFirstCodonAfter;
		// The field names differ between the two classes, so keep this line and its counterpart in
		// restoreState in step.
		value.positionOfNewStop = positionOfStop;
		// mappingInfo must be non-null here, or toArray throws NullPointerException;
		// positionOfStop may be null.
		value.mappingInfo = mappingInfo.toArray();
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		AminoAcidFrameshiftValue fValue = (AminoAcidFrameshiftValue) value;
		restoreStateInner(fValue);
		lastReferenceSymbolBefore = fValue.lastReferenceSymbolBefore;
		firstSymbolAfter = fValue.firstSymbolAfter;
		dnaFirstCodonAfter = fValue.dnaFirstCodonAfter;
		positionOfStop = fValue.positionOfNewStop;
		mappingInfo = new ArrayList<NucleotideMappingInfo>();
		// Elements are cast back one by one into a new mutable list that is separate from the
		// value's array.
		for (Object o : fValue.mappingInfo) {
			mappingInfo.add((NucleotideMappingInfo) o);
		}
	}


	public byte[] getDnaFirstCodonAfter() {
		return dnaFirstCodonAfter;
	}

	@Override
	public List<NucleotideMappingInfo> getMappingInfo() {
		return mappingInfo;
	}

	@Override
	public String toString() {
		return "AminoAcidFrameshift [lastReferenceSymbolBefore=" + lastReferenceSymbolBefore + ", firstSymbolAfter=" + firstSymbolAfter
				+ ", dnaFirstCodonAfter=" + Arrays.toString(dnaFirstCodonAfter) + ", mappingInfo=" + mappingInfo + ", positionOfStop="
				+ positionOfStop + ", start=" + getStart() + ", end=" + getEnd() + "]";
	}

	@Override
	public <R> R accept(AminoAcidSequenceAlterationVisitor<R> visitor) {
		return visitor.visit(this);
	}
	
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Arrays.hashCode(dnaFirstCodonAfter);
		result = prime * result + firstSymbolAfter;
		result = prime * result + lastReferenceSymbolBefore;
		result = prime * result + ((mappingInfo == null) ? 0 : mappingInfo.hashCode());
		// A null stop position hashes as 0, which matches the null handling in equals.
		result = prime * result + ((positionOfStop == null) ? 0 : positionOfStop.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		AminoAcidFrameshift other = (AminoAcidFrameshift) obj;
		if (!Arrays.equals(dnaFirstCodonAfter, other.dnaFirstCodonAfter))
			return false;
		if (firstSymbolAfter != other.firstSymbolAfter)
			return false;
		if (lastReferenceSymbolBefore != other.lastReferenceSymbolBefore)
			return false;
		if (mappingInfo == null) {
			if (other.mappingInfo != null)
				return false;
		} else if (!mappingInfo.equals(other.mappingInfo))
			return false;
		// Two null stop positions compare equal, but null against a number does not.
		if (positionOfStop == null) {
			if (other.positionOfStop != null)
				return false;
		} else if (!positionOfStop.equals(other.positionOfStop))
			return false;
		return true;
	}

	/**
	 * The position at which we have encountered the new stop codon, zero-based, within the indels nucleotide sequence.
	 */
	public Integer getPositionOfStop() {
		return positionOfStop;
	}

}
