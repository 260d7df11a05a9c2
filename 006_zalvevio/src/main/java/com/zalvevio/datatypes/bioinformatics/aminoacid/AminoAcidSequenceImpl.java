/*
 * Holds a protein reference as amino-acid bytes with its reference region, a list of variants, an
 * offset and a protein id, and converts to and from an AminoAcidSequenceImplValue for persistence.
 * The public constructors sort the variants with compareAminoAcidVariants, so two sequences built
 * from the same variants in different order hold equal lists. writeReplace copies the fields out;
 * the resolvable makes a blank instance that restoreState then fills. hashCode and equals both use
 * offset, proteinId, reference, referenceRegion and variants, and hashCode keeps its first result.
 */
package com.zalvevio.datatypes.bioinformatics.aminoacid;

import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.AbstractAnnotatable;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDeletion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidDuplication;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidFrameshift;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidInsertion;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidReplacement;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSequenceAlterationVisitor;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidSynonymous;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidUnknown;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.AminoAcidVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.aminoacid.NucleotideMappingInfo;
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
import java.util.Iterator;
import java.util.List;

public class AminoAcidSequenceImpl extends AbstractAnnotatable implements AminoAcidSequence, Replaceable {
    
    /**
     * Persistence hooks: names the value class and hands out a blank instance from the private
     * constructor, which must then be filled by restoreState before any getter is used.
     */
    public static final Resolvable resolvable = new Resolvable() {
                                                  @Override
                                                  public Class<?> getValueObjectClass() {
                                                      return AminoAcidSequenceImplValue.class;
                                                  }
                                                  
                                                  @Override
                                                  public Replaceable getReplaceable() {
                                                      return new AminoAcidSequenceImpl();
                                                  }
                                              };
    private byte[] reference;
    private Region referenceRegion;
    /**
     * Empty by default so a blank instance from the resolvable has a non-null list before
     * restoreState runs.
     */
    private List<AminoAcidVariant> variants = Collections.emptyList();
    private int offset;
    private String proteinId;
    /**
     * Zero means not yet computed; if the real hash is zero, hashCode recomputes it on every call.
     */
    private transient int cachedHashcode;
    
    /**
     * Only reached through the resolvable; all fields but variants stay null or zero until
     * restoreState.
     */
    private AminoAcidSequenceImpl() {
        super();
    }
    
    /**
     * Same as the full constructor with offset 0.
     */
    public AminoAcidSequenceImpl(String proteinId, byte[] reference, Region referenceRegion, List<AminoAcidVariant> variants) {
        this(proteinId, reference, referenceRegion, variants, 0);
    }
    
    public AminoAcidSequenceImpl(String proteinId, byte[] reference, Region referenceRegion, List<AminoAcidVariant> variant, int offset) {
        this.offset = offset;
        this.referenceRegion = referenceRegion;
        this.reference = reference;
        this.proteinId = proteinId;
        // The sorted stream builds a new unmodifiable list, so later changes to the caller's list
        // do not reach this object; a null list throws NullPointerException.
        variants = variant.stream().sorted(AminoAcidSequenceImpl::compareAminoAcidVariants).toList();
    }
    
    /**
     * Total order for variants: start, then end, then protein id, then alteration class name, then
     * nucleotide mapping infos, then type-specific DNA symbols, then an annotation hash. Example:
     * two alterations both starting at 5 but ending at 7 and 9 give -1 at the end check. Variants
     * that tie at every step return 0, and the stable stream sort keeps their input order.
     */
    public static int compareAminoAcidVariants(AminoAcidVariant a, final AminoAcidVariant b) {
        AminoAcidSequenceAlteration aSeqAlt = a.getSequenceAlteration();
        AminoAcidSequenceAlteration bSeqAlt = b.getSequenceAlteration();
        int compare = Integer.compare(aSeqAlt.getStart(), bSeqAlt.getStart());
        if (compare != 0) return compare;
        compare = Integer.compare(aSeqAlt.getEnd(), bSeqAlt.getEnd());
        if (compare != 0) return compare;
        
        compare = a.getProteinId().compareTo(b.getProteinId());
        if (compare != 0) return compare;
        
        // Later steps run only when both alterations have the same class name, which lets each
        // visit method below cast bSeqAlt to its own type.
        compare = aSeqAlt.getClass().toString().compareTo(bSeqAlt.getClass().toString());
        if (compare != 0) return compare;
        
        List<NucleotideMappingInfo> aMappingInfos = aSeqAlt.getMappingInfo();
        List<NucleotideMappingInfo> bMappingInfos = bSeqAlt.getMappingInfo();
        // Infos are compared pairwise by start, end and variant length; if one list is a prefix of
        // the other, the shorter sorts first, e.g. one info versus two with equal first entries
        // gives -1 at i = 1.
        int mappingInfosSize = Math.max(aMappingInfos.size(), bMappingInfos.size());
        for (int i = 0; i < mappingInfosSize; i++) {
            if (i >= aMappingInfos.size()) return -1;
            if (i >= bMappingInfos.size()) return 1;
            
            NucleotideMappingInfo aMappingInfo = aMappingInfos.get(i);
            NucleotideMappingInfo bMappingInfo = bMappingInfos.get(i);
            compare = Integer.compare(aMappingInfo.getStart(), bMappingInfo.getStart());
            if (compare != 0) return compare;
            compare = Integer.compare(aMappingInfo.getEnd(), bMappingInfo.getEnd());
            if (compare != 0) return compare;
            compare = Integer.compare(aMappingInfo.getVariantLength(), bMappingInfo.getVariantLength());
            if (compare != 0) return compare;
        }
        
        // Dispatches on a's type: deletion, synonymous and frameshift add no ordering, while
        // unknown, replacement, insertion and duplication compare their symbol arrays
        // lexicographically with Arrays.compare.
        compare = aSeqAlt.accept(new AminoAcidSequenceAlterationVisitor<Integer>() {
            @Override
            public Integer visit(AminoAcidDeletion aminoAcidDeletion) {
                return 0;
            }
            
            @Override
            public Integer visit(AminoAcidUnknown aminoAcidUnknown) {
                return Arrays.compare(aminoAcidUnknown.getAlternativeSymbols(), ((AminoAcidUnknown) bSeqAlt).getAlternativeSymbols());
            }
            
            @Override
            public Integer visit(AminoAcidSynonymous aminoAcidSynonymous) {
                return 0;
            }
            
            @Override
            public Integer visit(AminoAcidReplacement aminoAcidReplacement) {
                return Arrays.compare(aminoAcidReplacement.getDnaAlternativeSymbols(), ((AminoAcidReplacement) bSeqAlt).getDnaAlternativeSymbols());
            }
            
            @Override
            public Integer visit(AminoAcidInsertion aminoAcidInsertion) {
                return Arrays.compare(aminoAcidInsertion.getInsertedDnaSymbols(), ((AminoAcidInsertion) bSeqAlt).getInsertedDnaSymbols());
            }
            
            @Override
            public Integer visit(AminoAcidDuplication aminoAcidDuplication) {
                return Arrays.compare(aminoAcidDuplication.getDuplicatedDnaSymbols(), ((AminoAcidDuplication) bSeqAlt).getDuplicatedDnaSymbols());
            }
            
            @Override
            public Integer visit(AminoAcidFrameshift aminoAcidFrameshift) {
                return 0;
            }
        });
        if (compare != 0) return compare;
        
        // Last tiebreak; different annotations whose hashes collide still compare as equal.
        compare = Integer.compare(getAnnotationIteratorHash(a.getAnnotationIterator()), getAnnotationIteratorHash(b.getAnnotationIterator()));
        if (compare != 0) return compare;
        
        return 0;
    }
    
    /**
     * Folds each key and value hash with the factor 31, starting at 1 and counting null as 0, so
     * iteration order matters. Example: one pair with key hash 2 and value hash 3 gives 31*1+2 =
     * 33, then 31*33+3 = 1026.
     */
    private static int getAnnotationIteratorHash(Iterator<ClcKeyValue> annotationIterator) {
        int hash = 1;
        for (ClcKeyValue kv : IteratorTools.foreach(annotationIterator)) {
            hash = 31 * hash + (kv.getKey() == null ? 0 : kv.getKey().hashCode());
            hash = 31 * hash + (kv.getValue() == null ? 0 : kv.getValue().hashCode());
        }
        return hash;
    }

    @Override
    public byte[] getReference() {
        // Hands out a copy so callers cannot change the stored bytes.
        return reference.clone();
    }
    
    @Override
    public List<AminoAcidVariant> getVariants() {
        // Returns the stored list, which is unmodifiable when set by a constructor or
        // restoreState.
        return variants;
    }
    
    @Override
    public Object writeReplace() throws ObjectStreamException {
        AminoAcidSequenceImplValue aminoAcid = new AminoAcidSequenceImplValue();
        aminoAcid.referenceRegion = referenceRegion;
        aminoAcid.annotations = getAnnotationsForReading();
        aminoAcid.variations = variants.toArray();
        aminoAcid.offset = offset;
        aminoAcid.reference = reference;
        aminoAcid.proteinId = proteinId;

        return aminoAcid;
    }
  
    @Override
    public void restoreState(Object value) throws ObjectStreamException {
        // Throws ClassCastException for any other value type.
        AminoAcidSequenceImplValue aminoAcid = (AminoAcidSequenceImplValue) value;
        this.referenceRegion = (Region) aminoAcid.referenceRegion;
        this.annotations = aminoAcid.annotations == null ? NO_ANNOTATIONS : aminoAcid.annotations;
        // The annotations array holds two slots per annotation, so the count is half its length.
        this.annotationCount = annotations.length / 2;
        this.offset = aminoAcid.offset;
        // Variants come back in their saved order and are not sorted again.
        this.variants = Arrays.stream(aminoAcid.variations).map(AminoAcidVariant.class::cast).toList();
        this.reference = aminoAcid.reference;
        this.proteinId = aminoAcid.proteinId;
    }

	@Override
	public AminoAcidSequence copy() {
		// Goes through the sorting constructor and shares the reference array; only the
		// annotations array is cloned, so adding annotations to the copy leaves this object alone.
		AminoAcidSequenceImpl clone = new AminoAcidSequenceImpl(proteinId, reference, getReferenceRegion(), new ArrayList<AminoAcidVariant>(variants), offset);
        clone.annotations = getAnnotationsForReading().clone();
        clone.annotationCount = annotationCount;
		return clone;
	}

    @Override
    public int getStart() {
        // Start is the minimum of the region's first position, and end the maximum of its last
        // position.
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

    @Override
    public int getOffset() {
        return offset;
    }
    
    /**
     * Offset takes part in equals and hashCode.
     */
    public void setOffset(int offset) {
        this.offset = offset; 
    }
    
    /**
     * Decodes the whole reference array with the protein alphabet.
     */
    public String getReferenceString() {
        Alphabet proteinAlphabet = AlphabetTools.getProteinAlphabet();
        return AlphabetTools.convertToString(reference, 0, reference.length, proteinAlphabet);
    }
    
    @Override
    public String toString() {
        return "AminoAcidSequenceImpl [reference=" + Arrays.toString(reference) + ", referenceRegion=" + referenceRegion + ", variants=" + variants + ", offset=" + offset
                + ", proteinId=" + proteinId + "]";
    }

    @Override
    public int hashCode() {
        if (cachedHashcode != 0) return cachedHashcode;

        final int prime = 31;
        int result = 1;
        result = prime * result + offset;
        result = prime * result + ((proteinId == null) ? 0 : proteinId.hashCode());
        result = prime * result + Arrays.hashCode(reference);
        result = prime * result + ((referenceRegion == null) ? 0 : referenceRegion.hashCode());
        // List hashing depends on element order, which the constructor sort fixes.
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
        // Requires the exact same class, so a subclass instance never equals this one.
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

    @Override
    public String getProteinId() {
        return proteinId;
    }

}
