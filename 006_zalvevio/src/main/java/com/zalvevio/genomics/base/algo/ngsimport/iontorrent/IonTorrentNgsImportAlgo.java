/*
 * Imports Ion Torrent sequencing reads into nucleotide sequence lists from SAM/BAM, SFF or FASTQ
 * files. calculate resets the group-name provider, wraps the handler for metadata association,
 * checks the inputs and hands the whole file list to one import path. Each path opens the reads
 * channel, imports the files one by one, and posts every non-empty list both to the handler and to
 * the channel. A file that fails to parse is reported, counted as bad and skipped, and the loop
 * goes on. Each path then closes the channel and reports a summary of good and bad files.
 */
package com.zalvevio.genomics.base.algo.ngsimport.iontorrent;

import com.zalvevio.api.base.algo.importers.ImportersUtils;
import com.zalvevio.api.base.algo.ngsimport.NgsImportAlgo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.OutputPostingInfo;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.Null;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.FileFilters;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.IonTorrentNgsImportParams;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.NgsImportParamsInterpreter;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequence.readgroup.ReadGroupTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroupPlatform;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsGroupNameProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.ngsimport.ThreadedLookAheadFileReader;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.FastQImport;
import com.zalvevio.api.genomics.base.algo.ngsimport.illumina.FastQImportSettings;
import com.zalvevio.genomics.base.io.ngsexport.sam.SamBamImporter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.ParseException;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;

/**
 * The resource annotations limit a run to exactly one thread, with streaming output.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class IonTorrentNgsImportAlgo extends NgsImportAlgo {

  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "IonTorrentNgsImportAlgo");
  private static final String ID = "ngs_import_iontorrent";
  private static final double VERSION = 1.7;
  public static long algoVersionUID = 8661399196106766744L;

  /**
   * Created fresh at the start of each calculate call and shared by all three import paths to turn
   * a file and a sample into an output group name, so it must be set before any import method
   * runs.
   */
  private NgsGroupNameProvider groupNameProvider;

  public static final String OBJECT_INFO = "Ion Torrent";

  /**
   * The only output channel; every imported list is posted here in addition to being posted
   * through the handler.
   */
  public static final ChannelDescription<NucleotideSequenceList> READS_OUTPUT_CHANNEL =
      new ChannelDescription<>("Single reads", "Imported single reads", IMPORT_TYPE, "single_reads_sequence_source");

  /**
   * Registering the default channel here is what lets getOutputChannel(READS_OUTPUT_CHANNEL)
   * succeed in the import methods.
   */
  public IonTorrentNgsImportAlgo(ApplicationContext applicationContext) {
    super(applicationContext);
    addOutputChannel(READS_OUTPUT_CHANNEL.createDefaultOutputChannel());
  }

  @Override
  public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
    groupNameProvider = new NgsGroupNameProvider();
    final IonTorrentNgsImportParams params = new IonTorrentNgsImportParams(super.getParameters());

    // From here on every posting goes through the wrapper, which carries the chosen metadata
    // association row.
    handler = new MetadataOutputHandler(handler, params.metadataAssociationRow.get());
    final List<File> files = getInputFiles();

    // files.get(0) below needs at least one file, so this check has to come before the format is
    // detected.
    ImportIonTorrent.inputFilesPreConditionCheck(files, true);

    // The format is decided from the first file alone, and all files then go down the same path;
    // SAM/BAM is tested first, and anything that neither filter accepts is read as FASTQ.
    final boolean sff = FileFilters.createIonTorrentSffFilter().accept(files.get(0));
    final boolean isSamOrBam = FileFilters.createSamBamFileFilter().accept(files.get(0));

    if (isSamOrBam) {
      importSamOrBam(files, handler, params);
    } else if (sff) {
      importSff(files, handler, params);
    } else {
      importFastQ(files, handler, params);
    }
  }

  /**
   * Imports each SAM/BAM file as one or more lists. Each list keeps its own read group, moved onto
   * the Ion Torrent platform, and is posted under a group named after its sample.
   */
  private void importSamOrBam(final List<File> files, final OutputHandler handler, final IonTorrentNgsImportParams parms) throws AlgoException, InterruptedException {
    Activity progressMeasurerSingle = super.getActivity();
    // Each file's child activity gets an equal share of 80% of the progress, e.g. 4 files give 0.2
    // each.
    final double frac = 0.8 / files.size();
    final OutputChannel<NucleotideSequenceList> readsOutputChannel = getOutputChannel(READS_OUTPUT_CHANNEL);
    readsOutputChannel.startPosting();

    int goodFiles = 0;
    int badFiles = 0;

    for (final File file : files) {
      final String objectName = NgsImportHelper.getObjectName(file);
      progressMeasurerSingle.setCurrentActivity("Importing and processing sequence data...");
      final Activity curProgMe = progressMeasurerSingle.getChildActivity(frac);
      // Holds every list imported from this file so that any list not yet posted is disposed in
      // the finally block, even when an exception escapes.
      TemporaryObjectManager tom = new TemporaryObjectManager();

      try {
        // One file can yield several lists, hence the loop below.
        List<? extends NucleotideSequenceList> sequenceLists = SamBamImporter.importSamBamAsSequenceList(
            file, parms.discardQualityScores.get(), parms.discardSequenceNames.get(), curProgMe);
        tom.registerClcObjects(sequenceLists);
        progressMeasurerSingle.checkStop();

        // One history entry describes the source file and is added to every list taken from it.
        final HistoryEntry historyEntry = createHistoryEntry(file, null);
        for (final NucleotideSequenceList nsl : sequenceLists) {
          // A list without a read group gets a new Ion Torrent read group with a null sample.
          final ReadGroup readGroup = nsl.getReadGroup() == null ?
              super.aReadGroup(ReadGroupPlatform.IONTORRENT, null)
              : nsl.getReadGroup();
          // An empty sample falls back to the object name, e.g. object "run1" gives sample "run1
          // [no readgroup]", which then picks the output group.
          final String sample = Null.isEmpty(readGroup.getSample()) ?
              objectName + " [no readgroup]"
              : readGroup.getSample();
          final String groupName = groupNameProvider.getGroupName(file, sample);
          // The read group, history and object info are set inside one no-undo block, so these
          // edits do not become undo steps.
          nsl.startNoUndoBlock();
          // The read group is copied onto the Ion Torrent platform whatever platform the file
          // declared.
          nsl.setReadGroup(ReadGroupTools.copyOfReadGroupOnPlatform(readGroup, ReadGroupPlatform.IONTORRENT));
          nsl.addHistory(historyEntry);
          ClcObjectTools.addObjectInfo(OBJECT_INFO, nsl);
          nsl.endNoUndoBlock();
          progressMeasurerSingle.setCurrentActivity("saving sequence list");
          final OutputInfo outputInfo = new OutputInfo(groupName);
          final OutputPostingInfo postingInfo = OutputPostingInfo.begin()
              .outputInfo(outputInfo)
              .finish();
          final List<SequenceList> asObjects = Collections.<SequenceList>singletonList(nsl);
          handler.postOutputObjects(asObjects, this, postingInfo);
          readsOutputChannel.postOutputObject(nsl);
          // Deregistering after posting keeps disposeAll in the finally block from disposing a
          // list that has already been handed out.
          tom.deregisterClcObject(nsl);
        }

      } catch (ParseException e) {
        handleIOAndParseExceptions(e, file.getName(), handler, curProgMe);
        badFiles++;
        continue;
      } finally {
        tom.disposeAll();
      }

      goodFiles++;
    }
    readsOutputChannel.endPosting();
    progressMeasurerSingle.checkStop();

    ImportersUtils.reportSummary(this, handler, goodFiles, badFiles, 0, "file", progressMeasurerSingle);
  }

  /**
   * Returns null after cleaning up the builder when it holds no sequences, so callers must
   * null-check. Otherwise it finishes the list, then sets its name, history and object info in one
   * no-undo block.
   */
  private static SequenceList finishBuilder(SequenceListBuilder builder, HistoryEntry historyEntry, final String name, final IonTorrentNgsImportParams parms) {
    if (builder.getSequenceCount() == 0) {
      builder.cleanup();
      return null;
    }

    final SequenceList list = builder.finish();
    list.startNoUndoBlock();
    list.setName(name);
    list.addHistory(historyEntry);
    ClcObjectTools.addObjectInfo(OBJECT_INFO, list);
    list.endNoUndoBlock();
    return list;
  }

  @Override
  protected NgsImportParamsInterpreter getNgsInterpreter() {
    return new IonTorrentNgsImportParams(getParameters());
  }

  @Override
  protected String getInterpretterClassKey() {
    return IonTorrentNgsImportParams.class.getSimpleName();
  }

  @Override
  public String getName() {
    return "Ion Torrent High-Throughput Sequencing Import";
  }

  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
    return new IonTorrentNgsImportParams(parameters);
  }

  /**
   * Imports each FASTQ file as a single list. The read group's sample is the file's object name,
   * and the list is named "<object> (single)".
   */
  private void importFastQ(final List<File> files, final OutputHandler handler, final IonTorrentNgsImportParams parms)
      throws AlgoException, InterruptedException {
    Activity progressMeasurerSingle = super.getActivity();
    final boolean isDiscardNames = parms.discardSequenceNames.get();
    final boolean isDiscardQuals = parms.discardQualityScores.get();
    final double frac = 0.8 / files.size();
    final OutputChannel<NucleotideSequenceList> readsOutputChannel = getOutputChannel(READS_OUTPUT_CHANNEL);
    readsOutputChannel.startPosting();

    int goodFiles = 0;
    int badFiles = 0;

    for (File file : files) {
      progressMeasurerSingle.setCurrentActivity("Importing and processing sequence data...");
      final Activity curProgMe = progressMeasurerSingle.getChildActivity(frac);
      final String objectName = NgsImportHelper.getObjectName(file);
      final String sample = objectName;

      final SequenceListBuilder sequenceListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
      final ReadGroup readGroup = aReadGroup(sample, parms);
      sequenceListBuilder.setReadGroup(readGroup.createObject());

      // Progress numerator and denominator share units: either the reader's position against the
      // compressed file length, or the bytes counted by the parser against the uncompressed
      // length.
      final boolean progressBasedOnCompressedFile = FileUtil.useCompressedFileForProgress(file);
      final long sizeFiles = progressBasedOnCompressedFile ? file.length() : FileUtil.getUncompressedLength(file);
      final SingleLong byteCounter = new SingleLong(0);
      int seqCount = 0;
      long unfilteredSeqCount = 0;

      // UMI handling is decided from the first read header only and applies to every record in the
      // file.
      boolean addUMIs = FastQImport.firstReadHeaderContainsUMI(file);
      final FastQImportSettings settings = FastQImportSettings.begin()
          .discardNames(isDiscardNames)
          .discardQuals(isDiscardQuals)
          .addUMIs(addUMIs)
          .finish();

      try (ThreadedLookAheadFileReader reader = ThreadedLookAheadFileReader.getInstance(file)) {
        // getSingleSequence may return null; such records are not added but still count towards
        // seqCount, progress and the status message.
        while (reader.getLookAheadLine() != null) {
          final BasicSequence sequence = FastQImport.getSingleSequence(reader, file.getName(), byteCounter, settings);
          if (sequence != null) {
            sequenceListBuilder.addSequence(sequence);
            // The counter is a long so it can pass the int limit; adding read number
            // Integer.MAX_VALUE + 1 throws, and the file is counted as bad.
            if (++unfilteredSeqCount > Integer.MAX_VALUE) {
              throw new ParseException("Cannot import files containing more than " + Integer.MAX_VALUE + " reads.", 0);
            }
          }
          ++seqCount;
          // update progress and check for cancellation every 1024 records
          if ((seqCount & 0x3FF) == 0) {
            curProgMe.setProgress(progressBasedOnCompressedFile ? reader.getPosition() : byteCounter.n, sizeFiles);
            curProgMe.checkStop();
          }

        }
        handler.postStatus(file.getName() + " imported " + seqCount + " sequences.", this);
      } catch (IOException | ParseException e) {
        handleIOAndParseExceptions(e, file.getName(), handler, curProgMe);
        badFiles++;
        continue;
      }
      goodFiles++;
      progressMeasurerSingle.checkStop();

      final HistoryEntry entry = createHistoryEntry(file, null);

      final List<ClcObject> output = CreateList.of();
      // The clone gives the list its own history entry, e.g. object "run1" yields a list named
      // "run1 (single)".
      SequenceList reads = finishBuilder(sequenceListBuilder, entry.clone(), objectName + " (single)", parms);

      String groupName = groupNameProvider.getGroupName(file, objectName);
      OutputInfo outputInfo = new OutputInfo(groupName);
      // An empty file gives a null list: nothing reaches the channel, but the handler is still
      // posted an empty list under the group's output info.
      if (reads != null) {
        List<NucleotideSequenceList> outputObjects = CreateList.of((NucleotideSequenceList) reads);
        readsOutputChannel.postOutputObjects(outputObjects, outputInfo);
        output.add(reads);
      }
      progressMeasurerSingle.setCurrentActivity("saving sequence list");
      OutputPostingInfo outputPostingInfo = OutputPostingInfo.begin().outputInfo(outputInfo).finish();
      handler.postOutputObjects(output, this, outputPostingInfo);
    }
    readsOutputChannel.endPosting();
    ImportersUtils.reportSummary(this, handler, goodFiles, badFiles, 0, "file", progressMeasurerSingle);

  }

  /**
   * Imports each SFF file as a single list, optionally using the file's clipping information. The
   * group name serves as sample, output group and list-name prefix. The file share of progress is
   * 90%, and the parent activity is also passed to the reader.
   */
  private void importSff(final List<File> files, final OutputHandler handler, final IonTorrentNgsImportParams parms)
      throws AlgoException, InterruptedException {

    final Activity progressMeasurerSingle = super.getActivity();
    final boolean useClippingInformation = parms.useClippingInformation.get();
    final boolean discardNames = parms.discardSequenceNames.get();
    final boolean discardQuals = parms.discardQualityScores.get();

    final double frac = 0.9 / files.size();
    OutputChannel<NucleotideSequenceList> readsOutputChannel = getOutputChannel(READS_OUTPUT_CHANNEL);
    readsOutputChannel.startPosting();

    int goodFiles = 0;
    int badFiles = 0;

    for (File sff : files) {
      Activity curProgMe = progressMeasurerSingle.getChildActivity(frac);
      final String sffName = sff.getName();
      // The group name is derived once and reused as the read group sample and as the list name
      // prefix.
      final String groupName = groupNameProvider.getGroupName(sff, NgsImportHelper.getObjectName(sff));
      final String sample = groupName;
      final ReadGroup readGroup = aReadGroup(sample, parms);
      SequenceListBuilder sequenceListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
      sequenceListBuilder.setReadGroup(readGroup);

      handler.postStatus("Importing : " + sffName, this);

      try (BufferedInputStream reader = new BufferedInputStream(new FileInputStream(sff))) {
        // Only the parsing call is timed, and the result goes to the log, not to the handler.
        long startTime = System.currentTimeMillis();
        ImportIonTorrent.getSequencesSFF(reader, sffName, sequenceListBuilder,  curProgMe, progressMeasurerSingle,
            useClippingInformation, discardNames, discardQuals);
        LOGGER.info("Total import time for " + sffName + " (ms): " + (System.currentTimeMillis() - startTime));
      } catch (IOException | ParseException e) {
        handleIOAndParseExceptions(e, sff.getName(), handler, curProgMe);
        badFiles++;
        continue;
      }

      final HistoryEntry entry = createHistoryEntry(sff, null);
      // The clipping choice is stored in the history, because it changes which bases end up in the
      // reads.
      entry.addParameterEntry("Use clipping information", useClippingInformation ? "Yes" : "No");

      final List<ClcObject> output = CreateList.of();
      // Stays 0 when the file produced no reads, so the status line reports "imported 0
      // sequences".
      int count = 0;

      SequenceList reads = finishBuilder(sequenceListBuilder, entry.clone(), groupName  + " (single)", parms);
      OutputInfo outputInfo = new OutputInfo(groupName);

      if (reads != null) {
        output.add(reads);
        List<NucleotideSequenceList> outputObjects = CreateList.of((NucleotideSequenceList )reads);
        readsOutputChannel.postOutputObjects(outputObjects, outputInfo);
        count += reads.size();
      }

      progressMeasurerSingle.setCurrentActivity("saving sequence list");
      OutputPostingInfo outputPostingInfo = OutputPostingInfo.begin().outputInfo(outputInfo).finish();
      handler.postOutputObjects(output, this, outputPostingInfo);

      handler.postStatus(sffName + " imported " + count + " sequences.", this);

      // A file counts as good only after its output and status have been posted; the checkStop
      // that follows lets a cancel take effect between files.
      goodFiles++;
      progressMeasurerSingle.checkStop();
    }
    readsOutputChannel.endPosting();

    ImportersUtils.reportSummary(this, handler, goodFiles, badFiles, 0, "file", progressMeasurerSingle);
  }

  /**
   * Builds the Ion Torrent read group from the sample alone, through the base class.
   */
  private ReadGroup aReadGroup(String sample, IonTorrentNgsImportParams parms) {
    return super.aReadGroup(ReadGroupPlatform.IONTORRENT, sample);
  }

  /**
   * This identifier and the version below identify the algorithm to the framework.
   */
  @Override
  public String getClassKey() {
    return ID;
  }

  @Override
  public double getVersion() {
    return VERSION;
  }

}
