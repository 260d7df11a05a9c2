/*
 * Removes duplicate mapped reads from each input read-mapping track, chromosome by chromosome, and
 * posts a deduplicated track, an optional track of the removed duplicates and an optional summary
 * report. The constructor registers one input channel and three output channels.
 * alignParametersToChannelUse records which optional outputs are connected, and calculate reads
 * those flags. calculate splits and sorts each chromosome's matches, runs the duplicate marking
 * for every read list type into tracklet builders, and assembles the finished tracklets into
 * output tracks. Builders and intermediate objects are registered with a TemporaryObjectManager
 * and deregistered once finished or posted, so the finally block disposes only what was not handed
 * on.
 */
package com.zalvevio.plugins.duplicatemappedreadsremoval;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.OutputHandlerAsMessageHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.process.NullActivityWithCheckStop;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.MessageHandler;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algorithms.report.AbstractReportCalculator;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportStructuredTableElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.report.table.ReportTableColumnIdentifier;
import com.zalvevio.api.clc.report.identifiers.DuplicateReadReportIdentifiers;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.Tracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.DefaultPermissionController;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.free.datatypes.report.identifier.ReportElementIdentifier;
import com.zalvevio.plugins.duplicatemappedreadsremoval.datatypes.SimpleProgressBarTool;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * The Algorithm class for Remove Duplicate Mapped Reads. It lists the parameters and channels and does the high
 * level calculation.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class TrackedDuplicateMappedReadsRemovalAlgo extends Algo implements DefaultPermissionController {

    /**
     * Shared factory from which every track and tracklet builder in calculate is created.
     */
    private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();

  public static final String PLUGIN_GROUP = "genomics";

  public static final Double VERSION = 0.3;

  public static final String CLASSKEY = "duplicate_mapped_reads_removal";

  public static final String NAME = "Remove Duplicate Mapped Reads";

  public static final String HELP_PROPERTY_ID = "Remove_Duplicate_Mapped_Reads";

  public static long algoVersionUID = 37959492588610542L;

  /**
   * Channel descriptions used both to register channels in the constructor and to address them in
   * post calls and in the used-channel check.
   */
  public static final ChannelDescription<MatchTrack> TRACK_INPUT =
      ChannelDescription.create("Input Reads Track", MatchTrack.class, "input-reads-track");

  public static final ChannelDescription<MatchTrack> TRACK_OUTPUT =
      ChannelDescription.create("Output Reads Track", MatchTrack.class, "output-reads-track");

  public static final ChannelDescription<MatchTrack> TRACK_OUTPUT_DUPS = ChannelDescription.create("Output Duplicate Reads Track", MatchTrack.class, "output-duplicate-reads-track");

  public static final ChannelDescription<Report> REPORT = ChannelDescription.create("Report", Report.class, "output-duplicate-reads-report");

  /**
   * Constructor.
   *
   * @param applicationContext the context.
   */
  public TrackedDuplicateMappedReadsRemovalAlgo(ApplicationContext applicationContext) {
    // Registers one input track channel and three output channels: kept reads, duplicate reads and
    // report.
    super(applicationContext);
    addInputChannel(TRACK_INPUT.createDefaultInputChannel());
    addOutputChannel(TRACK_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(TRACK_OUTPUT_DUPS.createDefaultOutputChannel());
    addOutputChannel(REPORT.createDefaultOutputChannel());
  }

  @Override
  public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
    //avoid executing steps whose output channels are unused
    DuplicateMappedReadsRemovalParameters p = new DuplicateMappedReadsRemovalParameters(getParameters());
    // These two flags are read again in calculate, so an unconnected duplicates channel skips
    // building the duplicate tracks and an unconnected report channel skips the report calculator.
    p.saveDuplicates.put(usedChannels.contains(TRACK_OUTPUT_DUPS));
    p.createReport.put(usedChannels.contains(REPORT));
  }

  /**
   * Get the name of the algorithm.
   *
   * @return The name of the algorithm.
   */
  @Override
  public String getName() {
    return NAME;
  }

  /**
   * Get the class-key of the algorithm.
   * <p>Specified in {@link com.zalvevio.plugins.duplicatemappedreadsremoval.TrackedDuplicateMappedReadsRemovalAlgo#CLASSKEY}.
   *
   * @return The class-key of the algorithm.
   */
  @Override
  public String getClassKey() {
    return CLASSKEY;
  }

  /**
   * The parameter interpreter.
   * <p>Delegate handling of parameters to an instance of
   * {@link DuplicateMappedReadsRemovalParameters}.
   *
   * @param parameters {@inheritDoc}
   * @return {@inheritDoc}
   */
  @Override
  protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
    return new DuplicateMappedReadsRemovalParameters(parameters);
  }

  /**
   * Get the version number of the {@link Algo}.
   *
   * @return The version of the algorithm.
   */
  @Override
  public double getVersion() {
    return VERSION;
  }

  @Override
  public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
    DuplicateMappedReadsRemovalParameters parms = new DuplicateMappedReadsRemovalParameters(getParameters());
    // The element count is needed up front: it sizes the progress bar, splits the
    // tracklet-finishing progress share and decides whether the report name gets a track-name
    // prefix.
    KnownEndIterator<? extends ClcObject> inputObjectsIterator = getInputObjectsIterator();
    int countInputObjects = inputObjectsIterator.getElementCount();
    List<MatchTrack> outputTracks = CreateList.of();
    List<MatchTrack> outputDups = CreateList.of();

    boolean saveDups = parms.saveDuplicates.get();
    boolean createReport = parms.createReport.get();
    // For example, an entered value of 20 becomes 0.2 here, and the status message below prints it
    // back as 20.0%.
    double threshold = parms.threshold.get() / 100; // contained as a fraction, entered as a percent.

    // Setup object manager and minor optimizations
    TemporaryObjectManager tom = new TemporaryObjectManager();
    MessageHandler messenger = new OutputHandlerAsMessageHandler(handler, this);

    Activity activity = getActivity();
    // Progress shares add up to one: each tracklet finish below takes 0.1 divided by the number of
    // inputs times the number of chromosomes, so all finishes take 0.1, or 0.2 with duplicates
    // saved, leaving 0.9 or 0.8 for this bar.
    SimpleProgressBarTool pr = new SimpleProgressBarTool(activity.getChildActivity(saveDups ? 0.8 : 0.9), 1);
    pr.setInputFifes(countInputObjects);
    // Stays null when no report is wanted; the null checks further down rely on this.
    DuplicateReadReportCalculator reportBuilder = createReport ? new DuplicateReadReportCalculator() : null;
    long grandTotalReadsRemoved = 0L;
    try {
      while (inputObjectsIterator.hasNext()) {
        MatchTrack matches = (MatchTrack) inputObjectsIterator.next();
          Genome genome = matches.getGenome();
          pr.setChromosomes(genome.size());
          // Per-input totals, summed over all chromosomes and used for the report row and the
          // history comment.
          long totalReadsRemoved = 0;
          long totalReadsStart = 0;
          messenger.postStatus("Threshold of " + threshold + " will be used, indicating that equal read groups will only be duplicated if they have " + threshold * 100 + "% or fewer reads compared to each other.");

        MatchTrackBuilder trackBuilder = TRACK_FACTORY.createMatchTrackBuilder(AlgoOutputNamingTools.createExtraTaggedName(matches.getName(), "Duplicates Removed"), genome);
          // Registered so that the finally block disposes the builder if anything fails before it
          // is finished.
          tom.registerCleanupable(trackBuilder);
          MatchTrackBuilder trackBuilderDups = null;
          if (saveDups) {
            trackBuilderDups = TRACK_FACTORY.createMatchTrackBuilder(AlgoOutputNamingTools.createExtraTaggedName(matches.getName(), "Only Duplicates"), genome);
            tom.registerCleanupable(trackBuilderDups);
          }

        // A new reporter per input track, so the count of skipped positions and its summary
        // message cover one track only.
        DuplicateStatusReporter statusHandler = new DuplicateStatusReporter(this, handler);

        // Each chromosome gets its own tracklet builders, which are finished and added to the
        // track builders at the end of the iteration.
        for (Chromosome c : genome) {

          // Setup Match lists and CleanUp
          MatchList matchList = matches.getTracklet(c).asMatchList();
          SymbolSource reference = matches.getTracklet(c).getReferenceSequence();

            MatchTrackletBuilder trackletBuilder = TRACK_FACTORY.createMatchTrackletBuilder(c);
            tom.registerCleanupable(trackletBuilder);
            MatchTrackletBuilder trackletBuilderDups = null;
            if (saveDups) {
              trackletBuilderDups = TRACK_FACTORY.createMatchTrackletBuilder(c);
              tom.registerCleanupable(trackletBuilderDups);
            }

          messenger.postStatus("Processing Chromosome: " + c.getName());

          DuplicateRemovalTools drt = new DuplicateRemovalTools();
          // Progress is reported through pr, so the splitter gets an activity wrapper that does
          // not drive the progress bar.
          MatchListSplitterAndSorter matchListSplitter = new MatchListSplitterAndSorter(matchList, new NullActivityWithCheckStop(getActivity()));
          tom.registerCleanupable(matchListSplitter);

            // Process match list and remove duplicates
          matchListSplitter.process();
          pr.setReads(matchList.getMatchCount());
            // Every read list type writes into the same tracklet builders, so kept and duplicate
            // reads of all types end up in one tracklet each per chromosome.
            for (MatchListSplitterAndSorter.ReadListType type : MatchListSplitterAndSorter.ReadListType.values()) {
              List<MatchListSplitterAndSorter.MatchListForDeduplication> matchListsForDeduplication = matchListSplitter.getReadListsOfType(type);
              // trackletBuilderDups is null when duplicates are not saved; the callback routes
              // skipped-position notices to the shared reporter together with this chromosome.
              drt.markDuplicateReads(type, matchListsForDeduplication, trackletBuilder, trackletBuilderDups, pr, threshold, statusHandler.newDuplicateStatusCallback(c));
            }
          // Disposed per chromosome right after use rather than left to the final disposeAll.
          tom.disposeCleanupable(matchListSplitter);

            int matchesProcessed = drt.getMatchesProcessed();
          // The kept count comes from the builder, so removed matches are processed minus kept,
          // e.g. 1000 processed and 940 kept reports 60 removed.
          int totalMatchesKept = trackletBuilder.getMatchCount();

          messenger.postStatus("Removed " + (matchesProcessed - totalMatchesKept) + " matches.");

          // With no matches processed this is 0.0/0, which is NaN; Math.round then yields 0, so
          // the message shows 0%.
          double percentMatchesKept = 100.0 * totalMatchesKept / matchesProcessed;

          messenger.postStatus(totalMatchesKept + " matches (" + (int) Math.round(percentMatchesKept) + "%) retained from " + matchesProcessed + " mapped to this chromosome.");

            totalReadsStart += drt.getReadsProcessed();
          // Read counts are tracked separately from match counts; removed reads are reads
          // processed minus reads in the kept builder.
          totalReadsRemoved += drt.getReadsProcessed() - trackletBuilder.getReadCount();

            // Finishing needs the chromosome's reference sequence; the builder is deregistered
            // once finished because the tracklet now belongs to the track builder.
            MatchTracklet tracklet = trackletBuilder.finish(reference, activity.getChildActivity(0.1/((double)countInputObjects*genome.size())));
            tom.deregisterCleanupable(trackletBuilder);
            trackBuilder.add(tracklet);
            if (saveDups) {
              MatchTracklet trackletDups = trackletBuilderDups.finish(reference, activity.getChildActivity(0.1/((double)countInputObjects*genome.size())));
              trackBuilderDups.add(trackletDups);
              tom.deregisterCleanupable(trackletBuilderDups);
            }
            pr.completedChromosome();
        }
          grandTotalReadsRemoved += totalReadsRemoved;
          if (reportBuilder != null) {
            // Reads left after removal; RowInfo turns this back into the duplicate count, e.g. 500
            // start and 120 removed gives 380 remaining and 120 duplicates.
            long remainingCount = totalReadsStart - totalReadsRemoved;
            RowInfo info = new RowInfo(matches, remainingCount, totalReadsStart);
            reportBuilder.add(info);
          }
        // Finish and return the track
        MatchTrack track = trackBuilder.finish();
          tom.deregisterCleanupable(trackBuilder);
          // The history entry is added inside a no-undo block, so it does not become an undoable
          // edit of the new track.
          track.startNoUndoBlock();
          track.addHistory(getHistoryEntry(track, totalReadsRemoved));
          track.endNoUndoBlock();
          // Registered so the track is disposed if a later step fails before it is posted.
          tom.registerClcObject(track);
          outputTracks.add(track);

          if (saveDups) {
            MatchTrack trackDups = trackBuilderDups.finish();
            tom.deregisterCleanupable(trackBuilderDups);
            trackDups.startNoUndoBlock();

            // The duplicates track records the same number of removed reads as the kept-reads
            // track of the same input.
            trackDups.addHistory(getHistoryEntry(trackDups, totalReadsRemoved));
            trackDups.endNoUndoBlock();
            tom.registerClcObject(trackDups);
            outputDups.add(trackDups);
          }
        pr.completedInputFile();
          // Posts the summary of positions whose deduplication was skipped for this input, if
          // there were any.
          statusHandler.algoDone();
      }

        if (reportBuilder != null) {
          Report report = reportBuilder.createReport(NullActivity.INSTANCE);
          // Only a single input gives the report a name prefix, taken from the first object of
          // getInputObjectsIterator; several inputs share the plain name.
          String reportName = (countInputObjects == 1 ? getInputObjectsIterator().next().getName() + " " : "") + "duplicate removal report";
          report.startNoUndoBlock();
          report.setName(reportName);
          // The report history uses the total of reads removed over all inputs.
          report.addHistory(getHistoryEntry(report, grandTotalReadsRemoved));
          report.endNoUndoBlock();
          tom.registerClcObject(report);
          post(REPORT, handler, report);
          // Deregistered after posting so disposeAll in the finally block does not dispose an
          // object already handed to the output handler; the same holds for the track lists below.
          tom.deregisterClcObject(report);
        }
        if (!outputTracks.isEmpty()) {
          post(TRACK_OUTPUT, handler, outputTracks);
          tom.deregisterClcObjects(outputTracks);
        }
        if (!outputDups.isEmpty()) {
          post(TRACK_OUTPUT_DUPS, handler, outputDups);
          tom.deregisterClcObjects(outputDups);
        }
    } finally{
      // Disposes everything still registered, which on normal completion is only what was not
      // posted, and on failure or interruption includes unfinished builders.
      tom.disposeAll();
    }
  }

  static {
    // Runs once when the class is loaded, so the section builder is registered before any instance
    // is used.
    DuplicatedReadsRemovalSectionBuilder.registerDuplicatedReadsRemovalSectionBuilder();
  }

  /**
   * Builds the history entry for each output: an entry that refers to the input objects, all
   * current parameter values, and a comment with the removed-read count.
   */
  public HistoryEntry getHistoryEntry(ClcObject target, long readsRemoved) {
    HistoryEntry entry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(target, this);
    DuplicateMappedReadsRemovalParameters pm = new DuplicateMappedReadsRemovalParameters(getParameters());
    pm.enrichHistoryEntryWithAllParameters(entry, getApplicationContext());
    entry.setComment("Duplicate Mapped Reads Removal - removed " + StringTools.getCountString(readsRemoved, "read"));
    return entry;
  }

  /**
   * Collects one RowInfo per input track during calculate and turns them into a report with a
   * single Summary section holding one table.
   */
  private static class DuplicateReadReportCalculator extends AbstractReportCalculator {
    final List<RowInfo> rows = CreateList.of();

    public void add(RowInfo row) {
      rows.add(row);
    }

    @Override
    protected Report createReport(List<ReportElement> elements) throws InterruptedException {
      return new SimpleReport(DuplicateReadReportIdentifiers.REPORT, elements, HELP_PROPERTY_ID, null);
    }

    @Override
    protected List<ReportElement> createReportElements() throws InterruptedException {
      List<ReportElement> elements = CreateList.of();

      ReportCompositeElement tableCompositeElement = new ReportCompositeElement();
      tableCompositeElement.setCaption("Summary");
      // The table has one row per collected RowInfo, in the order the inputs were processed.
      tableCompositeElement.addReportElement(getTableElement(rows, DuplicateReadReportIdentifiers.SUMMARY));
      elements.add(tableCompositeElement);

      return elements;
    }

    private ReportStructuredTableElement getTableElement(List<RowInfo> reportRows, ReportElementIdentifier identifier) {
      List<List<Object>> content = new ArrayList<>(reportRows.size());
      for (RowInfo currentRowInfo : reportRows) {
          // Rebuilds the input total from the two stored counts, since RowInfo does not keep it.
          long totalReads = currentRowInfo.duplicatesCount + currentRowInfo.remainingCount;
          // Multiplying by 100L before dividing by a double keeps the fraction, e.g. 30 duplicates
          // out of 100 gives 30.0 and 70.0 remaining; a zero total gives NaN for both.
          double duplicatesPercentage = 100L * currentRowInfo.duplicatesCount / (double)totalReads;
          double remainingPercentage = 100L - duplicatesPercentage;
        content.add(List.of(currentRowInfo.name, totalReads, currentRowInfo.duplicatesCount, currentRowInfo.remainingCount, duplicatesPercentage, remainingPercentage));
      }

      // Column names and identifiers are listed in the same order as the values in each content
      // row and must stay aligned with it.
      List<String> columnNames = List.of("Name", "Input sequences", "Duplicates", "Remaining sequences", "Duplicates (%)", "Remaining (%)");
      List<ReportTableColumnIdentifier> columnIdentifiers = List.of(DuplicateReadReportIdentifiers.NAME, DuplicateReadReportIdentifiers.INPUT_SEQUENCES, DuplicateReadReportIdentifiers.DUPLICATES, DuplicateReadReportIdentifiers.REMAINING, DuplicateReadReportIdentifiers.DUPLICATES_PERC, DuplicateReadReportIdentifiers.REMAINING_PERC);
      ReportStructuredTableElement tableElement = ReportStructuredTableElement.builder(identifier, content)
          .withColumnNames(columnNames)
          .withColumnIdentifiers(columnIdentifiers)
          .build();
      return tableElement;
    }
  }

  /**
   * Holds one report row: the track name, the remaining reads and the duplicates derived from
   * them.
   */
  private static final class RowInfo {
    private final String name;
    private final long duplicatesCount;
    private final long remainingCount;

    public RowInfo(MatchTrack matchTrack, long remainingCount, long startCount) {
        name = matchTrack.getName();
      this.remainingCount = remainingCount;
      // Duplicates are derived as start minus remaining, so a remaining count above the start
      // count would give a negative value.
      this.duplicatesCount = startCount - remainingCount;
    }
  }

  /**
   * Counts positions skipped for too many comparisons across all chromosomes of one input; it
   * posts a detailed message for the first skip and a total count when algoDone is called.
   */
  private static class DuplicateStatusReporter {
    private final Algo algo;
    private final OutputHandler handler;
    /**
     * Shared by every callback handed out for this input; updated only in synchronized methods, so
     * concurrent callbacks keep the count and the first-message check consistent.
     */
    private long skippedPositionsBecauseTooManyComparisons = 0;

    public DuplicateStatusReporter(Algo algo, OutputHandler handler) {
      this.algo = algo;
      this.handler = handler;
    }

    /**
     * Each callback remembers its chromosome, so the first-skip message can name where the skip
     * happened.
     */
    public DuplicateReadRemover.DuplicateStatusHandler newDuplicateStatusCallback(Chromosome chromosome) {
      return new DuplicateReadRemover.DuplicateStatusHandler() {
        @Override
        public void skippedBecauseTooManyComparisons(ScatteredLocalAlignment sla) {
          DuplicateStatusReporter.this.skippedBecauseTooManyComparisons(chromosome, sla);
        }
      };
    }

    public synchronized void algoDone() {
      // Posts nothing when no position was skipped.
      if (skippedPositionsBecauseTooManyComparisons >= 1) {
        handler.postStatus("Cancelled duplicating reads for " + StringTools.getCountString(skippedPositionsBecauseTooManyComparisons, "position", NumberFormat.getIntegerInstance()) + ".", algo);
      }
    }

    private synchronized void skippedBecauseTooManyComparisons(Chromosome chromosome, ScatteredLocalAlignment sla) {
      // Only the first skip posts its position; later skips only increase the count that algoDone
      // reports.
      if (skippedPositionsBecauseTooManyComparisons == 0) {
        handler.postStatus("Cancelled deduplicating reads for chromosome " + chromosome.getName() + ", position " + sla.getMainStartPosition() + ". This can happen for very deep coverage with reads with ", algo);
      }
      skippedPositionsBecauseTooManyComparisons += 1;
    }
  }
}
