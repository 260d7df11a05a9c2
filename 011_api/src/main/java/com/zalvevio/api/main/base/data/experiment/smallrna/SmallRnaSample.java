/*
 * Declares the small RNA sample. It is an experimental sample with nucleotide sequence access that
 * reports counts and read counts, either overall, for one read length or for a set of lengths. It
 * also iterates its reads whole, trimmed, or as small RNAs, optionally limited to chosen read
 * lengths.
 */
package com.zalvevio.api.main.base.data.experiment.smallrna;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.main.base.data.experiment.ExperimentalSample;

import java.util.Iterator;

public interface SmallRnaSample extends ExperimentalSample, NucleotideBasicSequenceAccessible
{
  /**
   * 65535 is the largest unsigned 16-bit value.
   */
  public static final int MAX_READ_LENGTH = 65535;
  public static final String BASE_NAME   = "Small RNA";
  public static final String OBJECT_NAME = "Small RNA sample";

  public int getCount();

  public int getCount(int readLength);

  public boolean hasReads();

  public int getReadCount();

  public int getReadCount(int readLength);

  public int getReadCount(int[] includedReadLengths);

  public Iterator<BasicSequence> getReads();

  public Iterator<BasicSequence> getReads(int[] includedReadLengths);

  public Iterator<BasicSequence> getTrimmedReads();

  public Iterator<BasicSequence> getTrimmedReads(int[] includedReadLengths);

  public Iterator<BasicSequence> getSmallRnas();

  public Iterator<BasicSequence> getSmallRnas(int[] includedReadLengths);
}
