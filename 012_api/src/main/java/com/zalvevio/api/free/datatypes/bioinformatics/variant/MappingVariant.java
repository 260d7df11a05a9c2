package com.zalvevio.api.free.datatypes.bioinformatics.variant;

import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.variant.MappingVariantValue;
import com.zalvevio.data.bioinformatics.variant.MappingVariantValue2;
import com.zalvevio.data.persistence.Resolvable;

import java.io.ObjectStreamException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The MappingVariant represents read mapping level statistics, in addition to the state represented by its parent class,
 * AbstractVariant.
 */
public final class MappingVariant extends AbstractVariant implements Replaceable, SizeEstimateable {

  /**
   * Actual count (number of reads containing this variant at this position)
   */
  private Integer count;

  /**
   * Coverage at this position
   */
  private Integer coverage;

  /**
   * Frequency of this variant (percentage containing the variant compared to the total number of reads at this
   * position).
   */
  private Double frequency;

  private Double probability;

  /**
   * Number of "forward" reads containing the variant at this position.
   */
  private Integer forwardCount;

  /**
   * Number of "reverse" reads containing the variant at this position.
   */
  private Integer reverseCount;
  /**
   * Average quality of all reads, which contain this variant
   */
  private Double averageQuality;

  /**
   * Make a new MappingVariant with a dummy linkage group.
   */
  public MappingVariant(SequenceAlteration sequenceAlteration) {
    // The linkage group implementation is looked up by reflection, so this constructor throws a
    // RuntimeException if that lookup fails.
    super(sequenceAlteration, LinkageGroupCreator.createDummyLinkageGroup());
  }

  /**
   * Make a new MappingVariant with the given linkage group.
   */
  public MappingVariant(SequenceAlteration sequenceAlteration, LinkageGroup linkageGroup) {
    super(sequenceAlteration, linkageGroup);
  }

  public MappingVariant(SequenceAlteration sequenceAlteration, Zygosity zygosity, LinkageGroup linkageGroup) {
    super(sequenceAlteration, linkageGroup);
    setZygosity(zygosity);
  }

  /**
   * Set the experimental count.
   */
  public void setCount(Integer countIn) {
    checkModifiable();
    count = countIn;
  }

  /**
   * Get the experimental count.
   */
  public Integer getCount() {
    return count;
  }

  /**
   * Set the experimental coverage.
   */
  public void setCoverage(Integer coverageIn) {
    checkModifiable();
    coverage = coverageIn;
  }

  /**
   * Get the experimental coverage.
   */
  public Integer getCoverage() {
    return coverage;
  }

  /**
   * Set the experimental frequency.
   */
  public void setFrequency(Double frequencyIn) {
    checkModifiable();
    frequency = frequencyIn;
  }

  /**
   * Get the experimental frequency; if none is set, it is computed as a percentage from count and coverage.
   */
  public Double getFrequency() {
    // A stored frequency always wins, even if count or coverage change later. For example, count 3
    // and coverage 12 give 25.0 only while frequency is null.
    if (frequency != null) {
      return frequency;
    } else if (count != null && coverage != null && coverage != 0) {
      // 100.0 forces floating-point division. Zero coverage yields null rather than an infinite or
      // NaN result.
      return 100.0 * count / coverage;
    } else {
      return null;
    }
  }

  /**
   * Set the experimental probability.
   */
  public void setProbability(Double probabilityIn) {
    checkModifiable();
    probability = probabilityIn;
  }

  /**
   * Get the experimental probability.
   */
  public Double getProbability() {
    return probability;
  }

  /**
   * Set the experimental forward count.
   */
  public void setForwardCount(Integer forwardCountIn) {
    checkModifiable();
    forwardCount = forwardCountIn;
  }

  /**
   * Get the experimental forward count.
   */
  public Integer getForwardCount() {
    return forwardCount;
  }

  /**
   * Set the experimental reverse count.
   */
  public void setReverseCount(Integer reverseCountIn) {
    checkModifiable();
    reverseCount = reverseCountIn;
  }

  /**
   * Get the experimental reverse count.
   */
  public Integer getReverseCount() {
    return reverseCount;
  }

  /**
   * Set the experimental average quality. Setting a NaN stores <code>null</code>.
   */
  public void setAverageQuality(Double averageQualityIn) {
    checkModifiable();
    // NaN is stored as null so an undefined quality counts as absent; for example,
    // getMappingVariantValues then drops it.
    if (averageQualityIn != null && Double.isNaN(averageQualityIn)) {
      averageQuality = null;
    } else {
      averageQuality = averageQualityIn;
    }
  }

  /**
   * Get the experimental average quality.
   */
  public Double getAverageQuality() {
    return averageQuality;
  }

  @Override
  protected Variant createObjectInner() {
    // The private constructor skips the reflective linkage group lookup, and base state comes from
    // copyFields.
    MappingVariant mappingVariant = new MappingVariant();
    super.copyFields(mappingVariant);
    mappingVariant.count = count;
    mappingVariant.coverage = coverage;
    mappingVariant.frequency = frequency;
    mappingVariant.averageQuality = averageQuality;
    mappingVariant.probability = probability;
    mappingVariant.forwardCount = forwardCount;
    mappingVariant.reverseCount = reverseCount;
    return mappingVariant;
  }

  /**
   * Returns the mapping statistics as labelled key-value pairs in a fixed order; frequency may be
   * the derived value.
   */
  public List<ClcKeyValue> getMappingVariantValues() {
    List<ClcKeyValue> specialAnnotations = new ArrayList<>();

    // Zygosity is always included and its toString is called directly, so it must not be null
    // here.
    specialAnnotations.add(new ClcKeyValue("Zygosity", getZygosity().toString()));
    specialAnnotations.add(new ClcKeyValue("Count", getCount()));
    specialAnnotations.add(new ClcKeyValue("Coverage", getCoverage()));
    specialAnnotations.add(new ClcKeyValue("Frequency", getFrequency()));
    specialAnnotations.add(new ClcKeyValue("Probability", getProbability()));
    specialAnnotations.add(new ClcKeyValue("Forward read count", getForwardCount()));
    specialAnnotations.add(new ClcKeyValue("Reverse read count", getReverseCount()));
    specialAnnotations.add(new ClcKeyValue("Average quality", getAverageQuality()));

    // Entries with null values are dropped. Stream.toList returns an unmodifiable list in the
    // order added above.
    return specialAnnotations.stream().filter(q -> q.getValue() != null).toList();
  }

  //----------------------- inner class used for creation of Resolvable ---------

  private MappingVariant() {
  }

  /**
   * Resolves the older value format. writeReplace never produces it, so it is only read back.
   */
  public static final Resolvable resolvable = new Resolvable() {
    @Override
    public Class<?> getValueObjectClass() {
      return MappingVariantValue.class;
    }

    @Override
    public Replaceable getReplaceable() {
      return new MappingVariant();
    }
  };

  /**
   * Resolves the current value format, the one writeReplace writes.
   */
  public static final Resolvable RESOLVABLE_2 = new Resolvable() {
    @Override
    public Class<?> getValueObjectClass() {
      return MappingVariantValue2.class;
    }

    @Override
    public Replaceable getReplaceable() {
      return new MappingVariant();
    }
  };

  /**
   * Always writes the MappingVariantValue2 format. A new field must also be handled in both
   * branches of restoreState and in createObjectInner.
   */
  @Override
  public Object writeReplace() throws ObjectStreamException {
    MappingVariantValue2 value = new MappingVariantValue2();
    super.writeReplaceAbstractVariant(value);

    value.count = count;
    value.coverage = coverage;
    value.frequency = frequency;
    value.probability = probability;
    value.forwardCount = forwardCount;
    value.reverseCount = reverseCount;
    value.averageQuality = averageQuality;
    return value;
  }

  /*
   * Both the current and the older serialized value format are accepted; compatibility is maintained at the Java
   * object level, rather than the serialization level.
   */
  public void restoreState(Object o) throws ObjectStreamException {
    // Anything that is not a MappingVariantValue2 is cast to MappingVariantValue, so any other
    // type fails with a ClassCastException.
    if (o instanceof MappingVariantValue2) {
      MappingVariantValue2 value = (MappingVariantValue2) o;
      this.count = value.count;
      this.coverage = value.coverage;
      this.frequency = value.frequency;
      this.probability = value.probability;
      this.forwardCount = value.forwardCount;
      this.reverseCount = value.reverseCount;
      this.averageQuality = value.averageQuality;
      super.restoreStateAbstractVariant(value);
    } else {
      MappingVariantValue o_ = (MappingVariantValue) o;
      this.count = o_.count;
      this.coverage = o_.coverage;
      this.frequency = o_.frequency;
      this.probability = o_.probability;
      this.forwardCount = o_.forwardCount;
      this.reverseCount = o_.reverseCount;
      this.averageQuality = o_.averageQuality;
      super.restoreStateAbstractVariant(o_);
    }
  }

  @Override
  public String toString() {
    return "MappingVariant [sequenceAlteration=" + getSequenceAlteration() + ", count=" + count + ", coverage=" + coverage + ", frequency=" + frequency + ", probability=" + probability + ", forwardCount=" + forwardCount + ", reverseCount=" + reverseCount + ", averageQuality=" + averageQuality + ", zygosity=" + getZygosity() + ", linkageGroup=" + getLinkageGroup() + ", annotations=" + getAnnotations() + "]";
  }

  /**
   * Builds "key=[v1,v2,], " for each key, with trailing separators, for use in toString only.
   */
  private String getAnnotations() {
    String retval = "";

    Set<Object> annotationKeys = getAnnotationKeys();
    for (Object key : annotationKeys) {
      retval += key + "=[";
      for (Object value : getAnnotation(key)) {
        retval += value + ",";
      }
      retval += "], ";
    }
    return retval;
  }

  /**
   * Each boxed field listed below adds one reference to a fixed 40 bytes. Keep the count of 7 in
   * step with the fields.
   */
  @Override
  public int getEstimatedSizeInBytes() {
    /*
     *   Double averageQuality;
     *   Integer forwardCount;
     *   Integer reverseCount;
     *   Integer count;
     *   Integer coverage;
     *   Double frequency;
     *   Double probability;
     */
    return super.getEstimatedSizeInBytes() + 40 + 7 * SizeUnit.REFERENCES.toBytes(1);
  }

  private static class LinkageGroupCreator {
    private static Method createLinkageGroupNone = null;

    /**
     * The implementation class is loaded by name on first use and the method is cached. Any
     * reflection failure is rethrown as a RuntimeException.
     */
    private static LinkageGroup createDummyLinkageGroup() {
      try {
        initReflectionIfNeeded();
        // Invoked with a null target, so createLinkageGroupNone must be a public static method
        // with no parameters.
        return (LinkageGroup) createLinkageGroupNone.invoke(null);
      } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException | ClassNotFoundException | NoSuchMethodException | SecurityException e) {
        throw new RuntimeException("Could not create Linkage Group", e);
      }
    }

    private static void initReflectionIfNeeded() throws ClassNotFoundException, NoSuchMethodException {
      if (createLinkageGroupNone == null) {
        Class<?> linkageGroupImpl = Class.forName("com.zalvevio.api.clc.datatypes.bioinformatics.variant.LinkageGroupImpl");
        createLinkageGroupNone = linkageGroupImpl.getMethod("createLinkageGroupNone");
      }
    }
  }
}
