/*
 * Imports Illumina single-read FASTQ files into nucleotide sequence lists, one pass per group of
 * files that share an object name. doImport groups the files with getGroupedFiles and reads each
 * file of a group through a look-ahead reader. It parses every read with FastQImport and assigns
 * it a read group, then either adds it to a shared builder or counts it as filtered. Once every
 * file of a group has been read, the resulting lists get object info and history and are posted to
 * both the handler and the output channel. If any file fails, its whole group is abandoned, and
 * the good, bad and skipped file counts feed the final summary.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.illumina;

import com.zalvevio.api.base.algo.importers.ImportersUtils;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.ClcObjectTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilderByReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsGroupNameProvider;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.genomics.base.algo.ngsimport.ThreadedLookAheadFileReader;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class SingleReadIlluminaImporter {

  public static final String SINGLE_READ_OBJECT_INFO = "Illumina single-read";
  public static final long MAX_READ_COUNT = (long)Integer.MAX_VALUE;

  private final IlluminaNgsImportAlgo algo;
  private final NgsGroupNameProvider groupNameProvider;

  public SingleReadIlluminaImporter(IlluminaNgsImportAlgo algo, NgsGroupNameProvider groupNameProvider) {
    this.algo = algo;
    this.groupNameProvider = groupNameProvider;
  }

  public void doImport(List<File> files, OutputHandler handler, final IlluminaNgsImportParams parms) throws InterruptedException, AlgoException
  {
    Activity progressMeasurerSingle = algo.getActivity();
    boolean isDiscardNames = parms.discardSequenceNames.get();
    boolean isDiscardQuals = parms.discardQualityScores.get();
    boolean isFilterReads = parms.useQSeqFilter.get();
    boolean demultiplexMiSeq = parms.miSeqDemultiplexing.get();
    IlluminaNgsImportParams.QualityScoreType selectedQualScore = parms.qualityScore.get();
    boolean trim = selectedQualScore.willTrim() && parms.illuminaTrim.get();
    double frac = 0.8 / files.size();
    OutputChannel<NucleotideSequenceList> channel = algo.getOutputChannel(IlluminaNgsImportAlgo.OUTPUT_CHANNEL);
    // Posting stays open across every group and is closed only after the loop, so all groups post
    // into one channel session.
    channel.startPosting();

    int goodFiles = 0;
    int badFiles = 0;
    int skippedFiles = 0;

    MapOfLists<String, File> groupedFiles = getGroupedFiles(files, parms, File::getName);

    groupLoop:
    for (Map.Entry<String, List<File>> entry : groupedFiles) {
      // Each group gets its own temporary manager and builder. The finally block disposes them
      // whether the group succeeds, fails or is stopped.
      TemporaryObjectManager tom = new TemporaryObjectManager();
      final SequenceListBuilderByReadGroup builder = algo.newSequenceListByReadGroupBuilder();

      tom.registerCleanupable(builder);


      try {
        MapOfCounts<ReadGroup> filtered = MapOfCounts.createEmpty();

        // With MiSeq demultiplexing, the factory may derive a read group from each read name.
        // Otherwise a constant factory is used.
        IlluminaNgsImportAlgo.IlluminaReadGroupFactory readGroupFactory = demultiplexMiSeq ? new IlluminaNgsImportAlgo.DemultiplexReadGroupFactory(algo, null, 0, 0) : new IlluminaNgsImportAlgo.ConstantReadGroupFactory(algo, null, 0, 0);

        List<File> sampleFiles = entry.getValue();
        Activity sampleProgMe = progressMeasurerSingle.getChildActivity(frac * sampleFiles.size());
        double sampleFrac = 1.0/sampleFiles.size();
        String objectName = IlluminaTools.removeSuffix(entry.getKey());

        List<String> importedMessages = new ArrayList<>(sampleFiles.size());
        for(int index = 0; index < sampleFiles.size(); index++) {
          File file = sampleFiles.get(index);
          progressMeasurerSingle.setCurrentActivity("Importing " + file.getName() + "...");
          Activity curProgMe = sampleProgMe.getChildActivity(sampleFrac);
          final boolean progressBasedOnCompressedFile = FileUtil.useCompressedFileForProgress(file);
          final long sizeFile = progressBasedOnCompressedFile ? file.length() : FileUtil.getUncompressedLength(file);
          SingleLong bc = new SingleLong(0);
          long seqCount = 0;
          // UMI handling is decided per file from its first read header only.
          boolean addUMIs = FastQImport.firstReadHeaderContainsUMI(file);

          FastQImportSettings settings = FastQImportSettings.begin()
              .discardNames(isDiscardNames)
              .discardQuals(isDiscardQuals)
              .filter(isFilterReads)
              .qualScoreType(selectedQualScore)
              .trim(trim)
              .addUMIs(addUMIs)
              .finish();
          try (ThreadedLookAheadFileReader reader = ThreadedLookAheadFileReader.getInstance(file)) {

            // Reading continues until the look-ahead line is null. Each call to getSingleSequence
            // consumes one read.
            while (reader.getLookAheadLine() != null) {
              SingleReference<String> readName = SingleReference.withNull();
              BasicSequence bs = FastQImport.getSingleSequence(reader, file.getName(), bc, readName, settings);

              // The read group is computed even for filtered reads, so the filtered counts per
              // read group can later be passed to addHistory.
              ReadGroup readGroup = readGroupFactory.createReadGroup(objectName, readName.r);
              if (bs != null) {
                builder.addSingle(readGroup, bs);
              } else {
                filtered.add(readGroup, 1);
              }
              seqCount++;
              // Update progress every 1024 reads
              if ((seqCount & 1023L) == 0L) {
                // The byte count is the reader position for compressed input. Otherwise it is the
                // counter handed to getSingleSequence.
                long byteCount = progressBasedOnCompressedFile ? reader.getPosition() : bc.n;
                curProgMe.setProgress(byteCount, sizeFile);
                curProgMe.checkStop();
              }
            }
            curProgMe.setProgress(1.0);
          } catch (IOException | ParseException e) {
            algo.handleIOAndParseExceptions(e, file.getName(), handler, sampleProgMe);
            // A failure in one file drops the whole group: one bad file is counted, and every
            // other file of the group is counted as skipped. For example, a group of 3 gives
            // badFiles plus 1 and skippedFiles plus 2.
            badFiles++;
            skippedFiles += (sampleFiles.size() - 1);
            if (sampleFiles.size() > 1) {
              int indexF = index;
              handler.postStatus("Skipping " + IntStream.range(0, sampleFiles.size()).filter(i -> i != indexF).mapToObj(i -> sampleFiles.get(i).getName()).collect(Collectors.joining(", ")), algo);
            }

            // Jumping to the next group skips finishing and posting, so nothing partial from this
            // group is output. The finally block still disposes the builder.
            continue groupLoop;
          }
          goodFiles++;

          importedMessages.add(file.getName() + " imported " + seqCount + " sequences.");
          progressMeasurerSingle.checkStop();
        }
        // Import messages are held back until every file of the group has succeeded.
        importedMessages.forEach(msg -> handler.postStatus(msg, algo));
        Function<SequenceList, String> nameFunction = sequenceList -> IlluminaImporterCommons.getSample(objectName, sequenceList);
        List<? extends SequenceList> sequenceLists = IlluminaNgsImportAlgo.finishSequenceLists(builder, tom, nameFunction);

        MapOfLists<String, ClcObject> output = MapOfLists.createEmpty();
        for (SequenceList list : sequenceLists) {
          list.startNoUndoBlock();
          ClcObjectTools.addObjectInfo(SINGLE_READ_OBJECT_INFO, list);
          list.endNoUndoBlock();
          ReadGroup readGroup = list.getReadGroup();
          algo.addHistory(list, sampleFiles, filtered.get(readGroup), parms);
          progressMeasurerSingle.setCurrentActivity("saving sequence list");
          String sample = IlluminaImporterCommons.getSample(objectName, list);
          // The output group name is based on the first file of the group together with the list's
          // sample name.
          String groupName = groupNameProvider.getGroupName(sampleFiles.get(0), sample);
          output.add(groupName, list);
        }
        for (Map.Entry<String, List<ClcObject>> group : output) {
          OutputInfo oi = new OutputInfo(group.getKey());
          handler.postOutputObjects(group.getValue(), algo, oi);
          List<NucleotideSequenceList> nucleotideSequenceList = new ArrayList<>(group.getValue().size());
          for (ClcObject clcObject : group.getValue()) {
            nucleotideSequenceList.add((NucleotideSequenceList)clcObject);
          }
          channel.postOutputObjects(nucleotideSequenceList, oi);
          // The posted lists are removed from the temporary manager so that disposeAll in the
          // finally block does not dispose objects that have already been handed out.
          tom.deregisterClcObjects(nucleotideSequenceList);
        }
      } finally {
        tom.disposeAll();
      }
    }
    channel.endPosting();
    ImportersUtils.reportSummary(algo, handler, goodFiles, badFiles, skippedFiles, "file", progressMeasurerSingle);
  }

  /**
   * Files are keyed by the object name taken from each file name, and input order is kept within
   * each key. When joinLanes is set, the lane part is removed from the key, so files from
   * different lanes of the same sample fall into one group.
   */
  public static <F> MapOfLists<String, F> getGroupedFiles(List<F> files, IlluminaNgsImportParams parms, Function<F, String> nameFunction) {
    boolean joinLanes = parms.joinLanes.get();


    MapOfLists<String, F> groupedFiles = MapOfLists.createEmpty();
    for (F file : files) {
      String fileName = nameFunction.apply(file);
      String fn = NgsImportHelper.getObjectName(fileName);
      if(joinLanes) {
        fn = IlluminaTools.removeLane(fn);
      }
      groupedFiles.add(fn, file);
    }

    return groupedFiles;
  }
}
