/*
 * Reads Variants from a TrackCursor and returns them in lists, one list for each type group among
 * variants that have exactly the same start and end. Variants at one region collect in a map keyed
 * by the type of each group's first variant. Reading the first variant at a different region ends
 * collection and parks that variant in currentVariant. next() then returns the region's groups one
 * at a time in a fixed type precedence. Only after the last group is returned does the parked
 * variant seed the map for the next region.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Groups Variants of the various Alteration Types seperately
 *
 */
public class GroupedByTypeVariantOverlapIterator implements Iterator<List<Variant>> {

  //Define member variables:
  private TrackCursor<Variant> cursor;
  /**
   * Groups of the region being collected. All lists share one start and end, and each key is the
   * type of its list's first variant.
   */
  private Map<SequenceAlterationType,List<Variant>> candidateVariants = null;
  /**
   * True once the region is complete or while groups of it remain after a report; next() then
   * returns a group without reading the cursor.
   */
  private boolean reportVariants = false;
  private Variant currentVariant = null;

  /**
   * Constructor
   * @param cursor
   */
  public GroupedByTypeVariantOverlapIterator(TrackCursor<Variant> cursor) {
    //Set the cursor in the specified VariantTrack:
    this.cursor = cursor;
    //Init the candidate Collection of Variants:
    this.candidateVariants = new HashMap<SequenceAlterationType,List<Variant>>();
    //Start the process of finding a number of Variants to report:
    if(this.cursor.hasNext()) {
      findNext();
    }
  }

  @Override
  public boolean hasNext() {
    return !this.candidateVariants.isEmpty() || this.cursor.hasNext();
  }

  @Override
  public List<Variant> next() {
    // Example: the cursor gives A SNV [10,11], B REFERENCE_SNV [10,11], C DELETION [10,11] and D
    // INSERTION [20,20]. The constructor holds {SNV:[A]}. This loop adds B to SNV and C as
    // DELETION, then reads D, parks it and stops. DELETION outranks SNV, so [C] is returned. The
    // next call skips the loop and returns [A,B]. The call after that returns the list made from
    // D.
    if(!this.reportVariants) {
      //Process while holding the cursor and not reporting a set of Variants:
      while(this.cursor.hasNext() && !this.reportVariants) {
        findNext();
      }
    }
    //Return a list that can be reported:
    final List<Variant> listToReport = getListOfVariantsToReturn();

    // Must follow the choice so that a group is not returned twice and the parked variant can move
    // in once the map runs empty.
    removeReportedListFromCandidateListAndUpdateList( listToReport );

    return listToReport;
  }

  private void removeReportedListFromCandidateListAndUpdateList(final List<Variant> listToReport) {
    // The first element's type is the list's key, because a key always comes from the variant that
    // opened the group and later variants are only appended.
    this.candidateVariants.remove(listToReport.get(0).getSequenceAlteration().getType());

    this.reportVariants = !this.candidateVariants.isEmpty();

    // The parked variant starts the next region only when this region is fully reported.
    // reportVariants is already false here, so the next call reads on.
    if(this.candidateVariants.isEmpty() && this.currentVariant != null) {
      Variant v = this.currentVariant.createObject();
      this.currentVariant = null;
      this.candidateVariants.put(v.getSequenceAlteration().getType(), CreateList.of(v));
    }

  }

  /**
   * Reads one variant and either adds it to the current region or, if its start or end differs,
   * parks it and flags the region as ready to report.
   */
  private void findNext() {
    //Get the next variant on the cursor:
      Variant variant = this.cursor.next().get();
      //Now, we have a set of available variants to compare with:
      this.reportVariants = false;
      //Compare the first Variant in the collection to the new one:
      if(this.candidateVariants.isEmpty()) {
        this.candidateVariants.put(variant.getSequenceAlteration().getType(), CreateList.of(variant));
      } else {
        SequenceAlterationType existingType = null;
        // Any key serves as the reference, since all groups share the same start and end.
        final Iterator it = this.candidateVariants.keySet().iterator();
        if(it.hasNext()) {
          SequenceAlterationType type = (SequenceAlterationType)it.next();
          existingType = type;
        }
        if(!compareRegions(variant, this.candidateVariants.get(existingType).get(0))) {
          //Specify we should report the variants and return to report:
          this.currentVariant = variant;
          this.reportVariants = true;
        } else {
          //Search for an existing AlterationType:
          SequenceAlterationType similarTypeIfExists = this.getSimilarTypeIfExists(variant);

          // A REFERENCE_SNV that arrives after an SNV joins the SNV list, so the list keeps the
          // type that came first.
          if(similarTypeIfExists != null) {
            this.candidateVariants.get(similarTypeIfExists).add(variant);
          } else {
            this.candidateVariants.put(variant.getSequenceAlteration().getType(), CreateList.of(variant));
          }
        }
      }

  }

  /**
   * Returns the key of the group the variant belongs to, or null so the caller opens a new group.
   */
  private SequenceAlterationType getSimilarTypeIfExists(final Variant variant) {
    for(final Map.Entry<SequenceAlterationType,List<Variant>> entry : this.candidateVariants.entrySet()) {
      final SequenceAlterationType key = entry.getKey();
      if(this.compareVariantTypeAndType(variant, key)) {
        return key;
      }
    }
    return null;
  }

  /**
   * Picks the group by type precedence, so insertions at a region come out before deletions, then
   * SNVs, replacements and MNVs.
   */
  private List<Variant> getListOfVariantsToReturn() {
    final Set<SequenceAlterationType> keySet = this.candidateVariants.keySet();
    //Precedence order: INSERTION, REFERENCE_INSERTION, DELETION, SNV, REFERENCE_SNV, REPLACEMENT, REFERENCE_MNV, MNV
    if(keySet.contains(SequenceAlterationType.INSERTION)) {
      return this.candidateVariants.get(SequenceAlterationType.INSERTION);
    }
    if(keySet.contains(SequenceAlterationType.REFERENCE_INSERTION)) {
      return this.candidateVariants.get(SequenceAlterationType.REFERENCE_INSERTION);
    }
    if(keySet.contains(SequenceAlterationType.DELETION)) {
      return this.candidateVariants.get(SequenceAlterationType.DELETION);
    }
    if(keySet.contains(SequenceAlterationType.SNV)) {
      return this.candidateVariants.get(SequenceAlterationType.SNV);
    }
    if(keySet.contains(SequenceAlterationType.REFERENCE_SNV)) {
      return this.candidateVariants.get(SequenceAlterationType.REFERENCE_SNV);
    }
    if(keySet.contains(SequenceAlterationType.REPLACEMENT)) {
      return this.candidateVariants.get(SequenceAlterationType.REPLACEMENT);
    }
    if(keySet.contains(SequenceAlterationType.REFERENCE_MNV)) {
      return this.candidateVariants.get(SequenceAlterationType.REFERENCE_MNV);
    }
    if(keySet.contains(SequenceAlterationType.MNV)) {
      return this.candidateVariants.get(SequenceAlterationType.MNV);
    }
    return null;
  }

  @Override
  public void remove() {
    throw new UnsupportedOperationException();
  }




  /**
   * Two variants share a region only if both start and end are equal. A null on either side counts
   * as different, which makes findNext park the new variant.
   */
  private boolean compareRegions(final Variant variant1, final Variant variant2) {
    if( (variant1 != null) && (variant2!=null) ) {
      //There are maybe reference Alternate types..
      final SequenceAlteration sequenceAlteration = variant1.getSequenceAlteration();
      final SequenceAlteration sequenceAlteration2= variant2.getSequenceAlteration();
      return ((sequenceAlteration.getStart()==sequenceAlteration2.getStart())&&(sequenceAlteration.getEnd()==sequenceAlteration2.getEnd()));
    }
    return false;
  }

  /**
   * True for equal types and for the pairs SNV/REFERENCE_SNV, MNV/REFERENCE_MNV and
   * INSERTION/REFERENCE_INSERTION in either order. Any other mix, or a null argument, gives false.
   * For example, DELETION against DELETION is true and DELETION against REPLACEMENT is false.
   */
  private boolean compareVariantTypeAndType(final Variant v, final SequenceAlterationType type) {
    if( (v != null) && (type != null) ) {
      final SequenceAlterationType type1 = v.getSequenceAlteration().getType();
      //Does the Type related to the Data match?
      if(type1.equals(type)) {
        return true;
      } else if(type1.equals(SequenceAlterationType.REFERENCE_SNV)||type1.equals(SequenceAlterationType.SNV)) {
        if( type.equals(SequenceAlterationType.REFERENCE_SNV) || type.equals(SequenceAlterationType.SNV)) {
          return true;
        }
      } else if(type1.equals(SequenceAlterationType.REFERENCE_MNV)||type1.equals(SequenceAlterationType.MNV)) {
        if( type.equals(SequenceAlterationType.REFERENCE_MNV) || type.equals(SequenceAlterationType.MNV)) {
          return true;
        }
      } else if(type1.equals(SequenceAlterationType.REFERENCE_INSERTION)||type1.equals(SequenceAlterationType.INSERTION)) {
        if( type.equals(SequenceAlterationType.REFERENCE_INSERTION) || type.equals(SequenceAlterationType.INSERTION)) {
          return true;
        }
      }
    }
    return false;
  }

}
