/*
 * Holds a protein reference as a byte array together with its region, a protein id, an offset and
 * a list of amino acid variants ordered by alteration start and then end. Annotations come from
 * the base class. Persistence goes through AminoAcidSequenceImplValue: writeReplace fills one from
 * the fields, and the shared resolvable creates an empty instance through the private constructor
 * for restoreState to fill. Equality and the hash use offset, protein id, reference bytes, region
 * and variants, but not annotations.
 */
package com.zalvevio.datatypes.bioinformatics.aminoacid;

import com.zalvevio.api.free.datatypes.bioinformatics.AbstractAnnotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.aminoacid.AminoAcidSequenceImplValue;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class AminoAcidSequenceImpl extends AbstractAnnotatable implements AminoAcidSequence, Replaceable {

	private byte[] reference;
	private Region referenceRegion;
	private List<AminoAcidVariant> variants = new ArrayList<AminoAcidVariant>();
	private int offset;
	
	// Id of the protein
	private String proteinId;
	
	/**
	 * Cached hash, where 0 means not yet computed. Being transient keeps it out of serialized
	 * state, so a restored object computes it again.
	 */
	private transient int cachedHashcode;
	
	/**
	 * Leaves every field at its default, with an empty variant list, for restoreState to fill.
	 */
	private AminoAcidSequenceImpl() {	
	}
	
	public AminoAcidSequenceImpl (String proteinId, byte[] reference, Region referenceRegion, List<AminoAcidVariant> aminoAcidsVariants) {
		this(proteinId, reference, referenceRegion, aminoAcidsVariants, 0);
	}
	
	public AminoAcidSequenceImpl (String proteinId, byte[] reference, Region referenceRegion, List<AminoAcidVariant> aminoAcidVariants, int offset) {	
		this.offset = offset;
		this.referenceRegion = referenceRegion;
		this.reference = reference;
		this.proteinId = proteinId;
					
		// Sorting a copy leaves the caller's list in its own order.
		List<AminoAcidVariant> sortedVariants = new ArrayList<AminoAcidVariant>(aminoAcidVariants);
		
		Collections.sort(sortedVariants, new Comparator<AminoAcidVariant>() {
			@Override
			public int compare(AminoAcidVariant arg0, AminoAcidVariant arg1) {
				// Orders by start, then by end: variants at (5,6), (2,4) and (2,3) come out as
				// (2,3), (2,4), (5,6). Ties on both give 0 and keep their relative order, since
				// Collections.sort is stable.
				int temp = arg0.getSequenceAlteration().getStart() - arg1.getSequenceAlteration().getStart();
				if (temp != 0) {
					return temp;
				}
				temp = arg0.getSequenceAlteration().getEnd() - arg1.getSequenceAlteration().getEnd();
				if (temp != 0) {
					return temp;
				}
				return 0;
			}
		});
				
		this.variants = sortedVariants;
	}
	
	public byte[] getReference() {
		// A clone, so changes to the returned array do not reach this object.
		return reference.clone();
	}

	@Override
	public List<AminoAcidVariant> getVariants() {
		return variants;
	}
	
	@Override
	public Object writeReplace() throws ObjectStreamException {
		AminoAcidSequenceImplValue vo = new AminoAcidSequenceImplValue();
		vo.referenceRegion = referenceRegion;
		vo.annotations = getAnnotationsForReading();
		vo.variations = variants.toArray();
		vo.offset = offset;
		vo.reference = reference;
		vo.proteinId = proteinId;
		return vo;
	}

	@Override
	public void restoreState(Object value) throws ObjectStreamException {
		AminoAcidSequenceImplValue vo = (AminoAcidSequenceImplValue)value;
		referenceRegion = (Region)vo.referenceRegion;
		annotations = (vo.annotations == null) ? NO_ANNOTATIONS : vo.annotations;
		// Two array entries per annotation, so an array of 6 gives a count of 3. A null array
		// becomes NO_ANNOTATIONS.
		annotationCount = annotations.length / 2; 
		offset = vo.offset;
		// Variants are appended to the existing list in their stored order and are not sorted
		// again.
		for (Object allel : vo.variations) {
			variants.add((AminoAcidVariant)allel);
		}		
		reference = vo.reference;
		proteinId = vo.proteinId;
	}

	public static final Resolvable resolvable = new Resolvable() {
		public Class<?> getValueObjectClass() {
			return AminoAcidSequenceImplValue.class;
		}

		public Replaceable getReplaceable() {
			return new AminoAcidSequenceImpl();
		}
	};

	@Override
	public AminoAcidSequence copy() {
		// Goes through the public constructor, which sorts a copy of the variants. Annotations are
		// cloned separately because that constructor does not set them.
		AminoAcidSequenceImpl copy = new AminoAcidSequenceImpl(proteinId, reference, getReferenceRegion(), new ArrayList<AminoAcidVariant>(variants), offset);
		copy.annotations = getAnnotationsForReading().clone();
		copy.annotationCount = annotationCount;
		return copy;
	}

	@Override
	public int getStart() {
		return referenceRegion.getFirstPos().getMin();
	}

	@Override
	public int getEnd() {
		return referenceRegion.getLastPos().getMax();
	}

	@Override
	public Region getReferenceRegion() {
		return referenceRegion;
	}
	
	public int getOffset() {
		return offset;
	}
	
	public void setOffset(int offset) {
		this.offset = offset;
	}
	
	public String getReferenceString() {
		Alphabet a = AlphabetTools.getProteinAlphabet();
		return AlphabetTools.convertToString(reference, 0, reference.length, a);
	}

	
	@Override
	public String toString() {
		return "AminoAcidSequenceImpl [reference=" + Arrays.toString(reference) + ", referenceRegion=" + referenceRegion + ", variants=" + variants + ", offset=" + offset + ", proteinId="
				+ proteinId + "]";
	}
	@Override
	public int hashCode() {
		// A computed hash of exactly 0 looks the same as an empty cache, so it is recomputed on
		// every call.
		if (cachedHashcode != 0) return cachedHashcode;
		final int prime = 31;
		int result = 1;
		result = prime * result + offset;
		result = prime * result + ((proteinId == null) ? 0 : proteinId.hashCode());
		result = prime * result + Arrays.hashCode(reference);
		result = prime * result + ((referenceRegion == null) ? 0 : referenceRegion.hashCode());
		result = prime * result + ((variants == null) ? 0 : variants.hashCode());
		cachedHashcode = result;
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class comparison, so an instance never equals one of a subclass.
		if (getClass() != obj.getClass())
			return false;
		AminoAcidSequenceImpl other = (AminoAcidSequenceImpl) obj;
		if (offset != other.offset)
			return false;
		if (proteinId == null) {
			if (other.proteinId != null)
				return false;
		} else if (!proteinId.equals(other.proteinId))
			return false;
		if (!Arrays.equals(reference, other.reference))
			return false;
		if (referenceRegion == null) {
			if (other.referenceRegion != null)
				return false;
		} else if (!referenceRegion.equals(other.referenceRegion))
			return false;
		if (variants == null) {
			if (other.variants != null)
				return false;
		} else if (!variants.equals(other.variants))
			return false;
		return true;
	}
	
	public String getProteinId() {
		return proteinId;
	}

}
