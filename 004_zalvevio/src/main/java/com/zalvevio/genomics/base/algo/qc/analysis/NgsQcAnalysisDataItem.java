/*
 * Holds one QC result as an immutable bundle of two counters and four analysis objects, all set
 * once in the constructor. Equality compares the two numbers and then asks each analysis for
 * sameContentsAs, while the hash mixes the analyses' own hashCode values. For serialization the
 * item is swapped for a NgsQcAnalysisDataItemValue with the same six fields, and REPLACER turns
 * such a value back into an item. addReplacers registers that replacer together with those of the
 * four analysis types, which the nested objects need in order to be rebuilt.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.api.base.util.Null;
import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.sequences.qc.NgsQcAnalysisDataItemValue;

import java.io.ObjectStreamException;
import java.util.Collection;

public final class NgsQcAnalysisDataItem implements Replaceable {
  private final int maxConsideredSequenceLength;
  private final long cumSeqLengthsInInputSeqLists;
  private final BasicAnalysis basicAnalysis;
  private final QualityAnalysis qualityAnalysis;
  private final KmerAnalysis kmerAnalysis;
  private final DuplSeqAnalysis duplSeqAnalysis;


  public int getMaxConsideredSequenceLength() {
    return maxConsideredSequenceLength;
  }

  public long getCumSeqLengthsInInputSeqLists() {
    return cumSeqLengthsInInputSeqLists;
  }

  public BasicAnalysis getBasicAnalysis() {
    return basicAnalysis;
  }

  public QualityAnalysis getQualityAnalysis() {
    return qualityAnalysis;
  }

  public KmerAnalysis getKmerAnalysis() {
    return kmerAnalysis;
  }

  public DuplSeqAnalysis getDuplSeqAnalysis() {
    return duplSeqAnalysis;
  }

  public NgsQcAnalysisDataItem(int maxConsideredSequenceLength, long cumSeqLengthsInInputSeqLists, BasicAnalysis basicAnalysis, QualityAnalysis qualityAnalysis, KmerAnalysis kmerAnalysis, DuplSeqAnalysis duplSeqAnalysis) {
    // The four analyses go through Null.check before any field is assigned; hashCode and equals
    // later dereference all four without null tests.
    Null.check(new Object[]{basicAnalysis, qualityAnalysis, kmerAnalysis, duplSeqAnalysis});
    this.maxConsideredSequenceLength = maxConsideredSequenceLength;
    this.cumSeqLengthsInInputSeqLists = cumSeqLengthsInInputSeqLists;
    this.basicAnalysis = basicAnalysis;
    this.qualityAnalysis = qualityAnalysis;
    this.kmerAnalysis = kmerAnalysis;
    this.duplSeqAnalysis = duplSeqAnalysis;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + basicAnalysis.hashCode();
    // Folds the long into an int by XORing its high and low halves: for 4294967298 (2^32 + 2) the
    // high half is 1 and the low half is 2, which gives 3.
    result = prime * result + (int) (cumSeqLengthsInInputSeqLists ^ (cumSeqLengthsInInputSeqLists >>> 32));
    result = prime * result + duplSeqAnalysis.hashCode();
    result = prime * result + kmerAnalysis.hashCode();
    result = prime * result + maxConsideredSequenceLength;
    result = prime * result + qualityAnalysis.hashCode();
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    // Uses an exact class match rather than instanceof; because the class is final, this only
    // rejects objects of other types.
    if (getClass() != obj.getClass())
      return false;
    NgsQcAnalysisDataItem other = (NgsQcAnalysisDataItem) obj;
    if (maxConsideredSequenceLength != other.maxConsideredSequenceLength)
      return false;
    if (cumSeqLengthsInInputSeqLists != other.cumSeqLengthsInInputSeqLists)
      return false;
    // Analyses are compared by content through sameContentsAs, not equals; the cheap primitive
    // checks above run first so they can stop the comparison early.
    if (!basicAnalysis.sameContentsAs(other.basicAnalysis))
      return false;
    if (!duplSeqAnalysis.sameContentsAs(other.duplSeqAnalysis))
      return false;
    if (!kmerAnalysis.sameContentsAs(other.kmerAnalysis))
      return false;
    if (!qualityAnalysis.sameContentsAs(other.qualityAnalysis))
      return false;
    return true;
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
     // Java serialization writes this value object in place of the item. restoreState below always
     // throws UnsupportedOperationException, so rebuilding goes through REPLACER instead.
     NgsQcAnalysisDataItemValue value = new NgsQcAnalysisDataItemValue();
     value.maxConsideredSequenceLength = maxConsideredSequenceLength;
     value.cumSeqLengthsInInputSeqLists = cumSeqLengthsInInputSeqLists;
     value.basicAnalysis = basicAnalysis;
     value.qualityAnalysis = qualityAnalysis;
     value.kmerAnalysis = kmerAnalysis;
     value.duplSeqAnalysis = duplSeqAnalysis;
     return value;
  }

  @Override
  public void restoreState(Object object) throws ObjectStreamException {
    throw new UnsupportedOperationException();
  }

  public static final Replacer<?> REPLACER = new AbstractReplacer<NgsQcAnalysisDataItemValue>(NgsQcAnalysisDataItem.class, NgsQcAnalysisDataItemValue.class){
    @Override
    public Replaceable getReplacementFor(NgsQcAnalysisDataItemValue value) {
      // Casts each value field back to its analysis type, so a field holding another type throws
      // ClassCastException. The constructor runs again, so the null check also applies to
      // deserialized data.
      return new NgsQcAnalysisDataItem(value.maxConsideredSequenceLength, value.cumSeqLengthsInInputSeqLists, (BasicAnalysis) value.basicAnalysis, (QualityAnalysis) value.qualityAnalysis, (KmerAnalysis) value.kmerAnalysis, (DuplSeqAnalysis) value.duplSeqAnalysis);
    }
  };

  public static void addReplacers(Collection<Replacer<?>> list) {
    // Component replacers are added after this one, so a caller passing one list gets every
    // replacer needed to rebuild a full item, including the entry types that DuplSeqAnalysis and
    // KmerAnalysis register.
    list.add(REPLACER);
    BasicAnalysis.addReplacers(list);
    QualityAnalysis.addReplacers(list);
    KmerAnalysis.addReplacers(list);
    DuplSeqAnalysis.addReplacers(list);
  }

}
