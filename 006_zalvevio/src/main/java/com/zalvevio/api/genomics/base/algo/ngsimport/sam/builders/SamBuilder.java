package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.text.ParseException;
import java.util.List;

/**
 * The common interface for the SAM-file parser classes, such as
 * {@link SamSequenceListBuilder}.
 *
 */
public interface SamBuilder {

  /**
   * Add a program used to create the SAM-file to the builder
   * @param program SAMProgramRecord
   */
  public void addProgram(SAMProgramRecord program);
  /**
   * Add a read group to the builder.
   * @param readGroup the read group
   */
  public void addReadGroup(SAMReadGroupRecord readGroup);

  /**
   * Add a reference sequence to the builder.
   * @param reference the reference sequence record
   */
  public void addReference(SAMSequenceRecord reference);

  /**
   * Add a reference sequence map to the builder.
   * @param seq the reference sequence map
   * @param referenceUniqueName the sequence's unique name
   */
  public void addReferenceSequence(SymbolSource seq, String referenceUniqueName);

  /**
   * Add a reference sequence map to the builder. The reference sequence contains hardClipped sequences to represent a
   * a padded region. When a read is added, the hardclipped sequence is filled out with bytes from the actual reference
   * using the provided offsets.
   * @param seq the padded reference
   * @param gapLength the length of padding on either side of the reference (5' and 3' padding)
   */
  public void addPaddedReference(BasicSequence seq, int[] gapLength);

  /**
   * Add a read to the builder.
   * @param read read to add
   * @return the added sequence map.
   */
  public Object addRead(SAMRecord read);

  /**
   * Add a read of pair to the builder.
   * @param read read to add
   * @throws ParseException in case of bad formatting
   */
  public void addReadOfPair(SAMRecord read) throws ParseException;

  /**
   * Add secondary alignment to the builder.
   * @param record the secondary record.
   */
  public void addSecondaryAlignment(SAMRecord record);

  /**
   * Add supplementary alignment to the builder.
   * @param record supplementary record
   */
  public void addSupplementaryAlignment(SAMRecord record);

  /** @return the warnings. */
  public List<String> getWarnings();

}
