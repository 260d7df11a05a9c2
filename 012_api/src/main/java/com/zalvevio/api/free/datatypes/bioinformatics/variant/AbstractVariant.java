/*
 * Holds the state shared by concrete variant types: one sequence alteration, a zygosity (Unknown
 * until set), a linkage group, a set of database cross-reference strings and key/value annotations
 * from the parent class. Every mutator calls checkModifiable first, so after makeUnmodifiable the
 * object only allows reading. Subclasses supply createObjectInner and use copyFields to fill a
 * fresh instance. For persistence they move the same fields to and from the two value-object forms
 * through the restoreState and writeReplace helpers. getEstimatedSizeInBytes adds up a rough
 * memory cost from annotations, cross-references and the alteration span.
 */
package com.zalvevio.api.free.datatypes.bioinformatics.variant;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.AbstractAnnotatable;
import com.zalvevio.api.free.datatypes.lazyreference.EstimateSize;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.bioinformatics.variant.AbstractVariantValue;
import com.zalvevio.data.bioinformatics.variant.AbstractVariantValue2;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;

public abstract class AbstractVariant extends AbstractAnnotatable implements Variant, SizeEstimateable {

  private static final int BASE_SIZE = 9 * 30;
  private static final int ANNOTATIONS_BASE_SIZE = 30;
  private SequenceAlteration sequenceAlteration;
  private Zygosity zygosity;
  private LinkageGroup linkageGroup;
  /**
   * Holds the shared immutable empty set whenever there are no cross-references, and a
   * LinkedHashSet that keeps insertion order otherwise.
   */
  private Set<String> dbXrefs;
  private transient boolean unmodifiable = false;

  /**
   * Both arguments are required, while zygosity starts as Unknown and the cross-references start
   * as the shared empty set.
   */
  public AbstractVariant(SequenceAlteration sequenceAlteration, LinkageGroup linkageGroup) {
    if (sequenceAlteration == null || linkageGroup == null) {
      throw new IllegalArgumentException("Sequence alteration or linkage group not allowed to be null.");
    }
    this.sequenceAlteration = sequenceAlteration;
    this.zygosity = Zygosity.Unknown;
    this.linkageGroup = linkageGroup;
    this.dbXrefs = Collections.emptySet();
  }

  /**
   * Leaves every field unset, for use by subclasses that fill the state afterwards through
   * copyFields or restoreStateAbstractVariant.
   */
  protected AbstractVariant() {
  }

  @Override
  public SequenceAlteration getSequenceAlteration() {
    return sequenceAlteration;
  }

  @Override
  public Zygosity getZygosity() {
    return zygosity;
  }

  @Override
  public void setZygosity(Zygosity zygosity) {
    checkModifiable();
    this.zygosity = Objects.requireNonNull(zygosity, "zygosity");
  }

  @Override
  public LinkageGroup getLinkageGroup() {
    return linkageGroup;
  }

  @Override
  public boolean addDbXref(String dbXref) {
    checkModifiable();
    // The shared empty set cannot be changed, so the first add swaps in a real set before adding.
    if (dbXrefs.isEmpty()) {
      dbXrefs = new LinkedHashSet<>(4);
    }
    return dbXrefs.add(dbXref);
  }

  @Override
  public boolean removeDbXref(String dbXref) {
    checkModifiable();
    boolean isRemoved = dbXrefs.remove(dbXref);
    // Going back to the shared empty set once the last entry is gone keeps the rule that an empty
    // field is always the immutable empty set.
    if (isRemoved && dbXrefs.isEmpty()) {
      dbXrefs = Collections.emptySet();
    }
    return isRemoved;
  }

  @Override
  public Set<String> getDbXrefs() {
    // The returned view is read-only, so callers must use addDbXref and removeDbXref, which
    // enforce checkModifiable.
    return Collections.unmodifiableSet(dbXrefs);
  }

  @Override
  public final Variant createObject() {
    return createObjectInner();
  }

  @Override
  public void addAnnotation(Object key, Object value) {
    checkModifiable();
    super.addAnnotation(key, value);
  }

  @Override
  public void addAnnotations(List<ClcKeyValue> keyValuePairs) {
    checkModifiable();
    super.addAnnotations(keyValuePairs);
  }

  @Override
  public void removeAnnotation(Object key) {
    checkModifiable();
    super.removeAnnotation(key);
  }

  @Override
  public void setAnnotation(Object key, Object value) {
    checkModifiable();
    super.setAnnotation(key, value);
  }

  protected abstract Variant createObjectInner();

  /**
   * Deep-copies the alteration and the linkage group through their own createObject, and gives the
   * copy its own cross-reference set. The annotation array is cloned, so the copy can add or
   * remove pairs independently, but the key and value objects are shared.
   */
  protected void copyFields(AbstractVariant variant) {
    variant.sequenceAlteration = sequenceAlteration.createObject();
    variant.zygosity = zygosity;
    variant.dbXrefs = dbXrefs.isEmpty() ? Collections.emptySet() : new LinkedHashSet<>(dbXrefs);
    variant.linkageGroup = linkageGroup != null ? linkageGroup.createObject() : null;
    variant.annotations = (Object[])getAnnotationsForReading().clone();
    variant.annotationCount = annotationCount;
  }

  /**
   * The zygosity is stored as a constant name and turned back with valueOf, the reverse of name()
   * in writeReplaceAbstractVariant.
   */
  protected final void restoreStateAbstractVariant(AbstractVariantValue value) {
    sequenceAlteration = (SequenceAlteration) value.sequenceAlteration;
    zygosity = Zygosity.valueOf(value.zygosity);
    linkageGroup = (LinkageGroup) value.linkageGroup;
    dbXrefs = Null.isEmpty(value.dbXrefs) ? Collections.emptySet() : value.dbXrefs;
    // A null annotation array stands for the NO_ANNOTATIONS sentinel. The array holds key/value
    // pairs, so an array of length 6 gives an annotationCount of 3.
    annotations = value.annotations == null ? NO_ANNOTATIONS : value.annotations;
    annotationCount = annotations.length / 2;
  }

  protected final void restoreStateAbstractVariant(AbstractVariantValue2 value) {
    sequenceAlteration = (SequenceAlteration) value.sequenceAlteration;
    zygosity = Zygosity.valueOf(value.zygosity);
    linkageGroup = (LinkageGroup) value.linkageGroup;
    dbXrefs = Null.isEmpty(value.dbXrefs) ? Collections.emptySet() : value.dbXrefs;
    annotations = value.annotations == null ? NO_ANNOTATIONS : value.annotations;
    annotationCount = annotations.length / 2;
  }

  protected final void writeReplaceAbstractVariant(AbstractVariantValue value) {
    value.sequenceAlteration = sequenceAlteration;
    value.zygosity = zygosity.name();
    value.linkageGroup = linkageGroup;
    value.dbXrefs = dbXrefs;
    Object[] readOnlyAnnotations = getAnnotationsForReading();
    // The sentinel is written as null so that the restore methods can map it back to
    // NO_ANNOTATIONS.
    value.annotations = readOnlyAnnotations == NO_ANNOTATIONS ? null : readOnlyAnnotations;
  }

  protected final void writeReplaceAbstractVariant(AbstractVariantValue2 value) {
    value.sequenceAlteration = sequenceAlteration;
    value.zygosity = zygosity.name();
    value.linkageGroup = linkageGroup;
    value.dbXrefs = dbXrefs;
    Object[] readOnlyAnnotations = getAnnotationsForReading();
    value.annotations = readOnlyAnnotations == NO_ANNOTATIONS ? null : readOnlyAnnotations;
  }

  @Override
  public int getEstimatedSizeInBytes() {
    // Only annotation values are measured (odd slots); keys count just as references. Example with
    // reference size r, two annotations (array length 4) and one cross-reference x: size(values) +
    // 30 + 4r, plus size(x) + 16 + 30 + r, plus BASE_SIZE, plus end minus start.
    int refSize = SizeUnit.REFERENCES.toBytes(1);
    int sizeOfAnnotations = 0;
    Object[] annotations = getAnnotationsForReading();
    if (annotations != NO_ANNOTATIONS) {
      for (int i = 0; i < annotations.length; i += 2) {
        Object value = annotations[i + 1];
        sizeOfAnnotations += EstimateSize.of(value);
      }
      sizeOfAnnotations += ANNOTATIONS_BASE_SIZE + refSize * annotations.length;
    }
    int sizeOfDbXrefs = 0;
    for (String dbXref : dbXrefs) {
      sizeOfDbXrefs += EstimateSize.of(dbXref) + 16;
    }
    // This base cost and the per-entry reference cost are added even when there are no
    // cross-references.
    sizeOfDbXrefs += ANNOTATIONS_BASE_SIZE + refSize * dbXrefs.size();
    return BASE_SIZE + sizeOfAnnotations + sizeOfDbXrefs + (sequenceAlteration.end - sequenceAlteration.start);
  }

  /**
   * One-way switch: the code offers no way to turn modification back on for this instance.
   */
  public void makeUnmodifiable() {
    unmodifiable = true;
  }

  /**
   * Called first by every mutator, so a refused change leaves the state as it was.
   */
  protected void checkModifiable() {
    if (unmodifiable) {
      throw new UnsupportedOperationException("Cannot modify variants you get from a VariantTrack. To change a variant you have to copy the variant using .CreateObject(), modify it, and add it to a new VariantTrack");
    }
  }
}
