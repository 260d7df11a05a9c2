/*
 * Represents an amino acid duplication anchored at one zero-based reference position, with the
 * duplicated amino acid symbols, their DNA codons at three bytes per amino acid, a repeat count
 * and nucleotide mapping entries. writeReplace turns it into an AminoAcidDuplicationValue for
 * serialization. The static resolvable supplies an empty instance through the private constructor,
 * and restoreState fills it back from such a value. The codon of a single duplicated amino acid
 * can be read out by index, and accept dispatches to the visitor overload for this type.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.aminoacid.AminoAcidDuplicationValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;
import org.apache.commons.lang3.builder.StandardToStringStyle;
import org.apache.commons.lang3.builder.ToStringBuilder;

public class AminoAcidDuplication extends AminoAcidSequenceAlteration implements Replaceable {
	public static final Resolvable resolvable = new Resolvable() {
		@Override
		public Class<?> getValueObjectClass() {
			return AminoAcidDuplicationValue.class;
		}

		@Override
		public Replaceable getReplaceable() {
			return new AminoAcidDuplication();
		}
	};

	private byte[] duplicatedSymbols;
	private byte[] duplicatedDnaSymbols;
	private List<NucleotideMappingInfo> mappingInfo;
	private int repeatCount;

	public AminoAcidDuplication(int firstRefPosition, byte[] duplicatedSymbols, byte[] duplicatedDnaSymbols, int repeatCount, List<NucleotideMappingInfo> mappingInfo) {
		// Start and end are both the anchor position, so the base span is empty and the duplicated
		// length lives only in the symbol arrays.
		super(firstRefPosition, firstRefPosition);
		// This is checked only when assertions are enabled: two duplicated amino acids need six
		// DNA bytes.
		assert duplicatedSymbols.length * 3 == duplicatedDnaSymbols.length;
		this.duplicatedSymbols = duplicatedSymbols;
		this.duplicatedDnaSymbols = duplicatedDnaSymbols;
		this.mappingInfo = mappingInfo;
		this.repeatCount = repeatCount;
	}

	private AminoAcidDuplication() {
	}

	public int getFirstRefAaPosition() {
		return getStart();
	}

	public byte[] getDuplicatedSymbols() {
		return duplicatedSymbols;
	}

	public byte[] getDuplicatedDnaSymbols() {
		return duplicatedDnaSymbols;
	}

	public int getRepeatCount() {
		return repeatCount;
	}

	@Override
	public Object writeReplace() throws ObjectStreamException {
		AminoAcidDuplicationValue value = new AminoAcidDuplicationValue();
		super.writeReplaceInner(value);
		value.duplicatedSymbols = duplicatedSymbols;
		value.duplicatedDnaSymbols = duplicatedDnaSymbols;
		value.repeatCount = repeatCount;
		// mappingInfo must be non-null here, or toArray throws NullPointerException.
		value.mappingInfo = mappingInfo.toArray();
		return value;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		AminoAcidDuplicationValue iValue = (AminoAcidDuplicationValue) value;
		super.restoreStateInner(iValue);
		duplicatedSymbols = iValue.duplicatedSymbols;
		duplicatedDnaSymbols = iValue.duplicatedDnaSymbols;
		repeatCount = iValue.repeatCount;
		mappingInfo = new ArrayList<NucleotideMappingInfo>();
		// Each stored element is cast back, so anything other than a NucleotideMappingInfo raises
		// ClassCastException.
		for (Object o : iValue.mappingInfo) {
			mappingInfo.add((NucleotideMappingInfo) o);
		}
	}

	/** Returns the 3 DNA symbols for the duplicated amino acid with the given index. */
	public byte[] getDnaSymbolsForDuplicatedAminoAcid(int aaIndex) {
		// For aaIndex 2 the copy takes DNA bytes 6 to 8. An index whose codon runs past the end of
		// the array makes arraycopy throw IndexOutOfBoundsException.
		byte[] dnaSymbols = new byte[3];
		System.arraycopy(duplicatedDnaSymbols, aaIndex * 3, dnaSymbols, 0, 3);
		return dnaSymbols;
	}

	@Override
	public List<NucleotideMappingInfo> getMappingInfo() {
		return mappingInfo;
	}

	@Override
	public <R> R accept(AminoAcidSequenceAlterationVisitor<R> visitor) {
		return visitor.visit(this);
	}

	@Override
	public int hashCode() {
		// The arrays are hashed by content. The base state is left out, but equal objects still
		// get equal hashes because equals only adds conditions on top of these fields.
		return new HashCodeBuilder().append(duplicatedSymbols).append(duplicatedDnaSymbols).append(repeatCount).append(mappingInfo).toHashCode();
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (!super.equals(obj)) return false;
		// Unlike the exact class check in the other alteration types, instanceof here also accepts
		// subclasses.
		if (!(obj instanceof AminoAcidDuplication)) {
			return false;
		}
		AminoAcidDuplication that = (AminoAcidDuplication)obj;
		return new EqualsBuilder()
				.append(duplicatedSymbols, that.duplicatedSymbols)
				.append(duplicatedDnaSymbols, that.duplicatedDnaSymbols)
				.append(repeatCount, that.repeatCount)
				.append(mappingInfo, that.mappingInfo)
				.isEquals();
	}
	
	@Override
	public String toString() {
		// The short class name style drops the package from the printed type name.
		StandardToStringStyle style = new StandardToStringStyle();
		style.setUseShortClassName(true);
		return new ToStringBuilder(this, style)
				.append("duplicatedSymbols", duplicatedSymbols)
				.append("duplicatedDnaSymbols", duplicatedDnaSymbols)
				.append("repeatCount", repeatCount)
				.append("mappingInfo", mappingInfo)
				.append("position", getStart())
				.toString();
	}
}
