/*
 * Describes one sequence by name, symbol bytes and a caller-supplied hash code, plus a count that
 * no constructor sets. Identity rests only on the stored hash and the symbol bytes, so name and
 * count never affect equals, hashCode or sameContentsAs. CountThenSymbolComparator orders entries
 * by count and then by their text form. Serialization writes name, symbols and hash into a value
 * object, and REPLACER turns that object back into an entry.
 */
package com.zalvevio.genomics.base.algo.qc.analysis;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.data.bioinformatics.sequences.qc.DuplSeqAnalysisEntryValue;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.DuplSeqAnalysisEntryImmutable;
import com.zalvevio.datatypes.bioinformatics.samplereport.dataitems.symbols.SymbolCharNames;

import java.io.ObjectStreamException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;

public class DuplSeqAnalysisEntry implements Replaceable {
  String name;
  byte[] symbols;
  /**
   * This value is not computed from the symbols here; equals compares it before the arrays, so
   * entries with equal symbols must have been given equal hash values.
   */
  int hashCode;
  /**
   * Package-private and assigned outside the constructors; it starts at 0.
   */
  long count;

  DuplSeqAnalysisEntry() {
  }

  DuplSeqAnalysisEntry(String name, byte[] symbols, int hashCode) {
    this.name = name;
    this.symbols = symbols;
    this.hashCode = hashCode;
  }

  public String getName() {
    return name;
  }

  public byte[] getSymbols() {
    return symbols;
  }

  public String getSymbolString() {
    return new String(SymbolCharNames.getCharNames(symbols));
  }

  public long getCount() {
    return count;
  }

  public static class CountThenSymbolComparator implements Comparator<DuplSeqAnalysisEntry> {
    @Override
    public int compare(DuplSeqAnalysisEntry o1, DuplSeqAnalysisEntry o2) {
      if (o2.count == o1.count) {
        return o1.getSymbolString().compareTo(o2.getSymbolString());
      } else {
        // The larger count sorts first: for counts 5 and 3, 3 - 5 is negative and the result is
        // -1, so the entry with 5 comes first. Equal counts fall back to comparing symbol strings.
        return (o2.count - o1.count < 0) ? -1 : 1;
      }
    }
  }

  @Override
  public int hashCode() {
    return hashCode;
  }

  @Override
  public boolean equals(Object o) {
    if (o == null) {
      return false;
    }
    if (!(o instanceof DuplSeqAnalysisEntry)) {
      return false;
    }
    DuplSeqAnalysisEntry other = (DuplSeqAnalysisEntry) o;
    // The int check ends the comparison early, before Arrays.equals walks both arrays.
    if (other.hashCode != hashCode) {
      return false;
    }
    return Arrays.equals(other.symbols, symbols);
  }

  public boolean sameContentsAs(DuplSeqAnalysisEntry other) {
    return equals(other);
  }

  public DuplSeqAnalysisEntry createObject() {
    // The symbol array is cloned so the new entry does not share it; count is not passed, so the
    // new entry has count 0.
    return new DuplSeqAnalysisEntry(name, symbols.clone(), hashCode);
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    DuplSeqAnalysisEntryValue value = new DuplSeqAnalysisEntryValue();
    value.name = name;
    value.symbols = symbols;
    value.hashCode = hashCode;
    return value;
  }

  @Override
  public void restoreState(Object object) throws ObjectStreamException {
    throw new UnsupportedOperationException();
  }

  public static final Replacer<?> REPLACER = new AbstractReplacer<DuplSeqAnalysisEntryValue>(DuplSeqAnalysisEntry.class, DuplSeqAnalysisEntryValue.class){
    @Override
    public Replaceable getReplacementFor(DuplSeqAnalysisEntryValue value) {
      return new DuplSeqAnalysisEntry(value.name, value.symbols, value.hashCode);
    }
  };

  public static void addReplacers(Collection<Replacer<?>> list) {
    list.add(REPLACER);
  }

  public DuplSeqAnalysisEntryImmutable getImmutableCopy() {
    // Creates an (immutable) copy of this object.
    return new DuplSeqAnalysisEntryImmutable(name, symbols, count, hashCode);
  }
}
