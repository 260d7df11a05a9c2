/*
 * Represents an amino acid deletion as a span that starts at a zero-based position and covers the
 * deleted reference symbols, together with nucleotide mapping entries. For serialization,
 * writeReplace swaps the object for an AminoAcidDeletionValue that holds the base fields plus the
 * symbols and the mapping entries as an array. The static resolvable names that value class and
 * supplies an empty instance through the private constructor, and restoreState fills that instance
 * from a value. Visitors dispatch through accept, and equality covers the base state, the symbol
 * contents and the mapping list.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.aminoacid.AminoAcidDeletionValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AminoAcidDeletion extends AminoAcidSequenceAlteration implements Replaceable {
	public static final Resolvable resolvable = new Resolvable() {
		@Override
		public Class<?> getValueObjectClass() {
			return AminoAcidDeletionValue.class;
		}

		@Override
		public Replaceable getReplaceable() {
			return new AminoAcidDeletion();
		}
	};

	private byte[] deletedSymbols;
	private List<NucleotideMappingInfo> mappingInfo;

	/**
	 * 
	 * @param start
	 *            zero-based
	 */
	public AminoAcidDeletion(int start, byte[] referenceSymbols, List<NucleotideMappingInfo> mappingInfo) {
		// The span end comes from the symbol count: start 10 with three deleted symbols gives end
		// 13.
		super(start, start + referenceSymbols.length);
		this.deletedSymbols = referenceSymbols;
		this.mappingInfo = mappingInfo;
	}

	private AminoAcidDeletion() {
	}

	public byte[] getDeletedReferenceSymbols() {
		return deletedSymbols;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		AminoAcidDeletionValue value = new AminoAcidDeletionValue();
		writeReplaceInner(value);
		value.deletedReferenceSymbols = deletedSymbols;
		// mappingInfo must be non-null here, or toArray throws NullPointerException; the symbol
		// array is passed on by reference, not copied.
		value.mappingInfo = mappingInfo.toArray();
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		AminoAcidDeletionValue dValue = (AminoAcidDeletionValue)value;
		restoreStateInner(dValue);
		this.deletedSymbols = dValue.deletedReferenceSymbols;
		// A fresh ArrayList is rebuilt from the stored array and each element is cast, so an
		// element of another type fails with ClassCastException.
		mappingInfo = new ArrayList<NucleotideMappingInfo>();
		for (Object o : dValue.mappingInfo) {
			mappingInfo.add((NucleotideMappingInfo) o);
		}
	}

	@Override
	public <R> R accept(AminoAcidSequenceAlterationVisitor<R> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return "AminoAcidDeletion [deletedSymbols=" + Arrays.toString(deletedSymbols) + ", mappingInfo=" + mappingInfo + ", start=" + getStart()
				+ ", end=" + getEnd() + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + Arrays.hashCode(deletedSymbols);
		result = prime * result + ((mappingInfo == null) ? 0 : mappingInfo.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		// Requiring the exact same class keeps a deletion from equalling an instance of any
		// subclass.
		if (getClass() != obj.getClass())
			return false;
		AminoAcidDeletion other = (AminoAcidDeletion) obj;
		if (!Arrays.equals(deletedSymbols, other.deletedSymbols))
			return false;
		if (mappingInfo == null) {
			if (other.mappingInfo != null)
				return false;
		} else if (!mappingInfo.equals(other.mappingInfo))
			return false;
		return true;
	}

	@Override
	public List<NucleotideMappingInfo> getMappingInfo() {
		return mappingInfo;
	}

}
