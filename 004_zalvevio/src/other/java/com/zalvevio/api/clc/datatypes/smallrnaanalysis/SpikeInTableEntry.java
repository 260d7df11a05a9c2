/*
 * Holds one immutable spike-in record of a name, a read count and a ratio. Because the fields are
 * final, serialization writes a SpikeInTableEntryValue through writeReplace, and the static
 * REPLACER makes a new entry from that value.
 */
package com.zalvevio.api.clc.datatypes.smallrnaanalysis;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.SpikeInTableEntryValue;

import java.io.ObjectStreamException;

/**
 * An entry in {@link SpikeInTable}
 */
public class SpikeInTableEntry implements Replaceable {

  private final String name;
  private final int count;
  private final double ratio;

  public SpikeInTableEntry(String name, int count, double ratio) {
    this.name = name;
    this.count = count;
    this.ratio = ratio;
  }

  public String getName() {
    return name;
  }

  public int getCount() {
    return count;
  }

  public double getRatio() {
    return ratio;
  }

  @Override
  public String toString() {

    // For name "a", count 5 and ratio 0.25 this gives "a: 5 (0.25)".
    return name + ": " + count + " (" + ratio + ")";
  }

  @Override
  public Object writeReplace() throws ObjectStreamException {
    SpikeInTableEntryValue value = new SpikeInTableEntryValue();

    value.name = name;
    value.count = count;
    value.ratio = ratio;

    return value;
  }

  @Override
  public void restoreState(Object o) throws ObjectStreamException {

  }


  @SuppressWarnings("rawTypes")
  public static final Replacer<?> REPLACER = new AbstractReplacer<SpikeInTableEntryValue>(SpikeInTableEntry.class, SpikeInTableEntryValue.class) {
    @Override
    public Replaceable getReplacementFor(SpikeInTableEntryValue key) {
      // Builds a new entry from the three stored fields.
      return new SpikeInTableEntry(key.name, key.count, key.ratio);
    }
  };
}
