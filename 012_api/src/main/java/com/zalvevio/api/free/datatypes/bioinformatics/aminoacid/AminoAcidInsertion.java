/*
 * Represents an amino acid insertion at a zero-based point, with the inserted amino acid symbols,
 * their DNA codons at three bytes per amino acid, the reference symbols on either side and
 * nucleotide mapping entries. writeReplace converts it into an AminoAcidInsertionValue for
 * serialization. The static resolvable supplies an empty instance through the private constructor,
 * and restoreState copies a value's fields back into it. The codon of a single inserted amino acid
 * can be read out by index, and accept dispatches to the visitor overload for this type.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.aminoacid.AminoAcidInsertionValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AminoAcidInsertion extends AminoAcidSequenceAlteration implements Replaceable {
	public static final Resolvable resolvable = new Resolvable() {
		@Override
		public Class<?> getValueObjectClass() {
			return AminoAcidInsertionValue.class;
		}

		@Override
		public Replaceable getReplaceable() {
			return new AminoAcidInsertion();
		}
	};

	private byte[] insertedSymbols;
	private byte[] insertedDnaSymbols;
	private byte lastReferenceSymbolBeforeInsertion;
	private byte firstReferenceSymbolAfterInsertion;
	private List<NucleotideMappingInfo> mappingInfo;

	public AminoAcidInsertion(int start, byte lastReferenceSymbolBeforeInsertion, byte firstReferenceSymbolAfterInsertion,
			byte[] insertedSymbols, byte[] insertedDnaSymbols, List<NucleotideMappingInfo> mappingInfo) {
		// Start equals end, so the base span is empty and the insertion sits at a point; its
		// length is held only in insertedSymbols.
		super(start, start);
		// This is checked only with assertions enabled: three inserted amino acids need nine DNA
		// bytes.
		assert insertedSymbols.length * 3 == insertedDnaSymbols.length;
		this.lastReferenceSymbolBeforeInsertion = lastReferenceSymbolBeforeInsertion;
		this.firstReferenceSymbolAfterInsertion = firstReferenceSymbolAfterInsertion;
		this.insertedSymbols = insertedSymbols;
		this.insertedDnaSymbols = insertedDnaSymbols;
		this.mappingInfo = mappingInfo;
	}

	private AminoAcidInsertion() {
	}

	public byte[] getInsertedSymbols() {
		return insertedSymbols;
	}

	public byte getLastReferenceSymbolBeforeInsertion() {
		return lastReferenceSymbolBeforeInsertion;
	}

	public byte getFirstReferenceSymbolAfterInsertion() {
		return firstReferenceSymbolAfterInsertion;
	}

	public byte[] getInsertedDnaSymbols() {
		return insertedDnaSymbols;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		AminoAcidInsertionValue value = new AminoAcidInsertionValue();
		super.writeReplaceInner(value);
		// The arrays are handed to the value by reference, not copied.
		value.insertedSymbols = insertedSymbols;
		value.firstReferenceSymbolAfterInsertion = firstReferenceSymbolAfterInsertion;
		value.lastReferenceSymbolBeforeInsertion = lastReferenceSymbolBeforeInsertion;
		value.insertedDnaSymbols = insertedDnaSymbols;
		// mappingInfo must be non-null here, or toArray throws NullPointerException.
		value.mappingInfo = mappingInfo.toArray();
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		AminoAcidInsertionValue iValue = (AminoAcidInsertionValue) value;
		super.restoreStateInner(iValue);
		insertedSymbols = iValue.insertedSymbols;
		firstReferenceSymbolAfterInsertion = iValue.firstReferenceSymbolAfterInsertion;
		lastReferenceSymbolBeforeInsertion = iValue.lastReferenceSymbolBeforeInsertion;
		insertedDnaSymbols = iValue.insertedDnaSymbols;
		// A fresh ArrayList is built and each element is cast, so a wrong element type fails with
		// ClassCastException.
		mappingInfo = new ArrayList<NucleotideMappingInfo>();
		for (Object o : iValue.mappingInfo) {
			mappingInfo.add((NucleotideMappingInfo) o);
		}
	}

	/** Returns the 3 DNA symbols for the inserted amino acid with the given index. */
	public byte[] getDnaSymbolsForInsertedAminoAcid(int aaIndex) {
		// aaIndex 0 copies DNA bytes 0 to 2 and index 1 copies bytes 3 to 5. An index past the
		// last full codon makes arraycopy throw IndexOutOfBoundsException, and the returned array
		// is always a new copy.
		byte[] dnaSymbols = new byte[3];
		System.arraycopy(insertedDnaSymbols, aaIndex * 3, dnaSymbols, 0, 3);
		return dnaSymbols;
	}

	@Override
	public List<NucleotideMappingInfo> getMappingInfo() {
		return mappingInfo;
	}

	@Override
	public String toString() {
		return "AminoAcidInsertion [insertedSymbols=" + Arrays.toString(insertedSymbols) + ", insertedDnaSymbols="
				+ Arrays.toString(insertedDnaSymbols) + ", lastReferenceSymbolBeforeInsertion=" + lastReferenceSymbolBeforeInsertion
				+ ", firstReferenceSymbolAfterInsertion=" + firstReferenceSymbolAfterInsertion + ", mappingInfo=" + mappingInfo + ", start="
				+ getStart() + ", end=" + getEnd() + "]";
	}

	@Override
	public <R> R accept(AminoAcidSequenceAlterationVisitor<R> visitor) {
		return visitor.visit(this);
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		// The byte fields widen to int and are added directly into the 31-based running hash.
		result = prime * result + firstReferenceSymbolAfterInsertion;
		result = prime * result + Arrays.hashCode(insertedDnaSymbols);
		result = prime * result + Arrays.hashCode(insertedSymbols);
		result = prime * result + lastReferenceSymbolBeforeInsertion;
		result = prime * result + ((mappingInfo == null) ? 0 : mappingInfo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// The exact class match means an insertion never equals a subclass instance.
		if (getClass() != obj.getClass())
			return false;
		AminoAcidInsertion other = (AminoAcidInsertion) obj;
		if (firstReferenceSymbolAfterInsertion != other.firstReferenceSymbolAfterInsertion)
			return false;
		if (!Arrays.equals(insertedDnaSymbols, other.insertedDnaSymbols))
			return false;
		if (!Arrays.equals(insertedSymbols, other.insertedSymbols))
			return false;
		if (lastReferenceSymbolBeforeInsertion != other.lastReferenceSymbolBeforeInsertion)
			return false;
		// A null mapping list equals only another null list; otherwise List.equals compares the
		// elements in order.
		if (mappingInfo == null) {
			if (other.mappingInfo != null)
				return false;
		} else if (!mappingInfo.equals(other.mappingInfo))
			return false;
		return true;
	}

}
