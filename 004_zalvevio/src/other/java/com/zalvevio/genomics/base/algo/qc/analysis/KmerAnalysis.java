/*
 * Holds a k-mer result: the length k, a list of KmerAnalysisEntry objects and a coverage
 * distribution kept as IndexedCounts. Both constructors end in the IndexedCounts one, which
 * null-checks the list and the distribution, and the getter converts the counts back to a
 * FrequencyDistribution on each call. sameContentsAs compares the entries pairwise in list order,
 * then the distribution, then k. Serialization writes a KmerAnalysisValue, which REPLACER rebuilds
 * through the same constructor.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCountsTools;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.sequences.qc.KmerAnalysisValue;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.KmerAnalysisEntry;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class KmerAnalysis implements Replaceable {
  private final int kmerLength;
  private final List<KmerAnalysisEntry> kmerAnalysisEntries;
  private final IndexedCounts kmerCoverageDistribution;

  KmerAnalysis(int kmerLength, List<KmerAnalysisEntry> kmerAnalysisEntries, FrequencyDistribution kmerCoverageDistribution) {
    // Converts the distribution first and then delegates, so both construction paths share the
    // null check below.
    this(kmerLength, kmerAnalysisEntries, IndexedCountsTools.getIndexedCountsFor(kmerCoverageDistribution));
  }
  KmerAnalysis(int kmerLength, List<KmerAnalysisEntry> kmerAnalysisEntries, IndexedCounts kmerCoverageDistribution) {
    Null.check(new Object[]{kmerAnalysisEntries, kmerCoverageDistribution});
    this.kmerAnalysisEntries = kmerAnalysisEntries;
    this.kmerCoverageDistribution = kmerCoverageDistribution;
    this.kmerLength = kmerLength;
  }

  public int getKmerLength() {
    return kmerLength;
  }

  public List<KmerAnalysisEntry> getKmerAnalysisEntries() {
    return kmerAnalysisEntries;
  }

  public FrequencyDistribution getKmerCoverageDistribution() {
    return kmerCoverageDistribution.asFrequencyDistribution();
  }

  public boolean sameContentsAs(KmerAnalysis other) {
    // The checks run in this order and stop at the first difference found.
    if (!sameContentsAs(kmerAnalysisEntries, other.kmerAnalysisEntries)) {
      return false;
    }
    if (!kmerCoverageDistribution.sameContentsAs(other.kmerCoverageDistribution)) {
      return false;
    }
    if (kmerLength != other.kmerLength) {
      return false;
    }
    return true;
  }

  private boolean sameContentsAs(List<KmerAnalysisEntry> entries, List<KmerAnalysisEntry> others) {
    // The size check guards the loop: with equal sizes, the second iterator cannot run out while
    // the first still has elements.
    if (entries.size() != others.size()) {
      return false;
    }
    Iterator<KmerAnalysisEntry> iterator = entries.iterator();
    Iterator<KmerAnalysisEntry> other = others.iterator();
    while(iterator.hasNext()){
      KmerAnalysisEntry entry = iterator.next();
      KmerAnalysisEntry otherEntry = other.next();
      // Entries are compared position by position, so lists holding the same entries in another
      // order count as different.
      if(!entry.sameContentsAs(otherEntry)){
        return false;
      }
    }
    return true;
  }

  public KmerAnalysis createObject() {
    // Copies the entry list into a new ArrayList but shares the entries and the IndexedCounts
    // object.
    return new KmerAnalysis(kmerLength, new ArrayList<KmerAnalysisEntry>(kmerAnalysisEntries), kmerCoverageDistribution);
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    KmerAnalysisValue value = new KmerAnalysisValue();
    value.kmerLength = kmerLength;
    value.kmerAnalysisEntries = kmerAnalysisEntries;
    value.kmerCoverageDistribution = kmerCoverageDistribution;
    return value;
  }

  @Override
  public void restoreState(Object object) throws ObjectStreamException {
    throw new UnsupportedOperationException();
  }

  public static final Replacer<?> REPLACER = new AbstractReplacer<KmerAnalysisValue>(KmerAnalysis.class, KmerAnalysisValue.class){
    @Override
    public Replaceable getReplacementFor(KmerAnalysisValue value) {
      // Unchecked raw List cast: the elements are taken as KmerAnalysisEntry without inspection,
      // while the constructor's null check still runs on the rebuilt data.
      return new KmerAnalysis(value.kmerLength, (List) value.kmerAnalysisEntries, (IndexedCounts) value.kmerCoverageDistribution);
    }
  };

  public static void addReplacers(Collection<Replacer<?>> list) {
    list.add(REPLACER);
    // Also adds KmerAnalysisEntry's replacers, because the entry list travels inside the value
    // object.
    KmerAnalysisEntry.addReplacers(list);
  }
}
