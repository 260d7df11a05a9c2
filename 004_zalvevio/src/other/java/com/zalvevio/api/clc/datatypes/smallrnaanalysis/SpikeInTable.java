/*
 * Holds the spike-in entries of one sample and sums their ratios into the share of all reads. For
 * serialization, writeReplace turns the table into a SpikeInTableValue, and the static REPLACER
 * later builds a new table from that value through the constructor.
 */
package com.zalvevio.api.clc.datatypes.smallrnaanalysis;

import com.zalvevio.data.AbstractReplacer;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.Replacer;
import com.zalvevio.plugins.qiaseqsmallrnaanalysis.datatypes.SpikeInTableValue;

import java.io.ObjectStreamException;
import java.util.ArrayList;
import java.util.List;

/**
 * Data type containing the spike-in table.
 */

public class SpikeInTable implements Replaceable {

  private final String sampleName;
  private final List<SpikeInTableEntry> entries;

  public SpikeInTable(String sampleName, List<SpikeInTableEntry> entryList) {
    this.sampleName = sampleName;
    // Copies the list, so later changes to the caller's list do not reach this table.
    this.entries = new ArrayList<>(entryList);
  }

  public String getSampleName() {
    return sampleName;
  }

  /**
   * Returns the internal list itself, so callers can change the table's contents through it.
   */
  public List<SpikeInTableEntry> getEntries() {return entries;}


  /**
   * Adds up the ratios of all entries; for ratios 0.01 and 0.02 the result is 0.03, and an empty
   * table gives 0.0.
   */
  public double getFractionOfAllReads() {
    double result = 0.0;
    for(SpikeInTableEntry entry : entries) {
      result += entry.getRatio();
    }

    return result;
  }

  @Override
  public String toString() {
    return sampleName + " : " + entries.toString();
  }
  @Override
  public Object writeReplace() throws ObjectStreamException {

    SpikeInTableValue value = new SpikeInTableValue();

    value.sampleName = sampleName;
    // Writes a copy of the list, so the value does not share it with this table.
    value.entries = new ArrayList<>(entries);

    return value;
  }

  @Override
  public void restoreState(Object o) throws ObjectStreamException {

  }


  @SuppressWarnings("rawTypes")
  public static final Replacer<?> REPLACER = new AbstractReplacer<SpikeInTableValue>(SpikeInTable.class, SpikeInTableValue.class) {
    @Override
    public Replaceable getReplacementFor(SpikeInTableValue key) {
      // Rebuilds the table through the constructor, which copies the stored entries again.
      return new SpikeInTable(key.sampleName, key.entries);
    }
  };
}
