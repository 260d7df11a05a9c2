/*
 * Holds a list of DuplSeqAnalysisEntry objects and a duplication-count distribution, which is
 * always stored as IndexedCounts. The constructors accept the distribution either ready-made or as
 * a FrequencyDistribution to convert, and the getter converts it back on each call. Content
 * comparison checks the distribution and then the entries pair by pair in list order.
 * Serialization follows the same value-object and REPLACER pattern as the other analyses.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.math.FrequencyDistribution;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCounts;
import com.zalvevio.api.free.datatypes.bioinformatics.stats.IndexedCountsTools;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.sequences.qc.DuplSeqAnalysisValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public class DuplSeqAnalysis implements Replaceable {
  private final List<DuplSeqAnalysisEntry> duplSeqAnalysisEntries;
  private final IndexedCounts duplicationCountDistribution;

  DuplSeqAnalysis(List<DuplSeqAnalysisEntry> duplSeqAnalysisEntries, IndexedCounts duplicationCountDistribution) {
    this.duplSeqAnalysisEntries = duplSeqAnalysisEntries;
    this.duplicationCountDistribution = duplicationCountDistribution;
  }

  DuplSeqAnalysis(List<DuplSeqAnalysisEntry> duplSeqAnalysisEntries, FrequencyDistribution duplicationCountDistribution) {
    this.duplSeqAnalysisEntries = duplSeqAnalysisEntries;
    // The FrequencyDistribution is converted here, so both constructors leave the field as
    // IndexedCounts.
    this.duplicationCountDistribution = IndexedCountsTools.getIndexedCountsFor(duplicationCountDistribution);
  }

  public List<DuplSeqAnalysisEntry> getDuplSeqAnalysisEntries() {
    return duplSeqAnalysisEntries;
  }

  public FrequencyDistribution getDuplicationCountDistribution() {
    // Converts the stored IndexedCounts through asFrequencyDistribution at every call instead of
    // keeping a FrequencyDistribution field.
    return duplicationCountDistribution.asFrequencyDistribution();
  }

  public boolean sameContentsAs(DuplSeqAnalysis other) {
    if(!duplicationCountDistribution.sameContentsAs(other.duplicationCountDistribution)){
      return false;
    }
    if (!sameContentsAs(duplSeqAnalysisEntries, other.duplSeqAnalysisEntries)) {
      return false;
    }
    return true;
  }

  private boolean sameContentsAs(List<DuplSeqAnalysisEntry> entries, List<DuplSeqAnalysisEntry> others) {
    // Sizes are checked first, which lets the loop below call other.next() without checking
    // hasNext on the second iterator.
    if (entries.size() != others.size()) {
      return false;
    }
    Iterator<DuplSeqAnalysisEntry> iterator = entries.iterator();
    Iterator<DuplSeqAnalysisEntry> other = others.iterator();
    while(iterator.hasNext()){
      DuplSeqAnalysisEntry entry = iterator.next();
      DuplSeqAnalysisEntry otherEntry = other.next();
      // Order matters: [a, b] compared with [b, a] fails at the first pair unless a and b have the
      // same contents.
      if(!entry.sameContentsAs(otherEntry)){
        return false;
      }
    }
    return true;
  }

  public DuplSeqAnalysis createObject() {
    // Only the list is new; the entries and the distribution object are shared with this analysis.
    return new DuplSeqAnalysis(new ArrayList<DuplSeqAnalysisEntry>(duplSeqAnalysisEntries), duplicationCountDistribution);
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    DuplSeqAnalysisValue value = new DuplSeqAnalysisValue();
    value.duplSeqAnalysisEntries = duplSeqAnalysisEntries;
    value.duplicationCountDistribution = duplicationCountDistribution;
    return value;
  }

  @Override
  public void restoreState(Object object) throws ObjectStreamException {
    throw new UnsupportedOperationException();
  }

  public static final Replacer<?> REPLACER = new AbstractReplacer<DuplSeqAnalysisValue>(DuplSeqAnalysis.class, DuplSeqAnalysisValue.class){
    @Override
    public Replaceable getReplacementFor(DuplSeqAnalysisValue value) {
      // Raw List cast: element types are not checked here, so a value holding other elements fails
      // only later, when an element is used as a DuplSeqAnalysisEntry.
      return new DuplSeqAnalysis((List) value.duplSeqAnalysisEntries, (IndexedCounts) value.duplicationCountDistribution);
    }
  };

  public static void addReplacers(Collection<Replacer<?>> list) {
    list.add(REPLACER);
    // Entry replacers go into the same list so that the entries inside the serialized list can be
    // rebuilt too.
    DuplSeqAnalysisEntry.addReplacers(list);
  }
}
