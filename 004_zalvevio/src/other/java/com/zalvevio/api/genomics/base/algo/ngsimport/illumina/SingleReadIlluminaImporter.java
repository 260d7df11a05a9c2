/*
 * Groups the input files by name and imports each group as single reads. When lanes are joined,
 * the lane and zip extension are removed from the name first. Each file is parsed one record at a
 * time into a builder that splits reads by read group. The resulting sequence lists are then
 * named, given history and posted to both the handler and the algo's output channel. Every group
 * has its own temporary object manager, which is disposed in a finally block. A read or parse
 * error in one file abandons that group's remaining files. Counts of successes, failures and
 * skipped files feed a final summary.
 */
package com.zalvevio.api.genomics.base.algo.ngsimport.illumina;

import com.zalvevio.api.base.algo.importers.ImportersUtils;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputInfo;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ngsimport.IlluminaNgsImportParams;
import com.zalvevio.api.base.math.misc.SingleLong;
import com.zalvevio.api.base.math.misc.SingleReference;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.free.datatypes.ClcObject;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Helper class for running Illumina NGS import for single reads.
 * Files are grouped (optionally joining lanes) and each group is split into one sequence list per read group.
 */
public class SingleReadIlluminaImporter {

  /**
   * The owning algo supplies the activity, the output channel, history writing, exception
   * reporting and the read group factories.
   */
  private final IlluminaNgsImportAlgo algo;
  /**
   * Turns the group's first file and a sample name into the output name that keys each OutputInfo.
   */
  private final NgsGroupNameProvider groupNameProvider;

  /**
   * @param algo the algo that uses this class.
   * @param groupNameProvider Determines name of object corresponding to the result of a merge.
   */
  public SingleReadIlluminaImporter( IlluminaNgsImportAlgo algo, NgsGroupNameProvider groupNameProvider) {
    this.algo = algo;
    this.groupNameProvider = groupNameProvider;
  }

  /**
   * Import and merge a set of related single reads files.
   * @param files the files to import and possibly merge
   * @param handler output handler for the algo.
   * @param params parameters for the algo.
   */
  public void doImport(final List<File> files, final OutputHandler handler, final IlluminaNgsImportParams params) throws InterruptedException, AlgoException {

    Activity activity = algo.getActivity();
    final boolean discardNames = params.discardSequenceNames.get();
    final boolean discardQualityScores = params.discardQualityScores.get();
    final boolean useQSeqFilter = params.useQSeqFilter.get();
    final boolean isMiSeq = params.miSeqDemultiplexing.get();
    final IlluminaNgsImportParams.QualityScoreType qualityScoreType = params.qualityScore.get();
    // Trimming happens only when the chosen quality score type supports it and the user asked for
    // it.
    final boolean illuminaTrim = qualityScoreType.willTrim() && params.illuminaTrim.get();
    final boolean joinLanes = params.joinLanes.get();
    final double mergeFraction = 0.8;
    // 80% of the overall progress is spread evenly over the input files, so 4 files get 0.2 each.
    // With an empty list this gives Infinity, but then there are no groups to use it.
    double fileFraction = mergeFraction / files.size();

    final OutputChannel outputChannel = algo.getOutputChannel( IlluminaNgsImportAlgo.OUTPUT_CHANNEL);
    // Posting opens once here and closes at the end, after all groups, so every group posts into
    // the same session.
    outputChannel.startPosting();

    int successes = 0;
    int failures = 0;
    int skipped = 0;

    MapOfLists<String,File> fileLists = MapOfLists.createEmpty();
    for( File file : files) {
      String fileName = file.getName();
      // Files whose names become equal after the lane is removed share a key and are merged into
      // one group, in input order.
      if( joinLanes) fileName = IlluminaTools.removeLaneAndZipExtension( fileName);
      fileLists.add( fileName, file);
    }

    for( Map.Entry<String,List<File>> entry : fileLists) {
      // The builder is registered so that disposeAll frees it if the group fails before it is
      // finished.
      final TemporaryObjectManager manager = new TemporaryObjectManager();
      SequenceListBuilderByReadGroup builder = FactoryManager.getInstance().getSequenceListFactory().createBuilderByReadGroup( "");
      manager.registerCleanupable( builder);
      try {
        MapOfCounts<ReadGroup> counts = MapOfCounts.createEmpty();
        IlluminaNgsImportAlgo.IlluminaReadGroupFactory readGroupFactory;
        // MiSeq demultiplexing derives read groups per read, while the constant factory is used
        // otherwise.
        if (isMiSeq) {
          readGroupFactory = new IlluminaNgsImportAlgo.DemultiplexReadGroupFactory(algo, null, 0, 0);
        } else {
          readGroupFactory = new IlluminaNgsImportAlgo.ConstantReadGroupFactory(algo, null, 0, 0);
        }

        final List<File> filesInGroup = entry.getValue();

        // The group's share of progress is the per-file fraction times its file count, so larger
        // groups weigh more.
        Activity joinActivity = activity.getChildActivity( fileFraction * filesInGroup.size());
        double fractionPerFile = 1.0 / filesInGroup.size();

        // The sample name is taken from the group's first file and used for read groups, fallback
        // names and output names.
        String sample = NgsImportHelper.getObjectName( filesInGroup.get( 0));
        // Status lines are collected and posted after the loop, so lines for files imported before
        // a failure are still reported.
        final List<String> strings = new ArrayList<>( filesInGroup.size());

        for( int fileIndex = 0; fileIndex < filesInGroup.size(); fileIndex++) {
          File file = filesInGroup.get( fileIndex);
          long readCount = 0;

          activity.setCurrentActivity( "Importing " + file.getName() + "...");
          Activity importActivity = joinActivity.getChildActivity( fractionPerFile);
          final boolean progressMayBeCompressed = FileUtil.useCompressedFileForProgress( file);
          // Progress is measured either by the reader's position in the file as stored or by the
          // uncompressed bytes the parser counts, and the total is chosen to match.
          final long contentLength = progressMayBeCompressed ? file.length() : FileUtil.getUncompressedLength( file);
          final SingleLong bytesRead = new SingleLong( 0);
          try( ThreadedLookAheadFileReader reader = ThreadedLookAheadFileReader.getInstance( file);) {
            while( reader.getLookAheadLine() != null) {

              // A fresh holder is used per record; the parser fills in the read's name, which the
              // factory uses to pick the read group.
              SingleReference<String> expectedSequenceNameHolder = SingleReference.withNull();
              BasicSequence sequence = FastQImport.getSingleSequence( reader,
                  file.getName(),
                  discardNames,
                  discardQualityScores,
                  useQSeqFilter,
                  qualityScoreType,
                  illuminaTrim,
                  bytesRead,
                  expectedSequenceNameHolder
              );

              ReadGroup readGroup = readGroupFactory.createReadGroup( sample, expectedSequenceNameHolder.r);

              // A record parsed to null is not added, but it is counted against its read group;
              // those counts go into the history.
              if( sequence != null) {
                builder.addSingle( readGroup, sequence);
              } else {
                counts.add( readGroup, 1);
              }
              readCount++;

              // Update progress every 1024 reads
              if( (readCount & 1023) == 0) {
                final long progressPosition = progressMayBeCompressed ? reader.getPosition() : bytesRead.n;
                importActivity.setProgress( progressPosition, contentLength);
                importActivity.checkStop();
              }
            }
            // Forces completion, because the last sampled position is usually short of the end.
            importActivity.setProgress( 1.0);
          } catch (IOException | ParseException e) {
            // The other files of the group are counted as skipped and named in one status line.
            // After the break, the group still finishes the builder and posts whatever reads were
            // added before the error.
            algo.handleIOAndParseExceptions( e, file.getName(), handler, joinActivity);
            failures++;
            skipped += filesInGroup.size() - 1;
            if (filesInGroup.size() > 1) {
              final int skipIndex = fileIndex;
              handler.postStatus( "Skipping " + IntStream.range(0, filesInGroup.size()).filter( i -> i != skipIndex).mapToObj( i -> filesInGroup.get( i).getName()).collect( Collectors.joining(", ")), algo);
            }
            break;  // break out of loop
          }

          successes++;
          strings.add( file.getName() + " imported " + readCount + " sequences.");
          activity.checkStop();
        }

        strings.forEach( s -> handler.postStatus( s, algo));

        // Build the resulting sequence list(s)
        List<SequenceList> finishedLists = builder.finish();
        manager.deregisterCleanupable( builder);
        manager.registerClcObjects( finishedLists);

        MapOfLists<String,SequenceList> sequenceListsPerFile = MapOfLists.createEmpty();
        Iterator<SequenceList> iter = finishedLists.iterator();
        while( iter.hasNext()) {
          SequenceList sequenceList = iter.next();
          ReadGroup readGroup = sequenceList.getReadGroup();
          // Fall back to the object name when there is no read group
          String groupSample = readGroup == null ? sample + " [no readgroup]" : readGroup.getSample();

          // Lists that map to the same output name are gathered and posted together under one
          // OutputInfo.
          String outputName = groupNameProvider.getGroupName( filesInGroup.get( 0), groupSample);

          sequenceList.startNoUndoBlock();
          sequenceList.setName(groupSample);
          sequenceList.endNoUndoBlock();

          // Adds history with the count of reads that were parsed to null for this list's read
          // group.
          algo.addHistory(sequenceList, filesInGroup, counts.get(readGroup), params);

          activity.setCurrentActivity( "saving sequence list");
          sequenceListsPerFile.add( outputName, sequenceList);
        }

        for( Map.Entry<String, List<SequenceList>> e : sequenceListsPerFile) {
          OutputInfo outputInfo = new OutputInfo( e.getKey());
          handler.postOutputObjects(e.getValue(), algo, outputInfo);
          List<NucleotideSequenceList> results = new ArrayList<>( e.getValue().size());
          for (ClcObject object : e.getValue()) {
            // The cast relies on the builder producing nucleotide sequence lists.
            results.add( (NucleotideSequenceList) object);
          }
          outputChannel.postOutputObjects( results, outputInfo);
          // Posted lists are deregistered so that disposeAll does not dispose objects that now
          // belong to the output.
          manager.deregisterClcObjects( results);
        }
      } finally {
        // Runs on success and failure alike, freeing the builder or any lists that were not
        // posted.
        manager.disposeAll();
      }
    }

    outputChannel.endPosting();

    // Reports the totals of all groups, using "file" as the unit noun.
    ImportersUtils.reportSummary( algo, handler, successes, failures, skipped, "file", activity);
  }
}
