/*
 * Quantifies small RNA reads. Optionally it first removes spike-in reads, then counts identical
 * reads, groups them by seed, maps and annotates them, and posts the mature and seed samples plus
 * optional reference sample, unmapped reads and report. calculate runs these phases in a fixed
 * order through four helper counters built in the constructor, passing each phase's result to the
 * next. Every intermediate object is registered with a TemporaryObjectManager and deregistered
 * only when posted, so anything left over is disposed even on failure or cancellation.
 * checkParametersAndInput validates settings beforehand, and alignParametersToChannelUse ties the
 * optional outputs to the connected channels.
 */
package com.zalvevio.genomics.base.algo.smallrnaanalysis;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.PowerAssemblyParameters;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.SingleInt;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.clc.datatypes.report.ReportCompositeElement;
import com.zalvevio.api.clc.datatypes.report.ReportTextElement;
import com.zalvevio.api.clc.datatypes.report.SimpleReport;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SmallRnaSeedTable;
import com.zalvevio.api.clc.datatypes.smallrnaanalysis.SpikeInTable;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.control.SpikeInControl;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.free.datatypes.report.ReportElement;
import com.zalvevio.api.genomics.base.smallrnaanalysis.CombineReportUtils;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MirBaseSequenceInterpreter;
import com.zalvevio.api.genomics.base.smallrnaanalysis.MirBaseTools;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaMatureSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaReferenceSample;
import com.zalvevio.api.main.base.data.experiment.smallrna.SmallRnaSample;
import com.zalvevio.genomics.base.smallrnaanalysis.quantify.ReferenceSequencesSampleReportBuilder;
import com.zalvevio.genomics.base.smallrnaanalysis.spikein.SpikeInException;
import com.zalvevio.genomics.base.smallrnaanalysis.spikein.SpikeInReportGenerator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

/**
 * Both thread bounds are set to one, so the algorithm asks for exactly one thread.
 */
@NonExclusive(minThreads = 1, maxThreads = 1)
public class QuantifySmallRnaAlgo extends Algo implements PermissionController {

  // ********************************************************************************* VARIABLE DECLARATIONS
  public static final int MAX_READ_LENGTH = PowerAssemblyParameters.ReadLength.SHORT_READS.getMaxLength();
  public static final String READ_DESCRIPTION = "Trimmed reads (\u2264 " + MAX_READ_LENGTH + "bp )";
  public static long algoVersionUID = 3512338468486997087L; 
  public static final String NAME = "Quantify miRNA";
  public static final String ID = "quantify_small_rna";
  public static final String HELP_ID = "Quantify_miRNA";
  /**
   * Returned by getVersion.
   */
  private static final double VERSION = 1.3;
  /**
   * The single reads channel. calculate still iterates the input objects and collects every one it
   * is given.
   */
  public static final ChannelDescription<NucleotideSequenceSource> READS_INPUT =
      new ChannelDescription<>("Reads", READ_DESCRIPTION, NucleotideSequenceSource.class, "reads", Multiplicity.ONE);
  public static final ChannelDescription<SmallRnaMatureSample> MIRNA_MATURE_OUTPUT =
      new ChannelDescription<>("Grouped on mature sequence", "miRNA sample (grouped by mature)", SmallRnaMatureSample.class, "mirna-mature-sample",
          Multiplicity.ONE);

  public static final ChannelDescription<SmallRnaSeedTable> MIRNA_SEED_OUTPUT =
      new ChannelDescription<>("Grouped on seeds", "miRNA sample (grouped by seed)", SmallRnaSeedTable.class, "mirna-seed-sample",
          Multiplicity.ONE);

  /**
   * Optional channels are marked ZERO_OR_ONE; alignParametersToChannelUse switches their parameter
   * flags on only when they are connected. The mature and seed channels are ONE, and calculate
   * always posts to them.
   */
  public static final ChannelDescription<SmallRnaReferenceSample> MIRNA_REFERENCE_OUTPUT = new ChannelDescription<>("Grouped on custom databases",
      "small RNA sample (grouped on custom databases)", SmallRnaReferenceSample.class, "mirna-reference-sample", Multiplicity.ZERO_OR_ONE);


  public static final ChannelDescription<NucleotideSequenceList> UNMAPPED_READS_OUTPUT = new ChannelDescription<>("Unmapped reads",
      "unmapped small RNA reads", NucleotideSequenceList.class, "unmapped-small-rna-reads", Multiplicity.ZERO_OR_ONE);

  public static final ChannelDescription<Report> MIRNA_REPORT_OUTPUT = new ChannelDescription<>("Report", "miRNA quantification report", Report.class,
      "mirna-report", Multiplicity.ZERO_OR_ONE);

  // ********************************************************************************* PRIVATE VARIABLE DECLARATIONS
  private static final String NO_MICRO_RNAS = "No miRNAs found in samples";
  /**
   * Shared factory obtained once at class load and used for the sample report builder and its data
   * items.
   */
  private static final SampleReportFactory SRF = FactoryManager.getInstance().getSampleReportFactory();
  /**
   * Item type under which the spike-in table is added to the sample report.
   */
  private static final SampleReportItemType MI_RNA_QUANT_SPIKEIN_DATA = SRF.createReportItemType("qiagen.mi_rna_quant_spike_in_data", "Spike-ins Data", "Spike-ins Data");
  
  public static final String ERROR_MESSAGE_MIRBASE_MISSING_ANNOTATIONS = "miRBase must contain miRNA annotations.";

  /**
   * Helpers for the four phases, each built from the application context. Only readCounter and
   * microRnaAnnotator affect isSuspendable.
   */
  private final SpikeInCounter spikeInCounter;
  private final ReadCounter readCounter;
  private final MicroRnaAnnotator microRnaAnnotator;
  private final SeedCounter seedCounter;

  @Override
  protected QuantifySmallRnaParameters getInterpreter(AlgoParameters parameters) {
    return new QuantifySmallRnaParameters(parameters);
  }

  public QuantifySmallRnaAlgo(ApplicationContext applicationContext) {
    super(applicationContext);
    this.spikeInCounter = new SpikeInCounter(applicationContext);
    this.readCounter = new ReadCounter(applicationContext);
    this.microRnaAnnotator = new MicroRnaAnnotator(applicationContext);
    this.seedCounter = new SeedCounter(applicationContext);

    // One input and five outputs are registered; the channel descriptions are also the keys used
    // by post and alignParametersToChannelUse.
    addInputChannel(READS_INPUT.createDefaultInputChannel());
    addOutputChannel(MIRNA_MATURE_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(MIRNA_SEED_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(MIRNA_REFERENCE_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(UNMAPPED_READS_OUTPUT.createDefaultOutputChannel());
    addOutputChannel(MIRNA_REPORT_OUTPUT.createDefaultOutputChannel());
  }

  // _________________________ OVERRIDES _________________________

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getClassKey() {
    return ID;
  }

  @Override
  public double getVersion() {
    return VERSION;
  }

  @Override
  public boolean isSuspendable() {
    // Suspendable only when both the read counter and the annotator are; the spike-in and seed
    // counters are not consulted.
    return readCounter.isSuspendable() && microRnaAnnotator.isSuspendable();
  }

  @Override
  public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor)
      throws AlgoException, InterruptedException {
    // All inputs are collected first because spike-in counting and read counting each take the
    // whole list.
    List<SequenceSource> reads = new ArrayList<>();
    KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();
    while (iterator.hasNext()) {
      SequenceSource read = (SequenceSource) iterator.next();
      reads.add(read);
    }

    // Checked before the temporary object manager exists, so nothing needs disposing on this path.
    if (reads.isEmpty()) {
      throw new AlgoWarningException("No reads were provided");
    }

    // The first input's name becomes the base of every output name and the counted sample's name.
    String sampleName = reads.get(0).getName();
    // Tracks intermediate objects; whatever is still registered when the try block exits is
    // disposed in the finally clause.
    TemporaryObjectManager tom = new TemporaryObjectManager();
    try {
      QuantifySmallRnaParameters params = new QuantifySmallRnaParameters(getParameters());

      List<SequenceSource> readsToCount;
      ReportElement spikeInReportSection;
      Collection<SequenceSource> tmpReadObjects; // Temporary read objects to dispose once they have been counted
      SampleReportBuilder sampleReportBuilder = SRF.createReportBuilder();
      sampleReportBuilder.createSectionBuilder("miRNA Quantification Report", "");
      DataItemsBuilder dataItemsBuilder = sampleReportBuilder.createDataItemsBuilder();
      // With spike-ins on, reads matching spike-ins are tallied and only the reads left unmatched
      // go on to counting; otherwise the original inputs are counted directly.
      if (params.enableSpikeInsKey.get()) {
        // Count spike-ins
        Activity spikeInActivity = startActivity(getActivity(), handler, "Counting spike-ins in reads", 0.1, this);
        SpikeInControl spikeInControl = (SpikeInControl) params.spikeInsKey.getClcObject(getApplicationContext());
        SequenceList spikeInsList = spikeInControl.asSequenceList();
        // Usage is raised and the list registered so it is released by disposeAll if counting
        // throws. On success both steps are undone right after counting.
        spikeInsList.increaseUsage();
        tom.registerClcObject(spikeInsList);

        SpikeInCounterResults results;
        try {
          results = spikeInCounter.countSpikeIns(reads, spikeInsList, spikeInActivity);
        } catch (SpikeInException e) {
          // SpikeInException is rethrown as AlgoException, so callers see only algorithm failures.
          throw new AlgoException("Error computing spikeins", e);
        }
        tom.deregisterClcObject(spikeInsList);
        spikeInsList.decreaseUsage();
        endActivity(spikeInActivity);

        NucleotideSequenceSource unmappedReads = results.getUnmappedReads();
        // The leftover reads are temporary and are registered until counting has consumed them.
        tom.registerClcObject(unmappedReads);
        SpikeInTable spikeInTable = results.getSpikeInTable();
        dataItemsBuilder.add(SRF.createDataItemFromData("spike-in-data", MI_RNA_QUANT_SPIKEIN_DATA, spikeInTable));
        SpikeInReportGenerator spikeInReportGenerator = new SpikeInReportGenerator();
        spikeInReportSection = spikeInReportGenerator.createSpikeInReportSection(spikeInTable, spikeInsList);
        // readsToCount now holds only the leftover reads, which are listed in tmpReadObjects for
        // disposal once counted.
        readsToCount = Collections.singletonList(unmappedReads);
        tmpReadObjects = Collections.singleton(unmappedReads);
      } else {
        // Original inputs are not temporary, so nothing is listed for disposal.
        readsToCount = reads;
        spikeInReportSection = null;
        tmpReadObjects = Collections.emptySet();
      }

      // Count reads
      Activity countingActivity = startActivity(getActivity(), handler, "Counting individual reads", 0.3, this);
      ReadCounterResults readCounterResults = readCounter.countReads(readsToCount, countingActivity, getParameters(),
          msg -> handler.postMessage(msg, this));
      // Kept until after the report is built, because its tag-count element is a report section;
      // it is released explicitly near the end of the try block.
      tom.registerCleanupable(readCounterResults);
      // The leftover spike-in reads are no longer needed once counted and are disposed straight
      // away.
      for (SequenceSource tmpReadObject : tmpReadObjects) {
        tom.disposeClcObject(tmpReadObject);
      }
      endActivity(countingActivity);

      // Annotate the counted reads and output the samples and reports
      SmallRnaSample sample = readCounterResults.getSmallRnaSample();
      // Registered because both the seed counter and the annotator read it before it is disposed
      // below.
      tom.registerClcObject(sample);
      sample.setName(sampleName);
      // An empty sample only posts a message; the remaining phases still run and still produce
      // outputs.
      if (sample.getRowCount() == 0) {
        handler.postMessage(NO_MICRO_RNAS, this);
      }

      Activity seedActivity = startActivity(getActivity(), handler, "Collecting unique small RNAs (seeds)", 0.3,
          this);
      // Seeds are counted from the counted sample, so this must run before the sample is disposed.
      SeedCounterResults seedCounterResults = seedCounter.countSeeds(sample, getParameters());
      SmallRnaSeedTable seedTable = seedCounterResults.getSmallRnaSeedTable();
      tom.registerClcObject(seedTable);
      endActivity(seedActivity);

      Activity mappingActivity = startActivity(getActivity(), handler, "Collecting unique small RNAs", 0.3,
          this);
      MicroRnaAnnotatorResults annotatorResults = microRnaAnnotator.mapAndAnnotate(sample, mappingActivity,
          getParameters(), msg -> handler.postMessage(msg, this));
      endActivity(mappingActivity);
      // The counted sample can go now: seeds and annotation have both consumed it.
      tom.disposeClcObject(sample);

      // The three annotator results are registered so those that are not posted are disposed by
      // the manager.
      SmallRnaMatureSample annotatedSample = annotatorResults.getSmallRnaMatureSample();
      tom.registerClcObject(annotatedSample);
      SmallRnaReferenceSample referenceSample = annotatorResults.getCustomDatabaseReferenceSample();
      tom.registerClcObject(referenceSample);
      NucleotideSequenceList unmappedReads = annotatorResults.getUnmappedReads();
      tom.registerClcObject(unmappedReads);

      String matureSampleName = AlgoOutputNamingTools.createExtraTaggedName(sampleName, "grouped on mature");
      setNameAndAddHistory(annotatedSample, matureSampleName);
      // Deregistered so disposeAll does not dispose an object handed to the output handler.
      tom.deregisterClcObject(annotatedSample);
      post(MIRNA_MATURE_OUTPUT, handler, annotatedSample, "miRNA Quantification Grouped on Mature");

      String seedName = AlgoOutputNamingTools.createExtraTaggedName(sampleName, "grouped on seed");
      setNameAndAddHistory(seedTable, seedName);
      tom.deregisterClcObject(seedTable);
      post(MIRNA_SEED_OUTPUT, handler, seedTable, "miRNA Quantification Grouped on Seed");

      // When the reference sample is not posted it is still needed by the report's reference
      // section, so its disposal waits until after the report is built.
      boolean disposeReferenceSample;
      if (params.outputGroupedOnCustomDatabasesKey.get()) {
        String nonMirBaseName = AlgoOutputNamingTools.createExtraTaggedName(sampleName,
            "grouped on custom databases");
        setNameAndAddHistory(referenceSample, nonMirBaseName);
        post(MIRNA_REFERENCE_OUTPUT, handler, referenceSample, "grouped on custom databases");
        tom.deregisterClcObject(referenceSample);
        disposeReferenceSample = false;
      } else {
        disposeReferenceSample = true;
      }

      if (params.outputUnmappedReadsKey.get()) {
        String unmappedReadsName = AlgoOutputNamingTools.createExtraTaggedName(sampleName, "unmapped reads");
        setNameAndAddHistory(unmappedReads, unmappedReadsName);
        post(UNMAPPED_READS_OUTPUT, handler, unmappedReads, "unmapped reads");
        tom.deregisterClcObject(unmappedReads);
      } else {
        // Unmapped reads feed nothing else, so when not output they are disposed immediately.
        tom.disposeClcObject(unmappedReads);
      }

      if (params.createReport.get()) {
        List<ReportElement> reportSections = createReportSections(params, spikeInReportSection,
            readCounterResults,
            seedCounterResults, annotatorResults,
            annotatedSample, referenceSample);
        Report report = new SimpleReport(reportSections, HELP_ID, sampleReportBuilder.done());
        outputReport(sampleName, report, handler);
      } else {
        // With no report wanted, these two elements are wrapped in a report with a null sample
        // report and passed to triggerDispose instead of being posted.
        List<? extends ReportElement> reportElements = List.of(annotatorResults.getMapAndAnnotateSection(), readCounterResults.getTagCountReportElement());
        SimpleReport report = new SimpleReport(reportElements, HELP_ID, (SampleReport)null);
        TemporaryObjectManager.triggerDispose(report);
      }
      // Released only now, after the report sections have been taken from it.
      tom.disposeCleanupable(readCounterResults);
      if (disposeReferenceSample) {
        tom.disposeClcObject(referenceSample);
      }
    } finally {
      // Runs on success, on exception and on interruption, releasing every object still
      // registered.
      tom.disposeAll();
    }
  }

  // ********************************************************************************* SUPPORT METHODS

  private static Activity startActivity(Activity parent, OutputHandler handler, String name, double fraction,
      Algo algo) throws InterruptedException {
    // Checking the stop flag first lets a cancelled run throw InterruptedException before a new
    // phase starts. The child activity then takes the given fraction of the parent's progress.
    parent.checkStop();
    handler.postStatus(name, algo);
    Activity result = parent.getChildActivity(fraction);
    result.setCurrentActivity(name);
    return result;
  }

  /**
   * Checks for cancellation once more, then marks the phase complete.
   */
  private static void endActivity(Activity activity) throws InterruptedException {
    activity.checkStop();
    activity.setProgress(1.0);
  }

  /**
   * The rename and history entry are made inside a no-undo block, so they do not produce undo
   * steps.
   */
  private void setNameAndAddHistory(ClcObject obj, String name) {
    obj.startNoUndoBlock();
    obj.setName(name);
    HistoryEntry historyEntry = AlgoHistoryTools.createEnrichedEntry(obj, this);
    obj.addHistory(historyEntry);
    obj.endNoUndoBlock();
  }

  @Override
  public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels,
      Target<String> alignmentProblems) {
    // Each optional output flag follows channel use. For example, with the report channel
    // unconnected createReport becomes false, and calculate takes the branch that builds no report
    // output.
    super.alignParametersToChannelUse(usedChannels, alignmentProblems);
    QuantifySmallRnaParameters p = getInterpreter(getParameters());
    p.createReport.put(usedChannels.contains(MIRNA_REPORT_OUTPUT));
    p.outputGroupedOnCustomDatabasesKey.put(usedChannels.contains(MIRNA_REFERENCE_OUTPUT));
    p.outputUnmappedReadsKey.put(usedChannels.contains(UNMAPPED_READS_OUTPUT));
  }

  @Override
  public void checkParametersAndInput(Target<String> problems) {
    super.checkParametersAndInput(problems);
    QuantifySmallRnaParameters parameters = getInterpreter(getParameters());
    // Spike-ins enabled without a spike-in set is a problem, because calculate would read the
    // spike-in control from that parameter.
    if (parameters.enableSpikeInsKey.get() && parameters.spikeInsKey.get() == null) {
      problems.put("Spike-ins must be set when spike-ins are enabled.");
    }

    ApplicationContext applicationContext = getApplicationContext();

    SequenceList miRBase = (SequenceList) parameters.mirBaseKey.getClcObject(applicationContext);
    // Each check adds at most one message to problems.
    getWarningIfMirBaseIsInvalid(miRBase).ifPresent(problems::put);

    Set<String> databaseNames = parameters.getDatabaseNames();
    getWarningIfCustomDatabaseHasInvalidName(parameters.selectedSpeciesKey.getAll(), databaseNames).ifPresent(problems::put);
    parameters.getCustomDatabaseWithLongSequencesError(applicationContext, false).ifPresent(problems::put);
    // The length check and the input-as-database check each run once per input object.
    getInputObjectsIteratorProvider().forEach(x -> postWarningIfReadsTooLong(problems, x));

    getInputObjectsIteratorProvider().forEach(x -> postWarningIfInputIsUsedAsCustomDatabase(problems, x, parameters));
  }

  private void postWarningIfInputIsUsedAsCustomDatabase(Target<String> problems, ClcObject reads, QuantifySmallRnaParameters parameters) {
    Optional<String> customDatabaseEqualToInputWarning = parameters.getWarningIfInputIsUsedAsCustomDatabase(getApplicationContext(), reads);
    if (customDatabaseEqualToInputWarning.isPresent()) {
      problems.put(customDatabaseEqualToInputWarning.get());
    }
  }

  private void postWarningIfReadsTooLong(Target<String> problems, ClcObject reads) {
    Optional<String> warning = getWarningIfReadsTooLong(reads);
    if (warning.isPresent()) {
      problems.put(warning.get());
    }
  }

  /**
   * An invalid miRBase returns the annotation error. Otherwise only the first sequence is checked
   * for species information, and a valid but empty list gives no warning.
   */
  static Optional<String> getWarningIfMirBaseIsInvalid(SequenceList miRBase) {
    if (!MirBaseTools.isValidMirBase(miRBase)) {
      return Optional.of(ERROR_MESSAGE_MIRBASE_MISSING_ANNOTATIONS);
    }
    MovableSequenceIterator iterator = miRBase.getSequenceIterator();
    if (iterator.hasNext()) {
      Sequence sequence = iterator.next();
      if (!MirBaseSequenceInterpreter.hasSpecies(sequence)) {
        return Optional.of("miRBase sequence " + sequence.getName() + " did not contain species information.");
      }
    }
    return Optional.empty();
  }

  /**
   * Returns on the first custom database that equals the reads object, so at most one message is
   * produced.
   */
  static Optional<String> getWarningIfInputIsUsedAsCustomDatabase(List<ClcObject> customDatabases, ClcObject reads) {
    for (ClcObject customDatabase : customDatabases) {
      if (reads.equals(customDatabase)) {
        return Optional.of(reads.getName() + " is used both as custom database and as input.");
      }
    }
    return Optional.empty();
  }

  public static Optional<String> getWarningIfReadsTooLong(ClcObject reads) {
    // max starts at Integer.MIN_VALUE, so input with no sequences leaves it there and never warns.
    // With a limit of L, a longest read of L passes and L+1 gives the warning; %,d groups the
    // digits with separators.
    SingleInt max = new SingleInt(Integer.MIN_VALUE);
    SequenceTools.getMinMaxSequenceLength(SequenceType.REGULAR, null, max, reads);
    if (MAX_READ_LENGTH < max.n) {
      return Optional.of(String.format("Maximum read length allowed is %,d bp", MAX_READ_LENGTH));
    }
    return Optional.empty();
  }

  static Optional<String> getWarningIfCustomDatabaseHasInvalidName(List<String> speciesNames,
      Set<String> databaseNames) {

    // Intersects a copy so the caller's list stays unchanged. For example, species [a, b] and
    // databases {b} give a message ending in [b].
    Set<String> speciesCopy = new HashSet<>(speciesNames);
    speciesCopy.retainAll(databaseNames);
    if (speciesCopy.isEmpty()) {
      return Optional.empty();
    } else {
      return Optional.of("Databases may not have the name of a selected species " + speciesCopy);
    }
  }

  private void outputReport(String sampleName, Report report, OutputHandler handler)
      throws InterruptedException, AlgoException {
    // The report is named from the sample name with a tag, like the other outputs.
    String reportName = AlgoOutputNamingTools.createExtraTaggedName(sampleName, "miRNA Quantification Report");
    CombineReportUtils.setNameAndHistory(report, sampleName, reportName, this);
    post(MIRNA_REPORT_OUTPUT, handler, report, "miRNA Quantification Report");
  }

  /**
   * Builds the report sections in this order: summary, spike-ins if counted, tag counts, mapping
   * and annotation, reference sequences, and the seed elements.
   */
  private List<ReportElement> createReportSections(QuantifySmallRnaParameters params, ReportElement spikeInReportSection,
      ReadCounterResults readCounterResults, SeedCounterResults seedCounterResults,
      MicroRnaAnnotatorResults annotatorResults, SmallRnaMatureSample annotatedSample,
      SmallRnaReferenceSample referenceSample) {
    List<ReportElement> reportSections = new ArrayList<>();
    // The mature sample's size description is inserted as the quantity text in the summary
    // sentence.
    ReportElement summaryReportSection = getSummaryReportSection(params, annotatorResults.getSmallRnaMatureSample().getSizeDescription());
    reportSections.add(summaryReportSection);
    if (spikeInReportSection != null) {
      reportSections.add(spikeInReportSection);
    }
    reportSections.add(readCounterResults.getTagCountReportElement());
    ReportCompositeElement mapAndAnnotateSection = annotatorResults.getMapAndAnnotateSection();
    reportSections.add(mapAndAnnotateSection);
    ReferenceSequencesSampleReportBuilder referenceSequencesSampleReportBuilder = new ReferenceSequencesSampleReportBuilder();
    ReportCompositeElement referenceSequencesSampleSection = referenceSequencesSampleReportBuilder.createReferenceSequencesSampleReportSection(
        annotatedSample, referenceSample);
    reportSections.add(referenceSequencesSampleSection);
    reportSections.addAll(seedCounterResults.getReportElements());
    return reportSections;
  }

  private ReportElement getSummaryReportSection(QuantifySmallRnaParameters parameters, String miRnaCount) {
    ReportCompositeElement section = new ReportCompositeElement();
    section.setCaption("Quantification summary");
    // With spike-ins enabled the sentence ends "in a sample using spike-ins."; with them disabled
    // it ends "in a sample not using spike-ins."
    section.addReportElement(new ReportTextElement("Quantification of "
        + miRnaCount + " was performed in a sample " + (parameters.enableSpikeInsKey.get() ? "" : "not ") + "using spike-ins."));
    return section;
  }

  @Override
  public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
    // All permissions are reported as denied for every object, regardless of the object or seeker.
    return Permissions.ALL_PERMISSIONS;
  }

  @Override
  public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }

  @Override
  public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }

  @Override
  public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }

  @Override
  public String getReason() {
    // For example "Quantify miRNA is in progress", built from getName.
    return getName() + " is in progress";
  }
}
