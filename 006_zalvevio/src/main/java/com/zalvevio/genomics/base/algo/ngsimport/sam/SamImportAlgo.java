/*
 * Imports one or more SAM, BAM or CRAM files as read mappings or match tracks, plus lists of
 * unmapped reads. calculate resolves the selected references, lets SamImportDownloadRefsUtils add
 * downloaded ones, then reads each file through a builder from the builder supplier and collects
 * the finished objects per output channel. A TemporaryObjectManager owns every intermediate
 * object, and objects are deregistered only just before they are posted, so the rest is disposed
 * in the finally block. A file that fails to read is reported and skipped.
 * alignParametersToChannelUse derives the output mode and the download and unmapped flags from the
 * connected channels.
 */
package com.zalvevio.genomics.base.algo.ngsimport.sam;

import com.zalvevio.api.base.algo.cloud.CloudDownloadAwareAlgo;
import com.zalvevio.api.base.algo.cloud.CloudDownloads;
import com.zalvevio.api.base.algo.importers.ImportersUtils;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.NoInputAlgo;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.io.ImportUtils;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.CreateSet;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.base.algo.cloud.CloudDownloadsHolder;
import com.zalvevio.api.clc.base.algorithm.parameter.interpreters.ngsimport.SamNgsImportParams;
import com.zalvevio.api.clc.util.ClcObjectUsageCounterResource;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Track;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.NgsImportHelper;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.NucleotideSequenceMappingObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.SamReadMappingBuilderSupplier;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.AbstractSamReadMapBuilder;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.ClcSamReader;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.SamAssemblySequenceClusterBuilder;
import com.zalvevio.api.genomics.base.algo.ngsimport.sam.builders.SamMatchTrackBuilder;
import com.zalvevio.genomics.base.algo.ngsimport.SamImportDownloadRefsUtils;

import htsjdk.samtools.SAMException;
import htsjdk.samtools.SamReader;

import java.io.File;
import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import org.slf4j.Logger;

@Streaming
@NonExclusive(minThreads=1, maxThreads=1)
public class SamImportAlgo extends Algo implements NoInputAlgo, CloudDownloadAwareAlgo {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, "SamImportAlgo");

  /**
   * Returned by getClassKey; getVersion returns VERSION.
   */
  private static final String ID = "ngs_import_sam";
  private static final double VERSION = 2.0;
  public static long algoVersionUID = 5880844251193616363L;
  /**
   * Chooses the builder for each file; the one-argument constructor uses
   * DefaultSamReadMappingBuilderSupplier.
   */
  private final SamReadMappingBuilderSupplier builderSupplier;

  /**
   * Caps the missing references named in a status message; history comments allow up to
   * MAX_REFS_IN_HISTORY.
   */
  private static final int MAX_REFS_IN_MESSAGE = 5;
  private static final int MAX_REFS_IN_HISTORY = 50;

  public static final ChannelDescription<NucleotideSequenceMappingObject> CLUSTER_OUTPUT =
      ChannelDescription.create("Read Mapping", NucleotideSequenceMappingObject.class, "read-mapping");

  public static final ChannelDescription<MatchTrack> TRACK_OUTPUT =
      ChannelDescription.create("Reads Track", MatchTrack.class, "reads-track");

  public static final ChannelDescription<NucleotideSequenceList> UNMAPPED_READS_OUTPUT =
      ChannelDescription.create("Un-mapped Reads", NucleotideSequenceList.class, "un-mapped-reads");

  public static final ChannelDescription<NucleotideSequenceSource> DOWNLOADED_REFERENCES =
      ChannelDescription.create("Downloaded References", NucleotideSequenceSource.class, "downloaded_references");

  /**
   * Its path function is used when adding an origin history entry for each imported file.
   */
  private final CloudDownloadsHolder cloudDownloadsHolder = new CloudDownloadsHolder();

  public SamImportAlgo(ApplicationContext applicationContext) {
    this(applicationContext, new DefaultSamReadMappingBuilderSupplier());
  }

  public SamImportAlgo(ApplicationContext applicationContext, SamReadMappingBuilderSupplier builderSupplier) {
    super(applicationContext);
    addOutputChannel(CLUSTER_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(TRACK_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(UNMAPPED_READS_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(DOWNLOADED_REFERENCES.createDefaultOutputChannel());
    this.builderSupplier = builderSupplier;
  }

  /**
   * Takes the genome of the first Track met and returns at once; otherwise gathers all plain
   * sequences and sequence-list members into a new genome. Any other object type throws
   * IllegalArgumentException, which calculate's per-file catch turns into a failed file.
   */
  private static Genome getGenome(List<? extends ClcObject> references) {
    List<Sequence> sequences = new ArrayList<>();
    for (ClcObject current : references) {
      if (current instanceof Track) {
        return ((Track) current).getGenome();
      } else if (current instanceof Sequence) {
        sequences.add((Sequence) current);
      } else if (current instanceof SequenceList) {
        sequences.addAll(((SequenceList) current).asListOfSequences());
      } else {
        throw new IllegalArgumentException("Not supported: " + current);
      }
    }
    return Genome.fromSequences(sequences);
  }

  /**
   * Builds a SamMatchTrackBuilder when the parameters ask for track output, else a
   * SamAssemblySequenceClusterBuilder; both get the saveUnmapped flag.
   */
  private static class DefaultSamReadMappingBuilderSupplier implements SamReadMappingBuilderSupplier {
    @Override
    public AbstractSamReadMapBuilder<? extends NucleotideSequenceMappingObject> createBuilder(String name, Genome genome, SamNgsImportParams interpreter) {
      if (interpreter.isOutputTrack()) {
        return new SamMatchTrackBuilder(name, genome, interpreter.saveUnmapped.get());
      }
      return new SamAssemblySequenceClusterBuilder(name, interpreter.saveUnmapped.get());
    }
  }

  public void setCloudDownloads(CloudDownloads cloudDownloads) {
    cloudDownloadsHolder.setCloudDownloads(cloudDownloads);
  }

  @Override
  public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
    TemporaryObjectManager objectManager = new TemporaryObjectManager();
    SamNgsImportParams interpreter = getInterpreter(getParameters());
    List<File> files = interpreter.getImportObjects();

    List<ClcObject> reflist = CreateList.of();
    List<NucleotideSequenceSource> downloaded = CreateList.of();
    Set<String> hosts = CreateSet.of();

    try {
      List<ClcObject> selectedRefs = Collections.emptyList();
      try {
        selectedRefs = interpreter.getReferenceSequences(getApplicationContext());
      } catch (PersistenceException pe) {
        throw new AlgoException("Could not find the selected reference sequences");
      }

      boolean shouldDownloadReferences = interpreter.downloadReferences.get();
      // Fills reflist with the references to map against, downloaded with objects it fetched and
      // hosts with the hosts contacted; it gets a tenth of the overall progress.
      SamImportDownloadRefsUtils.fetchReferences(reflist, downloaded, hosts, files, selectedRefs,
              shouldDownloadReferences, getActivity().getChildActivity(0.1), handler, this);

    } catch (IOException e) {
      String message = e.getMessage();
      throw new AlgoException("Error reading " + files + ". " + Platform.getLineSeparator() + message);
    }
    // Registered so they are disposed if anything later fails; at the end they are either
    // deregistered and posted or disposed.
    if (!downloaded.isEmpty()) objectManager.registerClcObjects(downloaded);
    int goodFiles = 0, badFiles = 0;
    // Closed when the imports finish, after all outputs have been posted or disposed.
    try(ClcObjectUsageCounterResource counters = new ClcObjectUsageCounterResource(reflist)) {
      // now we have all the reference sequences in reflist
      Collection<NucleotideSequenceMappingObject> allOutputMappingObjects = new ArrayList<>();
      Collection<MatchTrack> allOutputMatchTracks = new ArrayList<>();
      Collection<NucleotideSequenceList> allUnmapped = new ArrayList<>();
      // Passed to readSam for each file; an empty array means only unmapped reads can be imported.
      ClcObject[] references = reflist.toArray(new ClcObject[0]);

      if (files.size() == 1) {
        // will not be able to estimate progress
        getActivity().setProgress(Double.NaN);
      }

      // Make one pass per input file

      for (File file: files) {
        handler.postStatus("Importing " + file.getName() + ".", this);

        // Each file gets an equal share of 80% of the progress, split again 0.8 for reading and
        // 0.2 for finishing.
        Activity child = getActivity().getChildActivity(0.8/files.size());

        String name = NgsImportHelper.getObjectName(file);

        try {
          // The reader is closed after each file even when reading fails.
          try (SamReader reader = SamReaderUtils.createSamReader(file, reflist)) {
            Activity mapping = startActivity(handler, child, "Creating mapping results.", 0.8);

            // A genome is built only for track output; getGenome runs once per file inside this
            // try.
            AbstractSamReadMapBuilder<? extends NucleotideSequenceMappingObject> builder = builderSupplier.createBuilder(name, interpreter.isOutputTrack() ? getGenome(reflist): null, interpreter);
            // Registered so a builder left behind by a failing readSam or finish is cleaned up by
            // disposeAll; deregistered once finish succeeds.
            objectManager.registerCleanupable(builder);
            ClcSamReader.readSam(builder, reader, references, mapping);
            endActivity(mapping);

            Activity finishing = startActivity(handler, child, "Finishing mapping results.", 0.2);
            AbstractSamReadMapBuilder.BuildResult<? extends NucleotideSequenceMappingObject> result = builder.finish(finishing);
            objectManager.deregisterCleanupable(builder);

            if(references.length == 0) {
              handler.postStatus("No input reference. Only unmapped reads can be imported.", this);
            }

            NucleotideSequenceMappingObject readMapping = result.readMapping;
            List<NucleotideSequenceList> unmapped = result.unmapped;
            List<String> missingRefs = result.missingReferences;
            MapOfCounts<String> unmatched = result.unmatched;
            long readsMapped = result.readsMapped;

            handler.postStatus("Finished mapping results: " + getReadCountString(readsMapped) + " mapped, "
                    + getReadCountString(result.unmappedReads) + " unmapped, and "
                    + getReadCountString(getCount(unmatched)) + " unmatched (missing reference).", this);

            // One history entry per file, shared by the mapping and every unmapped list from that
            // file.
            HistoryEntry historyEntry = createHistoryEntry(hosts, missingRefs, unmatched);
            ImportUtils.addOriginHistoryEntryIfNotLocal(historyEntry, "Select files", file, cloudDownloadsHolder.getPathFunction());

            // Registered now; lists that are kept are deregistered in bulk before posting, the
            // rest are disposed below.
            objectManager.registerClcObjects(unmapped);

            // No mapping: with no unmapped lists and no unmatched reads the file had no reads;
            // otherwise, with references given, none of the reads mapped. With no references the
            // earlier notice already explains it.
            if(readMapping == null) {
              if(unmapped.isEmpty() && unmatched.asMap().isEmpty()) {
                handler.postStatus("File did not contain any reads.", this);
              }
              else if(references.length > 0) {
                handler.postStatus("File did not contain any reads that mapped to the input references.", this);
              }
            } else {
              objectManager.registerClcObject(readMapping);
              SamNgsImportParams.OutputMode outputMode = interpreter.outputMode.get();
              // A null mode means neither mapping channel is connected, so the mapping is thrown
              // away.
              if (outputMode == null) {
                objectManager.disposeClcObject(readMapping);
              } else {
                // History and name changes are made inside a no-undo block.
                readMapping.startNoUndoBlock();
                readMapping.addHistory(historyEntry);

                // set name with original file name
                readMapping.setName(name);
                readMapping.endNoUndoBlock();
                // TRACK results go to the track channel and CLUSTER results to the read-mapping
                // channel; the empty default covers no other mode.
                switch (outputMode) {
                  case TRACK: {
                    allOutputMatchTracks.add((MatchTrack) readMapping);
                  }
                  break;
                  case CLUSTER: {
                    allOutputMappingObjects.add(readMapping);
                  }
                  default:
                }
              }
            }
            if(!unmapped.isEmpty()) {
              for (NucleotideSequenceList current: unmapped) {
                // A list is kept only when it has reads and unmapped output was asked for; empty
                // or unwanted lists are disposed.
                if (current.size() > 0 && interpreter.saveUnmapped.get()) {
                  current.startNoUndoBlock();
                  current.addHistory(historyEntry);
                  current.setName(current.getName() + " un-mapped reads");
                  current.endNoUndoBlock();
                  allUnmapped.add(current);
                } else {
                  objectManager.disposeClcObject(current);
                }
              }
            }
            endActivity(finishing);
            // The status names at most MAX_REFS_IN_MESSAGE missing references.
            if(!missingRefs.isEmpty()) {
              handler.postStatus(getMessage(missingRefs, unmatched, MAX_REFS_IN_MESSAGE), this);
            }
            if(readMapping != null) {
              // Builder warnings are reported only when a mapping was produced.
              for (String warning : builder.getWarnings()) {
                handler.postStatus(warning, this);
              }
            }

            // Only files that reach this point count as good; any caught exception counts the file
            // as bad and the loop moves on.
            goodFiles++;
          }
        } catch (ParseException | IOException | SAMException | IllegalArgumentException e) {
          // skipping this file - emit warning and advance to next file
          handler.postStatus("Failed reading " + file.getName() + ". " + Platform.getLineSeparator() + e.getMessage(), this);
          LOGGER.error("Failed reading " + file.getName() + ": ", e);
          badFiles++;
        }
      }

      // Each output type is posted once as a batch after all files; deregistering first keeps
      // disposeAll from disposing what was posted.
      if(!allOutputMappingObjects.isEmpty()) {
        objectManager.deregisterClcObjects(allOutputMappingObjects);
        post(CLUSTER_OUTPUT, handler, allOutputMappingObjects);
      }
      if(!allOutputMatchTracks.isEmpty()) {
        objectManager.deregisterClcObjects(allOutputMatchTracks);
        post(TRACK_OUTPUT, handler, allOutputMatchTracks);
      }
      if(!allUnmapped.isEmpty()) {
        objectManager.deregisterClcObjects(allUnmapped);
        post(UNMAPPED_READS_OUTPUT, handler, allUnmapped);
      }

      if (!downloaded.isEmpty()) {
        // Downloaded references are posted only when saving them is enabled, with a fresh history
        // entry, else disposed.
        if (interpreter.saveReferences.get()) {
          HistoryEntry referencesHistoryEntry = AlgoHistoryTools.createEnrichedEntry(this);
          for (ClcObject r : downloaded) {
            r.startNoUndoBlock();
            r.addHistory(referencesHistoryEntry);
            r.endNoUndoBlock();
          }
          objectManager.deregisterClcObjects(downloaded);
          post(DOWNLOADED_REFERENCES, handler, downloaded);
        } else {
          objectManager.disposeClcObjects(downloaded);
        }
      }
    } finally {
      // Disposes whatever is still registered, such as discarded objects or builders from failed
      // files.
      objectManager.disposeAll();
    }
    // Runs only when no exception escaped the loop and the finally block.
    ImportersUtils.reportSummary(this, handler, goodFiles, badFiles, 0, "file", progressMeasurer);
  }

  /**
   * Sums the per-reference counts into a long so a large total cannot overflow an int.
   */
  private static long getCount(MapOfCounts<?> mapOfCounts) {
    long count = 0;
    for(Map.Entry<?, Integer> current: mapOfCounts) {
      count += current.getValue();
    }
    return count;
  }

  static String getReadCountString(long count) {
    return StringTools.getCountString(count, "read");
  }

  @Override
  public String getName() {
    return "Import SAM/BAM/CRAM Mapping Files";
  }

  @Override
  protected SamNgsImportParams getInterpreter(AlgoParameters parameters) {
    return new SamNgsImportParams(parameters);
  }

  @Override
  public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
    super.alignParametersToChannelUse(usedChannels, alignmentProblems);
    SamNgsImportParams p = getInterpreter(getParameters());
    if (usedChannels.contains(CLUSTER_OUTPUT) && usedChannels.contains(TRACK_OUTPUT)) {
      alignmentProblems.put("Cannot output both read mappings and tracks");
    } else if (usedChannels.contains(CLUSTER_OUTPUT)) {
      p.outputMode.put(SamNgsImportParams.OutputMode.CLUSTER);
    } else if (usedChannels.contains(TRACK_OUTPUT)) {
      p.outputMode.put(SamNgsImportParams.OutputMode.TRACK);
    } else {
      p.outputMode.put(null);
    }
    // Downloading references and saving unmapped reads are enabled exactly when their channels are
    // connected.
    p.downloadReferences.put(usedChannels.contains(DOWNLOADED_REFERENCES));
    p.saveUnmapped.put(usedChannels.contains(UNMAPPED_READS_OUTPUT));
  }

  /**
   * Adds the download hosts as a parameter and, when references were missing, a comment naming up
   * to MAX_REFS_IN_HISTORY of them.
   */
  private HistoryEntry createHistoryEntry(Set<String> hosts, List<String> missingRefs, MapOfCounts<String> unmatched) {
    HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(this);
    if (!hosts.isEmpty()) {
      String nostString = String.join(", ", hosts);
      historyEntry.addParameterEntry("Download hosts", nostString);
    }
    if(!missingRefs.isEmpty()) {
      historyEntry.setComment(getMessage(missingRefs, unmatched, MAX_REFS_IN_HISTORY));
    }
    return historyEntry;
  }

  /**
   * Get a string explaining missing references.
   *
   * @param missingRefs A list of references in the file that were missing from the input references.
   * @param unmatched The distribution of reads for the missing references
   * @param limit The maximum number of missing references to list
   * @return a string explaining missing references.
   */
  private static String getMessage(List<String> missingRefs, MapOfCounts<String> unmatched, int limit) {
    if (missingRefs == null || missingRefs.isEmpty()) {
      return "";
    }
    // Copy, so names listed with counts can be removed without touching the caller's list.
    List<String> remainingMissingRefs = new ArrayList<>(missingRefs);
    // Keyed by read count for descending order; references with equal counts share one key and the
    // last one put wins.
    NavigableMap<Integer, String> sortedUnmatched = new TreeMap<>();
    for (Map.Entry<String,Integer> current : unmatched) {
      sortedUnmatched.put(current.getValue(), current.getKey());
    }
    Iterator<Map.Entry<Integer, String>> iterator = sortedUnmatched.descendingMap().entrySet().iterator();
    StringBuilder sb = new StringBuilder("File contained references missing from the input references. Missing: ");
    sb.append(Platform.getLineSeparator());
    int count = 0;
    while (count < limit && iterator.hasNext()) {
      Map.Entry<Integer, String> current = iterator.next();
      if (count > 0) {
        sb.append(", ");
      }
      String refName = current.getValue();
      Integer readsCount = current.getKey();
      sb.append(refName + " (" + StringTools.getCountString(readsCount, "read") + ")");
      // Removed so the second loop does not name it again.
      remainingMissingRefs.remove(refName);
      count++;
    }
    // Add missing references that were not matched at all to reads hits.
    for (String s: remainingMissingRefs) {
      if (count >= limit) {
        break;
      } else {
        if (count > 0) {
          sb.append(", ");
        }
        sb.append(s);
        count++;
      }
    }
    // The overflow count is the total minus the limit, whatever order the names were drawn from.
    if (missingRefs.size() > limit) {
      sb.append(' ');
      sb.append(Platform.getLineSeparator());
      sb.append("and " + (missingRefs.size() - limit) + " more.");
    }

    return sb.toString();
  }

  /**
   * Checks for cancellation, reports the task and returns a child activity for it.
   */
  private final Activity startActivity(OutputHandler handler, Activity activity, String task, double fraction)
          throws InterruptedException {
    activity.checkStop();
    activity.setCurrentActivity(task);
    handler.postStatus(task, this);
    // The returned child covers the given fraction of the parent activity.
    return activity.getChildActivity(fraction);
  }

  /**
   * Stop this algorithm if it has been cancelled, otherwise mark the activity as complete.
   *
   * @param activity - the activity to complete.
   */
  private final static void endActivity(Activity activity) throws InterruptedException {
    activity.checkStop();
    activity.setProgress(1.0);
  }

  @Override
  public String getClassKey() {
    return ID;
  }

  @Override
  public double getVersion() {
    return VERSION;
  }
  
}
