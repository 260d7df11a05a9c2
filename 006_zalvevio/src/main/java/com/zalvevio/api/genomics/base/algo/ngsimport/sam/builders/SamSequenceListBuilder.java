/*
 * Collects SAM reads into nucleotide sequence lists. There is one list builder per declared read
 * group, plus a default builder under the null key for reads with no group or an undeclared one.
 * References and read groups may be added only before the first read; references are otherwise
 * ignored. Single reads go straight to their group's builder. A read of a pair waits in a map
 * keyed by read name until its mate arrives, and then the two are added together and passed to the
 * orientation calculator. finish updates orientations and returns every builder's lists in
 * insertion order.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders;

import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencelist.TwinSequenceListBuilder;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupId;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;

import htsjdk.samtools.SAMProgramRecord;
import htsjdk.samtools.SAMReadGroupRecord;
import htsjdk.samtools.SAMRecord;
import htsjdk.samtools.SAMSequenceRecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SamSequenceListBuilder implements SamBuilder, Cleanupable {

  private static final SequenceFactory FACTORY = FactoryManager.getInstance().getSequenceFactory();
  private List<SAMProgramRecord> programs;
  /**
   * The insertion order puts the default builder first, followed by read groups in the order they
   * were declared, and this fixes the order of lists returned by finish.
   */
  private final Map<ReadGroupId, TwinSequenceListBuilder> builders = new LinkedHashMap<>();
  /**
   * Holds each read whose mate has not been seen yet, keyed by read name. A read whose mate never
   * arrives stays here and is not added to any list.
   */
  private Map<String, SAMRecord> matePairs;
  private static final int INITIAL_SIZE = 100_000;
  /**
   * Set by the first read that is added. From then on, addReference, addReferenceSequence and
   * addReadGroup throw IllegalStateException.
   */
  private boolean buildingReads = false;
  private final ReadOrientationCalculator readOrientationCalculator;
  private final List<ReadGroup> readGroups = new ArrayList<>();
  private final String baseName;
  private final boolean discardQualScores, discardReadNames;

  public SamSequenceListBuilder(String baseName) {
    this(baseName, new ReadOrientationCalculator(), false, false);
  }

  SamSequenceListBuilder(String baseName, ReadOrientationCalculator readOrientationCalculator) {
    this(baseName, readOrientationCalculator, false, false);
  }

  public SamSequenceListBuilder(String baseName, boolean discardQualScores, boolean discardReadNames) {
    this(baseName, new ReadOrientationCalculator(), discardQualScores, discardReadNames);
  }

  private SamSequenceListBuilder(String baseName, ReadOrientationCalculator readOrientationCalculator, boolean discardQualScores, boolean discardReadNames) {
    this.readOrientationCalculator = readOrientationCalculator;
    // The null key holds the default builder, which has no read group. getBuilder falls back to
    // it.
    builders.put(null, TwinSequenceListBuilder.create(baseName, null));
    matePairs = new HashMap<>(INITIAL_SIZE);
    this.baseName = baseName;
    this.discardQualScores = discardQualScores;
    this.discardReadNames = discardReadNames;
  }

  /**
   * Add a program used to create the SAM-file to the builder
   *
   * @param program SAMProgramRecord
   */
  @Override
  public void addProgram(SAMProgramRecord program) {
    if (programs == null) {
      programs = new ArrayList<>();
    }
    programs.add(program);
  }

  @Override
  public void addReferenceSequence(SymbolSource seq, String refName) {
    if (buildingReads) {
      throw new IllegalStateException("Already adding reads.");
    }
    //We ignore the reference for this type of alignment.
  }

  @Override
  public void addPaddedReference(BasicSequence seq, int[] gaps) {
    //We ignore the reference for this type of alignment.
  }

  @Override
  public void addReference(SAMSequenceRecord reference) {
    if (buildingReads) {
      throw new IllegalStateException("Already adding reads.");
    }
    //We ignore the reference for this type of alignment.
  }


  public List<? extends NucleotideSequenceList> finish() {
    List<SequenceList> sequenceLists = new ArrayList<>();

    // Orientations are updated only for the groups declared through addReadGroup; the default
    // builder has no entry in readGroups.
    readOrientationCalculator.updateReadOrientations(readGroups.iterator());

    if (builders != null && builders.size() > 0) {
      for (Map.Entry<ReadGroupId, TwinSequenceListBuilder> entry : builders.entrySet()) {
        TwinSequenceListBuilder builder = entry.getValue();
        // Each builder appends its own lists to the shared result.
        builder.addLists(sequenceLists);
      }
    }

    List<NucleotideSequenceList> nucleotideSequenceLists = new ArrayList<>(sequenceLists.size());
    for (SequenceList sequenceList : sequenceLists) {
      // The cast requires every list a builder produces to be a nucleotide list; any other type
      // would raise ClassCastException here.
      nucleotideSequenceLists.add((NucleotideSequenceList) sequenceList);
    }
    return nucleotideSequenceLists;
  }

  @Override
  public void cleanup() {
    if (builders != null) {
      for (TwinSequenceListBuilder c : builders.values()) {
        c.cleanup();
      }
    }
  }

  // Add a pair of reads to the builder.
  void addPairedRead(SAMRecord read1, SAMRecord read2) {
    buildingReads = true;
    SAMReadGroupRecord id = read1.getReadGroup();
    // read2 goes first only when read1 is not flagged first-of-pair and read2 is. When both or
    // neither are flagged, read1 stays first.
    if (!read1.getFirstOfPairFlag() && read2.getFirstOfPairFlag()) { // read2 is flagged as first of pair, so it goes first
      getBuilder(id).addPair(createReverseWhenNeeded(read2), createReverseWhenNeeded(read1));
    } else {
      getBuilder(id).addPair(createReverseWhenNeeded(read1), createReverseWhenNeeded(read2));
    }
    // The orientation calculator receives the pair in argument order, whether or not the reads
    // were swapped for the builder, under the group id of read1.
    readOrientationCalculator.add(readGroupId(id), read1, read2);
  }

  /**
   * Add a read to the builder.
   *
   * @param sequence read to add
   * @return the added sequence map.
   */
  @Override
  public BasicSequence addRead(SAMRecord sequence) {
    buildingReads = true;
    SAMReadGroupRecord id = sequence.getReadGroup();

    // The same object, reversed if needed, is both stored in the builder and returned to the
    // caller.
    BasicSequence bs = createReverseWhenNeeded(sequence);
    getBuilder(id).addSingle(bs);

    return bs;
  }

  @Override
  public void addReadGroup(SAMReadGroupRecord samReadGroup) {
    if (buildingReads) {
      throw new IllegalStateException("Already adding reads.");
    }
    ReadGroupId key = ReadGroupId.of(samReadGroup.getReadGroupId());
    // A repeated read group id is silently ignored, so the first declaration keeps its builder and
    // its ReadGroup.
    if (!builders.containsKey(key)) {
      ReadGroup readGroup = SamTools.convertReadGroup(samReadGroup);
      TwinSequenceListBuilder builder = TwinSequenceListBuilder.create(baseName, readGroup);
      builders.put(key, builder);
      this.readGroups.add(readGroup);
    }
  }

  private TwinSequenceListBuilder getBuilder(SAMReadGroupRecord samReadGroupRecord) {
    ReadGroupId id = readGroupId(samReadGroupRecord);
    // A null record maps to the null id, which is the default builder's key. An id that was never
    // declared also falls back to the default builder.
    if (builders.containsKey(id)) {
      return builders.get(id);
    } else {
      return builders.get(null);
    }
  }

  private ReadGroupId readGroupId(SAMReadGroupRecord samReadGroupRecord) {
    return samReadGroupRecord == null ? null : ReadGroupId.of(samReadGroupRecord.getReadGroupId());
  }

  /**
   * Adds a read of a pair
   * @param read to add
   */
  @Override
  public void addReadOfPair(SAMRecord read){
    String readName = read.getReadName();
    // The first read with a given name is parked, and the second one removes it and completes the
    // pair. A third read with the same name would be parked again and wait for a fourth.
    SAMRecord mate = matePairs.remove(readName);
    if (mate == null) {
      matePairs.put(readName, read);
    } else if (mate.getFirstOfPairFlag()) {
      addPairedRead(mate, read);
    } else {
      addPairedRead(read, mate);
    }
  }

  /**
   *
   * @param record the secondary record.
   */
  @Override
  public void addSecondaryAlignment(SAMRecord record) {
    //Ignored
  }

  /**
   * Supplementary alignments are ignored.
   *
   * @param record supplementary record
   */
  @Override
  public void addSupplementaryAlignment(SAMRecord record) {
    //Ignored
  }



  /**
   * Returns a new reverse-complement sequence built by the factory; the input sequence is not
   * modified by this method.
   */
  private static BasicSequence reverse(BasicSequence bs) {
    BasicSequence rc = FACTORY.createReverseComplement(bs);
    if (bs instanceof ClcObject) {
      ((ClcObject) bs).increaseUsage();
      ((ClcObject) bs).decreaseUsage();
    }
    return rc;
  }

  private BasicSequence createReverseWhenNeeded(SAMRecord rec) {
    BasicSequence bs = SamTools.createBasicSequence(rec, discardQualScores, discardReadNames);
    // SAM stores reverse-strand alignments as the reverse complement of the read, so only mapped
    // reads on the negative strand are flipped back. Unmapped reads are kept as given.
    if (!rec.getReadUnmappedFlag() && rec.getReadNegativeStrandFlag()) {
      bs = reverse(bs);
    }
    // The reversed marker is cleared in every case, so every stored read counts as being in its
    // forward orientation.
    ReverseTools.setReversed(bs, false);
    return bs;
  }


  /**
   * @return the warnings.
   */
  @Override
  public List<String> getWarnings() {
    // This builder never records warnings, so the list is always empty.
    return Collections.emptyList();
  }


}
