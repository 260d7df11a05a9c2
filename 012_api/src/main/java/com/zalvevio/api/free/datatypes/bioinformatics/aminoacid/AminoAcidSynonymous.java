package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.aminoacid.AminoAcidSynonymousValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Collections;
import java.util.List;

/**
 * Implementation of a 'synonymous' amino acid sequence alteration. This means no change
 * in the amino acid sequence due to the synonymous nature of the codon change. 
 */
public class AminoAcidSynonymous extends AminoAcidSequenceAlteration implements Replaceable {

	public static final Resolvable resolvable = new Resolvable() {
		public Class<?> getValueObjectClass() {
			return AminoAcidSynonymousValue.class;
		}
		public Replaceable getReplaceable() {
			return new AminoAcidSynonymous();
		}
	};

	/**
	 * Also used by the resolvable. This class holds no state of its own beyond the fixed position.
	 */
	public AminoAcidSynonymous() {
		// -1 is used as start and end, since this alteration has no position
		super(-1,-1);
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		AminoAcidSynonymousValue value = new AminoAcidSynonymousValue();
		super.writeReplaceInner(value);
		return value;
	}

	public void restoreState(Object value) throws ObjectStreamException {
		AminoAcidSynonymousValue sValue = (AminoAcidSynonymousValue) value;
		super.restoreStateInner(sValue);
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// The text has no fields to list.
		return "AminoAcidSynonymous]";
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
		// There are no own fields, so hashing and equality come from the superclass, plus an exact
		// class match in equals.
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
		// A synonymous change has no nucleotide mapping, so this is always an empty, immutable
		// list.
		return Collections.emptyList();
	}
}
