/*
 * Holds a protein's reference amino acid bytes, the region they cover, a protein id, an offset and
 * a list of amino acid variants. The constructor keeps its own copy of the variants, sorted by
 * alteration start and then end. writeReplace writes the state out to a value object and
 * restoreState reads it back in. The static resolvable supplies the value class and a blank
 * instance for restoreState to fill. Equality and the hash both use offset, protein id, reference
 * bytes, region and variants, and the hash is cached after the first call.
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

   /**
    * Zero means not yet computed, so a hash that really is 0 is recomputed on every call;
    * transient, so it is rebuilt after deserialization.
    */
   private transient int cachedHashcode;

   /**
    * Lets persistence map the value class back to this type and get an empty instance, which
    * restoreState then fills.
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

   /**
    * The reference amino acid string
    */
   private byte[] reference;
   /**
    * The region of the reference amino acids
    */
   private Region referenceRegion;
   /**
    * List of amino acid changes
    */
   private List<AminoAcidVariant> variants = new ArrayList<AminoAcidVariant>();

   private int offset;

   private String proteinId;

   /**
    * Only used through the resolvable; every field stays unset until restoreState runs.
    */
   private AminoAcidSequenceImpl() {
      // empty constructor
   }

   public AminoAcidSequenceImpl(String proteinId, byte[] reference, Region referenceRegion, List<AminoAcidVariant> variants) {
      // Uses an offset of 0.
      this(proteinId, reference, referenceRegion, variants, 0);
   }

   public AminoAcidSequenceImpl(String proteinId, byte[] reference, Region referenceRegion, List<AminoAcidVariant> variants,
         int offset) {
      this.offset = offset;
      this.referenceRegion = referenceRegion;
      this.reference = reference;
      this.proteinId = proteinId;

      // variants are kept sorted by start, then by end of their alteration
      ArrayList<AminoAcidVariant> list = new ArrayList<AminoAcidVariant>(variants);
      Collections.sort(list, new Comparator<AminoAcidVariant>() {

         @Override
         public int compare(AminoAcidVariant a1, AminoAcidVariant a2) {
            // Differences of positions order the variants; for example, starts 5 and 9 give -4, so
            // the variant starting at 5 comes first.
            int s = a1.getSequenceAlteration().getStart() - a2.getSequenceAlteration().getStart();
            if (s != 0) {
               return s;
            }
            int e = a1.getSequenceAlteration().getEnd() - a2.getSequenceAlteration().getEnd();
            if (e != 0) {
               return e;
            }
            // Variants with equal start and end keep their input order, because Collections.sort
            // is stable.
            return 0;
         }
      });
      // Sorting a copy leaves the caller's list unchanged.
      this.variants = list;

   }

   public byte[] getReference() {
      // Returns a clone, so callers cannot change the stored bytes.
      return reference.clone();
   }

   public List<AminoAcidVariant> getVariants() {
      // Returns the internal list itself, not a copy.
      return variants;
   }

   public Object writeReplace() throws ObjectStreamException {
      AminoAcidSequenceImplValue value = new AminoAcidSequenceImplValue();
      value.referenceRegion = referenceRegion;
      value.annotations = getAnnotationsForReading();
      // Variants are written as an array in their sorted order.
      value.variations = variants.toArray();
      value.offset = offset;
      value.reference = reference;
      value.proteinId = proteinId;

      return value;
   }

   @Override
   public void restoreState(Object valueObject) throws ObjectStreamException {
      AminoAcidSequenceImplValue value = (AminoAcidSequenceImplValue)valueObject;
      referenceRegion = (Region)value.referenceRegion;
      // A missing annotation array becomes NO_ANNOTATIONS, and the count is half the array length;
      // for example, 6 entries give 3 annotations.
      annotations = value.annotations == null ? NO_ANNOTATIONS : (Object[])value.annotations;
      annotationCount = annotations.length / 2;
      offset = value.offset;
      // Appends to the list created by the field initializer, keeping the order in which
      // writeReplace wrote them.
      for (Object var : value.variations) {
         variants.add((AminoAcidVariant)var);
      }
      reference = value.reference;
      proteinId = value.proteinId;
   }

   @Override
   public AminoAcidSequence copy() {
      // The copy goes through the public constructor, which makes a new sorted variant list; the
      // reference bytes and region are shared.
      AminoAcidSequenceImpl copy = new AminoAcidSequenceImpl(proteinId, reference, getReferenceRegion(),
         new ArrayList<AminoAcidVariant>(variants));
      // The annotation array is cloned, so adding annotations to the copy leaves this object's
      // array alone.
      copy.annotations = getAnnotationsForReading().clone();
      copy.annotationCount = this.annotationCount;
      return copy;
   }

   @Override
   public int getStart() {
      // Start is the lowest coordinate of the region's first position, and end the highest of its
      // last position.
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
      Alphabet protein = AlphabetTools.getProteinAlphabet();
      // Converts every reference byte with the protein alphabet.
      return AlphabetTools.convertToString(reference, 0, reference.length, protein);
   }

   @Override
   public String toString() {
      return "AminoAcidSequenceImpl [reference=" + Arrays.toString(reference) + ", referenceRegion=" + referenceRegion
         + ", variants=" + variants + ", offset=" + offset + ", proteinId=" + proteinId + "]";
   }

   @Override
   public int hashCode() {
      // Returns the cached value when one has been stored.
      if (cachedHashcode != 0) {
         return cachedHashcode;
      }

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
   public boolean equals(Object object) {
      if (this == object) {
         return true;
      }
      if (object == null) {
         return false;
      }
      // Exact class match, so an instance of a subclass never equals an instance of this class.
      if (this.getClass() != object.getClass()) {
         return false;
      }
      AminoAcidSequenceImpl other = (AminoAcidSequenceImpl)object;
      if (offset != other.offset) {
         return false;
      }
      if (proteinId == null) {
         if (other.proteinId != null) {
            return false;
         }
      } else if (!proteinId.equals(other.proteinId)) {
         return false;
      }
      if (!Arrays.equals(reference, other.reference)) {
         return false;
      }
      if (referenceRegion == null) {
         if (other.referenceRegion != null) {
            return false;
         }
      } else if (!referenceRegion.equals(other.referenceRegion)) {
         return false;
      }
      if (variants == null) {
         if (other.variants != null) {
            return false;
         }
      } else if (!variants.equals(other.variants)) {
         return false;
      }
      return true;
   }

   public String getProteinId() {
      return proteinId;
   }
}
