/*
 * Holds three quality results, all stored as IndexedCounts: a sequence-quality distribution, a
 * list of base-quality distributions and a quality-coverage distribution. The
 * FrequencyDistribution constructor converts each input, mapping the list element by element, and
 * delegates to the IndexedCounts constructor, which null-checks all three. Getters convert back to
 * FrequencyDistribution at each call, and the list getter builds a mapped list. Content comparison
 * uses equals on the list and on both distributions. Serialization writes a QualityAnalysisValue,
 * which REPLACER rebuilds.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.IterableTools;
import com.zalvevio.api.base.util.Mapper;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCountsTools;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.sequences.qc.QualityAnalysisValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class QualityAnalysis implements Replaceable {
  private final IndexedCounts seqQualityDistribution;
  private final List<IndexedCounts> baseQualityDistributions;
  private final IndexedCounts qualityCoverageDistribution;

  QualityAnalysis(FrequencyDistribution seqQualityDistribution, List<FrequencyDistribution> baseQualityDistributions, FrequencyDistribution qualityCoverageDistribution) {
    // Java evaluates all three conversions before delegating, so a null input reaches
    // IndexedCountsTools or toListOfIndexedCounts before the null check below runs.
    this(IndexedCountsTools.getIndexedCountsFor(seqQualityDistribution), toListOfIndexedCounts(baseQualityDistributions), IndexedCountsTools.getIndexedCountsFor(qualityCoverageDistribution));
  }
  QualityAnalysis(IndexedCounts seqQualityDistribution, List<IndexedCounts> baseQualityDistributions, IndexedCounts qualityCoverageDistribution) {
    Null.check(new Object[]{seqQualityDistribution, baseQualityDistributions, qualityCoverageDistribution});
    this.seqQualityDistribution = seqQualityDistribution;
    this.baseQualityDistributions = baseQualityDistributions;
    this.qualityCoverageDistribution = qualityCoverageDistribution;
  }

  private static List<IndexedCounts> toListOfIndexedCounts(List<FrequencyDistribution> frequencyDistributions){
    return IterableTools.getMappedList(frequencyDistributions, new Mapper<FrequencyDistribution, IndexedCounts>() {
      @Override
      public IndexedCounts getMappingOf(FrequencyDistribution value) {
        return IndexedCountsTools.getIndexedCountsFor(value);
      }
    });
  }

  public FrequencyDistribution getSeqQualityDistribution() {
    return seqQualityDistribution.asFrequencyDistribution();
  }

  public List<FrequencyDistribution> getBaseQualityDistributions() {
    // The stored list holds IndexedCounts, so callers receive the objects produced by
    // asFrequencyDistribution, never the stored elements.
    return IterableTools.getMappedList(baseQualityDistributions, new Mapper<IndexedCounts, FrequencyDistribution>() {
      @Override
      public FrequencyDistribution getMappingOf(IndexedCounts value) {
        return value.asFrequencyDistribution();
      }
    });
  }

  public FrequencyDistribution getQualityCoverageDistribution() {
    return qualityCoverageDistribution.asFrequencyDistribution();
  }

  public QualityAnalysis createObject() {
    // Only the outer list is new; every IndexedCounts object, including the list's elements, is
    // shared with this analysis.
    return new QualityAnalysis(seqQualityDistribution, new ArrayList<IndexedCounts>(baseQualityDistributions), qualityCoverageDistribution);
  }

  public boolean sameContentsAs(QualityAnalysis other) {
    // List.equals requires equal sizes and equal elements in the same order, so the base-quality
    // distributions must match position by position.
    if (!baseQualityDistributions.equals(other.baseQualityDistributions)) {
      return false;
    }
    // The two single distributions are compared with IndexedCounts.equals rather than
    // sameContentsAs.
    if (!qualityCoverageDistribution.equals(other.qualityCoverageDistribution)) {
      return false;
    }
    if (!seqQualityDistribution.equals(other.seqQualityDistribution)) {
      return false;
    }
    return true;
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    QualityAnalysisValue value = new QualityAnalysisValue();
    value.seqQualityDistribution = seqQualityDistribution;
    value.baseQualityDistributions = baseQualityDistributions;
    value.qualityCoverageDistribution = qualityCoverageDistribution;
    return value;
  }

  @Override
  public void restoreState(Object object) throws ObjectStreamException {
    throw new UnsupportedOperationException();
  }

  public static final Replacer<?> REPLACER = new AbstractReplacer<QualityAnalysisValue>(QualityAnalysis.class, QualityAnalysisValue.class){
    @Override
    public Replaceable getReplacementFor(QualityAnalysisValue value) {
      // Raw List cast: element types are not checked here, but the constructor still null-checks
      // all three fields.
      return new QualityAnalysis((IndexedCounts) value.seqQualityDistribution, (List) value.baseQualityDistributions, (IndexedCounts) value.qualityCoverageDistribution);
    }
  };

  public static void addReplacers(Collection<Replacer<?>> list) {
    // No nested replacers are registered here, unlike in DuplSeqAnalysis and KmerAnalysis.
    list.add(REPLACER);
  }
}
