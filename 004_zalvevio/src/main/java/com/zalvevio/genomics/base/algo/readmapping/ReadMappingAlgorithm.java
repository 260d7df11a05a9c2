/*
 * Maps nucleotide read objects against masked reference sequences by running an external mapper
 * and turning its CAS result files into mapping outputs. calculate checks preconditions and
 * prepares reference indexes under a static lock, so only one instance of this class indexes at a
 * time. It can then estimate paired distances on a read sample, split the input into batches, and
 * push each batch through two single-thread executors. The first runs the mapper and the second
 * reads the resulting CAS files into a consumer that also collects statistics and unmapped reads.
 * Worker failures are stored in an atomic reference that the main thread polls, and the busy flag
 * blocks suspension while external work runs. Once both executors drain, it builds the requested
 * cluster mapping or track, unmapped reads and report. All temporary objects go through one
 * manager that is disposed in a finally block.
 */
package com.zalvevio.genomics.base.algo.readmapping;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.algorithm.resource.Exclusive;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.process.NullActivityWithCheckStop;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.FileUtil;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.clc.algovalidation.AlgoCLTComplianceChecker;
import com.zalvevio.api.clc.util.exec.CommandLineCall;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.DataItemsBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.ReportItemTypeRegistry;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReport;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SampleReportItemType;
import com.zalvevio.api.free.datatypes.bioinformatics.samplereport.SectionBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ClusterBasedReadMappingObject;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.free.datatypes.report.Report;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.assembly.cell.TrackMatchConsumerIndex;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchCasBuilder;
import com.zalvevio.api.genomics.base.algo.assembly.io.MatchManager;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.Reads;
import com.zalvevio.api.genomics.base.pairdist.PairDistEstimationStatus;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;
import com.zalvevio.datatypes.bioinformatics.samplereport.ParagraphImpl;
import com.zalvevio.datatypes.bioinformatics.samplereport.PresenterParametersImpl;
import com.zalvevio.genomics.base.algo.assembly.cell.CountingReadConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.GenomeMatchConsumerIndex;
import com.zalvevio.genomics.base.algo.assembly.cell.GenomeMatchConsumerIndex2;
import com.zalvevio.genomics.base.algo.assembly.cell.ReadMappingStatsCollector;
import com.zalvevio.genomics.base.algo.assembly.cell.SequenceListReadConsumerIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Besides running the mapping, the class serves as a permission controller for objects while it
 * runs. It reports every permission as denied and none as notify, reserved or warn.
 */
@Exclusive
class ReadMappingAlgorithm extends Algo implements PermissionController {

   public static long serialVersionUID = 8931511242688961064l;        
  /**
   * The only input channel, which requires at least one read object. The four output channels
   * below are optional, but the cluster mapping and track outputs are mutually exclusive.
   */
  public static final ChannelDescription<NucleotideSequenceSource> READS_CHANNEL =
      ChannelDescription.create("Reads", NucleotideSequenceSource.class, "reads", Multiplicity.AT_LEAST_ONE);
  public static final ChannelDescription<MatchTrack> READS_TRACK_CHANNEL =
      ChannelDescription.create("Reads Track", MatchTrack.class, "reads-track");
  public static final ChannelDescription<ClusterBasedReadMappingObject> READ_MAPPING_CHANNEL =
      ChannelDescription.create("Read Mapping", ClusterBasedReadMappingObject.class, "read-mapping");
  public static final ChannelDescription<Report> MAPPING_REPORT_CHANNEL =
      ChannelDescription.create("Mapping Report", Report.class, "mapping-report");
  public static final ChannelDescription<NucleotideSequenceList> UNMAPPED_READS_CHANNEL =
      ChannelDescription.create("Unmapped Reads", NucleotideSequenceList.class, "un-mapped-reads");
  /**
   * Static, so it is shared by all instances in the class loader. lockAndIndex holds it while
   * reference indexes are prepared, which serializes indexing across concurrent mappings.
   */
  private static ReentrantLock indexLock = new ReentrantLock();
  /**
   * Supplies the name, class key, version, parameter interpreters and history entry. When it is
   * null, compliance validation is postponed.
   */
  private final ReadMappingAlgoVariant variant;
  private final ReadMappingAlgoExecutableVariant executableVariant;
  /**
   * Decides whether references are treated as cluster based and creates the match consumer index
   * for the cluster and track output modes.
   */
  private final ConsumerIndexFactory indexFactory;
  /**
   * Owns the masked references, consumers, read packages, samples and CAS files created during
   * calculate. Anything still registered is disposed in calculate's finally block.
   */
  private final TemporaryObjectManager tempObjects = new TemporaryObjectManager();
  /**
   * Set to true while paired-distance estimation, indexing or an external mapper run is in
   * progress, so isSuspendable reports false during those phases. Mapper tasks write it from the
   * mapper thread.
   */
  private AtomicBoolean busy = new AtomicBoolean(false);

  /**
   * Registers the single reads input and the four outputs. The compliance check runs only when
   * assertions are enabled, because it is evaluated inside an assert statement.
   */
  ReadMappingAlgorithm(ApplicationContext context, ReadMappingAlgoVariant variant, ReadMappingAlgoExecutableVariant executableVariant, ConsumerIndexFactory indexFactory) {
    super(context);
    this.variant = variant;
    this.executableVariant = executableVariant;
    this.indexFactory = indexFactory;
    addInputChannel(READS_CHANNEL.createDefaultInputChannel());
    addOutputChannel(READS_TRACK_CHANNEL.createDefaultOutputChannel());
    addOutputChannel(READ_MAPPING_CHANNEL.createDefaultOutputChannel());
    addOutputChannel(MAPPING_REPORT_CHANNEL.createDefaultOutputChannel());
    addOutputChannel(UNMAPPED_READS_CHANNEL.createDefaultOutputChannel());
    assert checkCompliance();
  }
  
  /**
   * Returns true only so the call can sit inside an assert. Any problem surfaces from checkAlgo
   * itself.
   */
  private boolean checkCompliance() throws AssertionError {
    AlgoCLTComplianceChecker.checkAlgo(this);
    return true;
  }

  @Override
  public boolean isSuspendable() {
    return !busy.get();
  }

  public boolean postponeAlgoCLTComplianceValidation() {
    return variant == null;
  }

  @Override
  public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> requestedChannels, Target<String> error) {
    if (requestedChannels.contains(READ_MAPPING_CHANNEL) && requestedChannels.contains(READS_TRACK_CHANNEL)) {
      error.put("Only one type of mapping result can be output");
    } else {
      ReadMappingParameters params = new ReadMappingParameters(getParameters());
      if (requestedChannels.contains(READ_MAPPING_CHANNEL)) {
        params.outputMode.put(ReadMappingParameters.OutputMode.CLUSTER);
      } else if (requestedChannels.contains(READS_TRACK_CHANNEL)) {
        params.outputMode.put(ReadMappingParameters.OutputMode.TRACK);
      } else {
        params.outputMode.put(null);
      }
      params.createReport.put(requestedChannels.contains(MAPPING_REPORT_CHANNEL));
      params.collectUnmapped.put(requestedChannels.contains(UNMAPPED_READS_CHANNEL));
    }
  }

  @Override
  public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
    return variant.getInterpreters(parameters);
  }

  @Override
  public void checkParametersAndInput(Target<String> target) {
    // References are validated only when the parameters resolve to a non-null object collection.
    // Reads are always validated, after the superclass checks.
    ReadMappingParameters params = new ReadMappingParameters(getParameters());
    if (params.references.getClcObjects(getApplicationContext()) != null) {
      ReadMappingExecutor.validateReferences(params, target, getApplicationContext());
    }
    super.checkParametersAndInput(target);
    ReadMappingExecutor.validateReads(getInputObjectsIteratorProvider(), target);
  }

  @Override
  public String getName() {
    return variant.getName();
  }

  @Override
  public void calculate(final OutputHandler handler, CallableExecutor executor) throws AlgoException, InterruptedException {
    ReadMappingParameters params = new ReadMappingParameters(getParameters());
    MaskedReferences references = new MaskedReferences(params, indexFactory.isClusterBased(), getApplicationContext(), executableVariant);
    List<ClcObject> input = IteratorTools.getList(getInputObjectsIterator());
    // Registered right after creation so that both the early return and the final disposeAll
    // release the masked references.
    tempObjects.registerCleanupable(references);
    try {
      checkPreconditions(params, references, input, handler);
    } catch (ReadMappingException ex) {
      handler.postMessage(ex.getMessage(), this);
      tempObjects.disposeAll();
      return;
    }
    List<List<ClcObject>> batches = splitIntoBatches(input);

    handler.postStatus("Preparing " + references.getSizeDescription(), this);
    // May block until another instance finishes indexing. The wait can be interrupted by a stop
    // request.
    lockAndIndex(handler, references);

    ReadMappingStatsCollector stats = new ReadMappingStatsCollector(references.getGenome());
    DelegatingMatchConsumerIndex delegate = createMatchConsumer(params, references);
    CasMatchResult.ReadConsumerIndex unmapped;
    // Collecting unmapped reads needs a consumer that keeps the sequences. Otherwise the unmapped
    // reads are only counted, and the cast at the unmapped-output step depends on this choice.
    if ((Boolean) params.collectUnmapped.get()) {
      unmapped = SequenceListReadConsumerIndex.createFromObjects(input);
    } else {
      unmapped = new CountingReadConsumerIndex();
    }
    tempObjects.registerCleanupables(delegate, unmapped);
    // This single handler receives every CAS match from every batch. It updates the chosen index,
    // the unmapped consumer and the statistics together.
    MatchCasBuilder.MatchHandler consumer = MatchHandlerFactory.createMatchHandler(delegate, unmapped, stats);

    // The output names derive from the first input object. checkPreconditions has already ensured
    // the input list is not empty.
    String baseName = input.get(0).getName();
    long readCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, input);

    Map<NucleotideBasicSequenceAccessible, PairDistResult> pairDistances;
    // The estimation phase has a progress weight of 0.02. When estimation is skipped, a measurer
    // of the same weight is marked complete so overall progress still reaches its full share.
    if (Reads.canEstimatePairedDistances(input, params)) {
      Activity estimationActivity = startActivity(handler, "Estimating paired distance range(s)", 0.02);
      Reads randomSample = Reads.prepareSampledReads(input, tempObjects, createChildActivity());
      busy.set(true);
      pairDistances = randomSample.estimatePairedDistances(params, references, getApplicationContext(), estimationActivity, executableVariant);
      busy.set(false);
      finishActivity(estimationActivity);
      for (Map.Entry<NucleotideBasicSequenceAccessible, PairDistResult> entry : pairDistances.entrySet()) {
        handler.postStatus("    " + describePairDistance(entry.getValue(), entry.getKey()), this);
        String problem = describePairDistanceProblem(entry.getValue(), entry.getKey());
        if (problem != null) {
            handler.postMessage(problem, this);
        }
      }
      // The random sample is only needed for estimation, so it is disposed as soon as the
      // distances are known instead of waiting for the final disposeAll.
      tempObjects.disposeCleanupable(randomSample);
    } else {
      pairDistances = Collections.emptyMap();
      getChildMeasurer(0.02).setProgress(1.0);
    }

    //executor that runs the mapper, one batch at a time
    ExecutorService service = Executors.newFixedThreadPool(1); 
    //executor that reads CAS files, one file at a time
    ExecutorService converter = Executors.newFixedThreadPool(1);  
    
    // Incremented by converter tasks with the number of reads each CAS file reports. It drives the
    // mapping progress as processed reads out of readCount.
    AtomicLong readsProcessed = new AtomicLong(0L);
    Activity mappingActivity = startActivity(handler, String.format("Mapping %s", StringTools.getCountString(readCount, "read", "%,d")), 0.6);
    
    // Worker threads cannot throw into this thread, so they store an AlgoException here. A later
    // failure replaces an earlier one, and throwIfFailed rethrows whatever is stored.
    AtomicReference<AlgoException> mappingException = new AtomicReference<AlgoException>(null);

    try {
      for (final List<ClcObject> batch : batches) {
        getActivity().checkStop();
        throwIfFailed(mappingException);
        //Construct the Reads objects needed for one batch
        long batchReadCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, batch);
        // Multi-object batches and single objects of at most 10,000,000 regular reads are mapped
        // whole. A batch holding one object of, say, 25,000,000 reads goes to mapSequence, which
        // splits it into several mapper runs.
        if (batch.size() > 1 || batchReadCount <= 10000000L) {  
          // The last flag is true only when the whole input forms one batch. In that case the
          // mapper reports progress straight into the mapping activity.
          mapReadBatch(batch, tempObjects, pairDistances, mappingActivity, handler, params, references, consumer, getApplicationContext(), readsProcessed, readCount, service, converter, mappingException, batches.size() == 1);
        } else { //batch of one big sequence, so it will have to be broken up into smaller tasks
          mapSequence(batch.get(0), tempObjects, pairDistances, mappingActivity, handler, params, references, consumer, getApplicationContext(), readsProcessed, readCount, service, converter, mappingException);
        }
      }
           
      //wait for mapping and conversion to finish
      service.shutdown(); //informing the mapper executor to shut down after all current tasks have finished; this does not interrupt the computation
      // Polling, rather than waiting for termination, lets a stored failure abort the wait within
      // about 200 ms. The mapper pool must terminate before the converter is shut down, because
      // mapper tasks submit converter tasks and an executor rejects submissions after shutdown.
      while (!service.isTerminated()) {
        throwIfFailed(mappingException);
        Thread.sleep(200L);
      }
      converter.shutdown();
      while (!converter.isTerminated()) {
        throwIfFailed(mappingException);
        Thread.sleep(200L);
      }
      // A last check catches a failure stored by the final conversion task, after both loops have
      // exited.
      throwIfFailed(mappingException);
      

      tempObjects.disposeCleanupables(references);
      finishActivity(mappingActivity);
      long readsMapped = stats.getMappedReadCount();

      // Zero mapped reads only produce a message. The outputs are still built.
      if (readsMapped == 0L) {
          handler.postMessage("No reads could be mapped", this);
      }
      
      StringBuilder summary = new StringBuilder();
      // The total is mapped plus unmapped, as counted by the statistics. For example, 900 mapped
      // and 100 unmapped give "Reads mapped: 900 of 1,000".
      summary.append(String.format("Reads mapped: %,d of %,d", readsMapped, stats.getMappedReadCount() + stats.getUnmappedReadCount()));
      if (!pairDistances.isEmpty()) {
        summary.append("\nEstimated paired distance range(s):");
        for (Map.Entry<NucleotideBasicSequenceAccessible, PairDistResult> entry : pairDistances.entrySet()) {
          summary.append("\n    ").append(describePairDistance(entry.getValue(), entry.getKey()));
        }
      }

      String targetDesc = StringTools.getCountString(references.getGenome().size(), "mapping", "%,d");
      Activity finishingActivity = startActivity(handler, String.format("Finalizing %s (%s)", targetDesc, StringTools.getCountString(readsMapped, "read", "%,d")),
          0.08);
      HistoryEntry historyEntry = variant.getHistoryEntry(getApplicationContext(), getParameters(), input, summary.toString());
  
      // The casts rely on createMatchConsumer having built the index type that matches the output
      // mode. When the output mode is null, neither branch runs and no mapping output is posted.
      if (params.outputMode.get() == ReadMappingParameters.OutputMode.CLUSTER) {
        GenomeMatchConsumerIndex index = (GenomeMatchConsumerIndex) delegate.getDelegate();
        ClusterBasedReadMappingObject mapping = index.buildMappingObject(references, baseName, readsMapped, historyEntry, finishingActivity);
        applyHistory(historyEntry, mapping);
        post(READ_MAPPING_CHANNEL, handler, mapping, "Read mapping");
      }
      if (params.outputMode.get() == ReadMappingParameters.OutputMode.TRACK) {
        TrackMatchConsumerIndex index = (TrackMatchConsumerIndex) delegate.getDelegate();
        MatchTrack track = index.createTrack(references, AlgoOutputNamingTools.createRetaggedName(baseName, "Reads"), readsMapped, finishingActivity);
        applyHistory(historyEntry, track);
        post(READS_TRACK_CHANNEL, handler, track, "Read mapping");
      }
      // Deregistered after its output is posted, so the final disposeAll no longer touches the
      // delegate.
      tempObjects.deregisterCleanupable(delegate);
  
      finishActivity(finishingActivity);
      if ((Boolean) params.collectUnmapped.get()) {
        handler.postStatus("Collecting unmapped reads", this);
        // The cast holds because collectUnmapped also chose SequenceListReadConsumerIndex when the
        // consumers were created.
        SequenceListReadConsumerIndex sqIndex = (SequenceListReadConsumerIndex) unmapped;
        List<NucleotideSequenceList> unmappedSequences = sqIndex.finishLists(AlgoOutputNamingTools.createRetaggedName(baseName, "Unmapped reads"), NullActivity.INSTANCE);
        applyHistoryToAll(historyEntry, unmappedSequences);
        post(UNMAPPED_READS_CHANNEL, handler, unmappedSequences, "Unmapped reads");
      }
      tempObjects.deregisterCleanupable(unmapped);
  
      if ((Boolean) params.createReport.get()) {
        handler.postStatus("Creating report", this);
        // The input type detected from the reads, together with the collected statistics, feeds
        // the summary calculator. The sample report built below carries the raw data items.
        com.zalvevio.genomics.base.algo.readmapping.ReadMappingInputType inputType =
            com.zalvevio.genomics.base.algo.readmapping.ReadMappingInputType.detectInputType(input);
        ReadMappingSummaryCalculator calc = new ReadMappingSummaryCalculator(baseName, stats, inputType, getApplicationContext());
        SampleReport sampleReport = createSampleReport(stats);
        Report report = calc.generateReport(NullActivity.INSTANCE, sampleReport);
        applyHistory(historyEntry, report);
        post(MAPPING_REPORT_CHANNEL, handler, report, "Mapping report");
      }
    } finally {
      // Runs on normal completion, on stop and on any exception, releasing every temporary object
      // that is still registered.
      tempObjects.disposeAll();
    }
  }

  private void throwIfFailed(AtomicReference<AlgoException> mappingException) throws AlgoException  {
    // Rethrows the stored instance itself, so the caller sees the worker's wrapped cause.
    AlgoException ex1 = mappingException.get();
    if (ex1 != null) {
      throw ex1;
    }
  }

  /**
   * tryLock first, so the waiting activity, with indeterminate NaN progress, appears only when
   * another instance holds the lock. lockInterruptibly lets a stop abort the wait. The finally
   * block unlocks only if this thread actually holds the lock, because the interruptible wait can
   * throw before acquiring it.
   */
  private void lockAndIndex(OutputHandler handler, MaskedReferences references) throws InterruptedException, AlgoException {
    try {
      if (!indexLock.tryLock()) {
        Activity child = startActivity(handler, "Waiting for index results", 0);
        child.setProgress(Double.NaN);
        indexLock.lockInterruptibly();
        child.setProgress(1.0);
      }
      Activity indexActivity = startActivity(handler, "Indexing " + references.getSizeDescription(), 0.1);
      busy.set(true);
      references.prepareIndexes(getApplicationContext(), indexActivity, handler, this);
      busy.set(false);
      finishActivity(indexActivity);
    } finally {
      if (indexLock.isHeldByCurrentThread()) {
        indexLock.unlock();
      }
    }
  }
  
  private static class ReadMappingException extends Exception { //aborts the mapping; its message is posted to the user

    private static final long serialVersionUID = 1L;

    public ReadMappingException(String message) {
      super(message);
    }
  }

  /**
   * Checks are fatal in this order: mapper executable present, reference length non-zero, masked
   * reference length non-zero, and reads present. The last two conditions only post warnings and
   * let mapping proceed.
   */
  private void checkPreconditions(final ReadMappingParameters params, final MaskedReferences references, List<ClcObject> input, final OutputHandler handler) throws ReadMappingException {
    if (!CommandLineCall.isAvailable(getApplicationContext(), "clc_mapper_ilo")) {
      throw new ReadMappingException("Mapper executables are not available. Read mapping cannot be performed.");
    }
    if (references.getGenome().getLength() == 0L) {
        throw new ReadMappingException("No reference sequence to map against");
    }
    if (references.getFilteredGenome().getLength() == 0L) {
        throw new ReadMappingException("All of the references have been masked away");
    }

    if (input.isEmpty()) {
        throw new ReadMappingException("No reads to map");
    }

    // Reached only when the references do not define a genome and track output is requested.
    // Duplicate sequence names in that case are made unique.
    if (!references.definesGenome() && params.outputMode.get() == ReadMappingParameters.OutputMode.TRACK) {
      handler.postMessage("Ambiguous sequence names will be made unique in track output", this);
    }
    // Applies only to non-cluster-based mapping when any reference is circular. The output is then
    // linear.
    if (!indexFactory.isClusterBased() && references.getCircularity() != Genome.Circularity.ALL_LINEAR) {
      handler.postMessage("Circular references not supported. Output will be linear.", this);
    }
  }

  /**
   * Splits one large read object into successive read packages and schedules a converter task and
   * then a mapper task for each. Both executors have one thread each, so converter tasks run in
   * submission order, each polling until its own mapper has finished. A single MatchManager is
   * created from the first package and reused for every part.
   */
  private void mapSequence(ClcObject sequence, TemporaryObjectManager tempObjects, Map<NucleotideBasicSequenceAccessible, PairDistResult> pairDistances, Activity mappingActivity, final OutputHandler handler, final ReadMappingParameters parameters, final MaskedReferences masked, final MatchCasBuilder.MatchHandler consumer, final ApplicationContext context, final AtomicLong readsProcessed, final long readCount, final ExecutorService mappers, final ExecutorService converters, final AtomicReference<AlgoException> mappingException) throws AlgoException, InterruptedException {

    final BasicSequenceAccessible basicSequenceAccessible = (BasicSequenceAccessible) sequence;
    AtomicReference<MatchManager> consumerAR = new AtomicReference<MatchManager>(null);
    long maxOverlap = 10000000L;
    Iterator basicSequenceIt = basicSequenceAccessible.getBasicSequenceAccessor().getBasicSequenceIterator(SequenceType.ALL);
    while (basicSequenceIt.hasNext()) {
      getActivity().checkStop();
      // Each call advances the shared sequence iterator, and the loop ends once the iterator is
      // exhausted.
      final Reads readPackage = Reads.prepareReadsWithSplitting(sequence, basicSequenceIt, tempObjects, pairDistances, maxOverlap);
      if (consumerAR.get() == null) { //if the conversion consumer has not been initialized yet...
        consumerAR.set(new MatchManager(consumer, readPackage.asReadsProvider()));
      }

      final AtomicReference<FileUtil.TemporaryFileManager> casFile = new AtomicReference<FileUtil.TemporaryFileManager>();
      final AtomicBoolean mappingDone = new AtomicBoolean(false);
      // Submitted before its mapper task. It blocks the converter thread until this part's mapper
      // sets mappingDone, which keeps conversions in the same order as the mapping runs.
      converters.submit(new Runnable() {
        @Override
        public void run() {
          try { //wait until the mapper task for this part has finished
            while (!mappingDone.get()) {
              Thread.sleep(200L);
              // The stop check lets a user abort end this wait instead of spinning forever.
              getActivity().checkStop();
            }
            FileUtil.TemporaryFileManager casFileToConvert = casFile.get();
            // The CAS file is null when the mapper failed or produced none, and conversion is then
            // skipped.
            if (casFileToConvert != null) {
              long counted = consumerAR.get().readCasFile(casFileToConvert.file, createChildActivity());
              tempObjects.disposeCleanupables(casFileToConvert);
              readsProcessed.addAndGet(counted);
              // Progress is updated only after the CAS file's reads have been counted.
              updateProgress(readsProcessed, readCount, mappingActivity);
            }
          } catch (InterruptedException ex) {
            // Exit, as some other thread has decided to abort
          } catch (PersistenceException | IOException e) {
            mappingException.set(new AlgoException(e));
          }
        }
      });
           
      mappers.submit(new Runnable() {
        @Override
        public void run() {
          try {
            getActivity().checkStop();
            ReadMappingExecutor mapping = new ReadMappingExecutor(parameters, context, tempObjects, executableVariant);
            busy.set(true);
            casFile.set(mapping.runMapper(masked, readPackage, createChildActivity()));
            // Set before the read package is disposed so the converter can start as early as
            // possible. The finally block sets it again so the converter is released even when the
            // mapper throws.
            mappingDone.set(true);
            busy.set(false);
            tempObjects.disposeCleanupables(readPackage);
          } catch (InterruptedException ex) {
            // Exit, as some other thread has decided to abort
          } catch (AlgoException e) {
              mappingException.set(new AlgoException(e));
          } finally {
            mappingDone.set(true);
          }
        }
      });
    }
  }

  /**
   * Synchronized on the algorithm instance, so progress updates from worker tasks are serialized.
   */
  private synchronized void updateProgress(AtomicLong readsProcessed, long readCount, Activity mappingActivity) {
    mappingActivity.setProgress(readsProcessed.get(), readCount);
  }

  /**
   * Prepares the read package on the calling thread and then submits one mapper task. On success,
   * that task queues a converter task for the resulting CAS file, so mapping of the next batch can
   * overlap with conversion of this one. Each batch gets its own MatchManager.
   */
  private void mapReadBatch(final List<ClcObject> sequences, final TemporaryObjectManager tempObjects, final Map<NucleotideBasicSequenceAccessible, PairDistResult> pairDistances, final Activity mappingActivity, final OutputHandler handler, final ReadMappingParameters parameters, final MaskedReferences masked, final MatchCasBuilder.MatchHandler consumer, final ApplicationContext context, final AtomicLong readsProcessed, final long readCount, ExecutorService mappers, ExecutorService converters, AtomicReference<AlgoException> mappingException, final boolean singleBatch) throws AlgoException, InterruptedException {
    final Reads reads = Reads.prepareReads(sequences, null, tempObjects, pairDistances, createChildActivity());
    mappers.submit(new Runnable() {
      @Override
      public void run() {
        try {
          ReadMappingExecutor runner = new ReadMappingExecutor(parameters, context, tempObjects, executableVariant);
          busy.set(true);
          Activity activity = createChildActivity();
          // With a single batch, the mapper drives 0.9 of the mapping activity directly. Otherwise
          // it gets an activity that only forwards stop checks, and progress comes from the
          // reads-processed counter.
          if (singleBatch) {
            activity = mappingActivity.getChildActivity(0.9);
          }
          final FileUtil.TemporaryFileManager casFile = runner.runMapper(masked, reads, activity);
          busy.set(false);
          tempObjects.disposeCleanupables(reads);
          // A null CAS file queues no conversion, so its reads are not counted in readsProcessed.
          if (casFile != null) {
            converters.submit(new Runnable() {
              @Override
              public void run() {
                long counted;
                try {
                  counted = new MatchManager(consumer, reads.asReadsProvider()).readCasFile(casFile.file, createChildActivity());
                  tempObjects.disposeCleanupables(casFile);
                  readsProcessed.addAndGet(counted);
                  updateProgress(readsProcessed, readCount, mappingActivity);
                } catch (InterruptedException ex) {
                  // Exit, as some other thread has decided to abort
                } catch (PersistenceException | IOException e) {
                  mappingException.set(new AlgoException(e));
                }
              }
            });
          }
        } catch (InterruptedException ex) {
          // Exit, as some other thread has decided to abort
        } catch (AlgoException e) {
            mappingException.set(new AlgoException(e));
        }
      }
    });
  }
  
  /**
   * Discards progress and status but forwards stop checks to the algorithm's activity, so work
   * deep inside a task still honours a stop request.
   */
  private Activity createChildActivity() {
    return new NullActivityWithCheckStop(getActivity());
  }

  /**
   * Objects with at least 10,000,000 reads each get their own batch. Other objects accumulate
   * until a batch holds 100 objects or at least 10,000,000 reads. Objects that are not
   * NucleotideBasicSequenceAccessible are skipped. For counts 3M, 4M, 12M, 5M and 6M, the batches
   * are [3M, 4M], [12M] and [5M, 6M].
   */
  private List<List<ClcObject>> splitIntoBatches(List<ClcObject> objects) {
    List<List<ClcObject>> batches = new ArrayList<List<ClcObject>>();
    List<ClcObject> latestBatch = new ArrayList<ClcObject>();
    long totalReadsInLatestBatch = 0L;
    for (ClcObject o : objects) {
      if (o instanceof NucleotideBasicSequenceAccessible) {
        NucleotideBasicSequenceAccessible s = (NucleotideBasicSequenceAccessible) o;
        long readsInObject = s.getBasicSequenceAccessor().getBasicSequenceCount(SequenceType.ALL);
        if (readsInObject >= 10000000L) { //large objects get a batch of their own
          if (!latestBatch.isEmpty()) { //if there are normal-sized sequences to map, run those first
            batches.add(latestBatch);
            latestBatch = new ArrayList<ClcObject>();
            totalReadsInLatestBatch = 0L;
          }
          List<ClcObject> broken = new ArrayList<ClcObject>();
          broken.add(s);
          batches.add(broken); //always a batch of 1 for the objects that have to be broken into separate tasks
        } else { //normal-sized object
          // The limit is checked before adding, so a batch can exceed 10,000,000 reads. For
          // example, 9M followed by 2M stays together as 11M.
          if (latestBatch.size() >= 100 || totalReadsInLatestBatch >= 10000000L) { //start a new batch after 100 objects or once the read limit is reached
            batches.add(latestBatch);
            latestBatch = new ArrayList<ClcObject>();
            totalReadsInLatestBatch = 0L;
          }
          totalReadsInLatestBatch += readsInObject;
          latestBatch.add(s);
        }
      }
    }
    if (!latestBatch.isEmpty()) { //if there are still normal-sized sequence objects to map, run those as the last task
      batches.add(latestBatch);
    }
    return batches;
  }

  /**
   * Picks the match consumer index for the output mode, using the factory for CLUSTER and TRACK
   * and a plain genome index when there is no output. Any masking mode other than NO_MASKING wraps
   * the index in an adapter that is given the masked references. In every case getDelegate later
   * returns the index chosen here.
   */
  private DelegatingMatchConsumerIndex createMatchConsumer(
      ReadMappingParameters params, final MaskedReferences references) throws InterruptedException {
    CasMatchResult.MatchConsumerIndex index;
    if (params.outputMode.get() == ReadMappingParameters.OutputMode.CLUSTER) {
      index = indexFactory.createMatchConsumerIndex(references.getGenome(), getParameters());
    } else if (params.outputMode.get() == ReadMappingParameters.OutputMode.TRACK) {
      index = indexFactory.createReadConsumerIndex(references.getGenome(), getParameters());
    } else {
      index = new GenomeMatchConsumerIndex2(references.getGenome());
    }
    if (params.maskingMode.get() != ReadMappingParameters.MaskingMode.NO_MASKING) {
      return new ReadMappingConsumerAdapter(references, index);
    }
    DelegatingMatchConsumerIndex delegatingIndex = new DelegatingMatchConsumerIndex(index);
    return delegatingIndex;
  }

  /**
   * Returns null when estimation succeeded. Otherwise it returns one warning line, for example
   * "Paired distance estimation for reads (200 to 500 bp): " followed by the status text, with the
   * bracketed interval present only when one was estimated.
   */
  private static final String describePairDistanceProblem(PairDistResult pairResult, ClcObject o) {
    if (pairResult.getStatus() == PairDistEstimationStatus.EVERYTHING_OKAY) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    sb.append("Paired distance estimation for ");
    sb.append(o.getName());
    if (pairResult.getInterval() != null) {
        sb.append(" (");
        sb.append(formatInterval(pairResult));
        sb.append(")");
    }
    sb.append(": ");
    sb.append(pairResult.getStatus().getStatusText());
    return sb.toString();
  }
    
    /**
     * Prefers the interval when one exists, for example "reads: 150 to 450 bp". Without one, it
     * appends the status text only when the status is not EVERYTHING_OKAY.
     */
    private static final String describePairDistance(PairDistResult pairResult, ClcObject o) {
    StringBuilder desc = new StringBuilder();
    desc.append(o.getName()).append(": ");
    if (pairResult.getInterval() != null) {
      desc.append(formatInterval(pairResult));
    } else if (pairResult.getStatus() != PairDistEstimationStatus.EVERYTHING_OKAY) {
      if (pairResult.getInterval() != null) {
        desc.append(" (");
      }
      desc.append(pairResult.getStatus().getStatusText());
      if (pairResult.getInterval() != null) {
        desc.append(")");
      }
    }
    return desc.toString();
  }
    
  private static String formatInterval(PairDistResult pairResult) {
    // Uses grouping separators, so an interval from 1500 to 2500 prints as "1,500 to 2,500 bp".
    return String.format("%,d to %,d bp", pairResult.getInterval().n1, pairResult.getInterval().n2);
  }

  /**
   * Adds a copy of the entry only when the output has no history yet, and it does so inside a
   * no-undo block so the stamping is not recorded as an undoable edit.
   */
  private static void applyHistory(HistoryEntry historyEntry, ClcObject output) {
    output.startNoUndoBlock();
    if (output.getHistory().isEmpty()) {
      output.addHistory(historyEntry.clone());
    }
    output.endNoUndoBlock();
  }

  /**
   * Each output in the list gets its own clone of the entry.
   */
  private static void applyHistoryToAll(HistoryEntry historyEntry,
      List<? extends ClcObject> output) {
    for (ClcObject o : output) {
      applyHistory(historyEntry.clone(), o);
    }
  }

  /**
   * Posts the phase name as status, claims a child measurer with the given progress weight, and
   * checks for stop. A stop requested before the phase begins therefore throws here.
   */
  private Activity startActivity(OutputHandler handler, String name, double weight) throws InterruptedException {
    handler.postStatus(name, this);
    Activity a = getChildMeasurer(weight);
    a.setCurrentActivity(name);
    a.checkStop();
    return a;
  }

  private void finishActivity(Activity childMeasurer) {
    childMeasurer.setProgress(1.0);
  }

  @Override
  public long generateAlgoVersionUID() {
    return 0;
  }

  /**
   * Every permission is reported as denied while this algorithm controls an object. The notify,
   * reserved and warn methods below grant none.
   */
  public Permissions getDeniedPermissions(ClcObject ob, Object proc) {
    return Permissions.ALL_PERMISSIONS;
  }

  @Override
  public Permissions getNotifyPermissions(ClcObject ob, Object proc) {
    return Permissions.NO_PERMISSIONS;
  }

  @Override
  public Permissions getReservedPermissions(ClcObject ob, Object proc) {
    return Permissions.NO_PERMISSIONS;
  }

  public Permissions getWarnPermissions(ClcObject ob, Object proc) {
    return Permissions.NO_PERMISSIONS;
  }

  /**
   * Text naming the running algorithm, supplied alongside the permission answers.
   */
  public String getReason() {
    return getName() + " is in progress";
  }
  
  @Override
  public String getClassKey() {
    return variant.getClasskey();
  }
  
  @Override
  public double getVersion() {
    return variant.getVersion();
  }

  /**
   * Assembles the raw data for the mapping report from the statistics: read lengths by mapping
   * category, paired distances, reference lengths, all read lengths and the mapped count. It then
   * adds one "Read mapping report" section under a top section, holding a paragraph that groups
   * read lengths with the multi read-mapping summary.
   */
  private SampleReport createSampleReport(ReadMappingStatsCollector statsCollector) {
    SampleReportFactory sampleReportFactory = FactoryManager.getInstance().getSampleReportFactory();
    SampleReportBuilder sampleReportBuilder = sampleReportFactory.createReportBuilder();
    DataItemsBuilder dataItemsBuilder = sampleReportBuilder.createDataItemsBuilder();
    dataItemsBuilder.add(sampleReportFactory.createDataItemFromData("", ReportItemTypeRegistry.MAPPED_SINGLE_READ_LENGTHS, statsCollector.getMappedSingleReadLengths()));
    dataItemsBuilder.add(sampleReportFactory.createDataItemFromData("", ReportItemTypeRegistry.MAPPED_BROKEN_READ_LENGTHS, statsCollector.getMappedBrokenReadLengths()));
    dataItemsBuilder.add(sampleReportFactory.createDataItemFromData("", ReportItemTypeRegistry.MAPPED_PAIRED_READ_LENGTHS, statsCollector.getMappedPairedReadLengths()));
    dataItemsBuilder.add(sampleReportFactory.createDataItemFromData("", ReportItemTypeRegistry.MAPPED_UNMAPPED_READ_LENGTHS, statsCollector.getUnmappedReadLengths()));
    dataItemsBuilder.add(sampleReportFactory.createDataItemFromData("", ReportItemTypeRegistry.PAIRED_DISTANCES, statsCollector.getPairedDistances()));
    dataItemsBuilder.add(sampleReportFactory.createDataItemFromData("", ReportItemTypeRegistry.CHROMOSOME_LENGTHS, statsCollector.getReferenceLengths()));
    SampleReportItemType readLengthItemType = ReportItemTypeRegistry.READ_LENGTHS;
    dataItemsBuilder.add(sampleReportFactory.createDataItemFromData("", readLengthItemType, statsCollector.getReadLengths()));
    dataItemsBuilder.add(sampleReportFactory.createDataItemFromData("", ReportItemTypeRegistry.MAPPED_READS_COUNT, statsCollector.getMappedReadCount()));

    SectionBuilder sectionBuilder = sampleReportBuilder.createSectionBuilder("Top section", "");
    sectionBuilder = sectionBuilder.addSection("Read mapping report", "");
    List item3GroupsList = CreateList.of(sampleReportFactory.createGroupDefinition(readLengthItemType));
    item3GroupsList.add(sampleReportFactory.createGroupDefinition(ReportItemTypeRegistry.MULTI_READMAPPING_SUMMARY));
    ParagraphImpl readLengthsParagraph =
        new ParagraphImpl(
            item3GroupsList,
            "MultiReadMappingOverallCoverageStatistics",
            new PresenterParametersImpl());
    sectionBuilder.addParagraph(readLengthsParagraph);
    
    return sampleReportBuilder.done();
  }
  
}
