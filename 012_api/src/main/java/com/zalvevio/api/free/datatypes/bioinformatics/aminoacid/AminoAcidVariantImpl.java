/*
 * Pairs a protein id with one amino acid sequence alteration, plus the annotations inherited from
 * AbstractAnnotatable. For storage, writeReplace copies the annotations, alteration and id into an
 * AminoAcidVariantImplValue. On the way back, the resolvable makes a blank instance through the
 * private constructor, and restoreState then fills it from such a value. Equality covers the id,
 * the alteration and the annotations, while hashCode uses only the id and the alteration.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.aminoacid;

import com.zalvevio.api.free.datatypes.bioinformatics.AbstractAnnotatable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.aminoacid.AminoAcidVariantImplValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.Arrays;

public class AminoAcidVariantImpl extends AbstractAnnotatable implements
		AminoAcidVariant, Replaceable {
	
	public static final Resolvable resolvable = new Resolvable() {
		public Class<?> getValueObjectClass() {
			return AminoAcidVariantImplValue.class;
		}

		public Replaceable getReplaceable() {
			return new AminoAcidVariantImpl();
		}
	};
	
	/**
	 * The identifier of the protein this AminoaAcidVariant exists in
	 */
	private String proteinId;
	/**
	 * The actual variant embedded in this AminoAcidVariant.
	 */
	private AminoAcidSequenceAlteration sequenceAlteration;

	public AminoAcidVariantImpl(String proteinId, AminoAcidSequenceAlteration sequenceAlteration) {
		this.proteinId = proteinId;
		this.sequenceAlteration = sequenceAlteration;
	}
	
	/**
	 * Leaves every field null. It is used only by the resolvable, and restoreState must run before
	 * the object is used.
	 */
	private AminoAcidVariantImpl() {}

	@Override
	public AminoAcidSequenceAlteration getSequenceAlteration() {
		return sequenceAlteration;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.data.Replaceable#writeReplace()
	 */
	@Override
	public Object writeReplace() throws ObjectStreamException {
		AminoAcidVariantImplValue value = new AminoAcidVariantImplValue();
		value.annotations = getAnnotationsForReading();
		value.sequenceAlteration = this.sequenceAlteration;
		value.proteinId = this.proteinId;
		return value;
	}

	/* (non-Javadoc)
	 * @see com.zalvevio.data.Replaceable#restoreState(java.lang.Object)
	 */
	public void restoreState(Object value) throws ObjectStreamException {
		AminoAcidVariantImplValue aav = (AminoAcidVariantImplValue) value;
		// A stored null becomes NO_ANNOTATIONS, so length is never read on null. The count is half
		// the array length because the array holds two entries per annotation.
		this.annotations = aav.annotations==null?NO_ANNOTATIONS:aav.annotations;
		this.annotationCount = this.annotations.length/2;
		// The value object stores the alteration untyped, so it is cast back here. A value holding
		// any other type throws ClassCastException.
		this.sequenceAlteration = (AminoAcidSequenceAlteration)aav.sequenceAlteration;
		this.proteinId = aav.proteinId;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "AminoAcidVariantImpl [sequenceAlteration=" + sequenceAlteration
				+ "]";
	}

	
	@Override
	public String getProteinId() {
		return proteinId;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((proteinId == null) ? 0 : proteinId.hashCode());
		result = prime * result
				+ ((sequenceAlteration == null) ? 0 : sequenceAlteration
						.hashCode());
		return result;
	}

	/* (non-Javadoc)
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		AminoAcidVariantImpl other = (AminoAcidVariantImpl) obj;
		if (proteinId == null) {
			if (other.proteinId != null)
				return false;
		} else if (!proteinId.equals(other.proteinId))
			return false;
		// The annotation arrays are compared only in the branch where both alterations are
		// non-null and equal. When both alterations are null, the annotations are not compared.
		if (sequenceAlteration == null) {
			if (other.sequenceAlteration != null)
				return false;
		} else if (!sequenceAlteration.equals(other.sequenceAlteration))
			return false;
		else
			if(!Arrays.equals(getAnnotationsForReading(), other.getAnnotationsForReading())) {
				return false;
			}
		return true;
	}
}
