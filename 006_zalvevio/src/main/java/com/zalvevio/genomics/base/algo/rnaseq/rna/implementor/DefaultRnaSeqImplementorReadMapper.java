/*
 * Runs the read-mapping stage of an RNA-seq computation: it prepares the references and the
 * expression builder, builds mapper indexes, may estimate paired-end distances from a sample of
 * reads, then maps the reads batch by batch and counts the matches, and at the end turns the
 * cached matches into tracks and a mapped-read count. Mapping and counting each run on a
 * one-thread pool, so one batch can be counted while the next is mapped. Failures in either pool
 * are stored in a shared reference and rethrown on the calling thread. Progress is split among
 * child activities by fixed fractions, and index building is serialized through a static lock.
 */
package com.zalvevio.genomics.base.algo.rnaseq.rna.implementor;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.ReadMappingParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivityWithCheckStop;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CollectionTools;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.StringTools;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideBasicSequenceAccessible;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.paired.PairedSequenceListTools;
import com.zalvevio.api.genomics.base.algo.assembly.cell.CasMatchResult;
import com.zalvevio.api.genomics.base.algo.readmapping.ReadMappingAlgoExecutableVariant;
import com.zalvevio.api.genomics.base.algo.readmapping.Reads;
import com.zalvevio.api.genomics.base.pairdist.PairDistEstimationStatus;
import com.zalvevio.api.genomics.base.pairdist.PairDistResult;
import com.zalvevio.api.genomics.base.rnaseq.GivenRnaSeqInputSequenceSource;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqComputerEmptyInputException;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqContext;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqInputSequenceSource;
import com.zalvevio.api.genomics.base.rnaseq.RnaSeqParameters;
import com.zalvevio.genomics.base.algo.rnaseq.rna.PairedDistanceMap;
import com.zalvevio.genomics.base.algo.rnaseq.rna.ReferencesRnaSeq;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.CountingAndCachingMatchConsumer;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.GeneStat;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.TrackMatchConsumerFromReads;
import com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.TranscriptStat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;
import java.util.stream.Collectors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

public class DefaultRnaSeqImplementorReadMapper implements RnaSeqImplementorReadMapper {

  /**
   * Shared instance that uses the default mapping strategy.
   */
  public static final RnaSeqImplementorReadMapper DEFAULT =
      new DefaultRnaSeqImplementorReadMapper(DefaultRnaSeqMapReadsStrategy.DEFAULT);
  
  /**
   * The six fractions add up to 1.0 (0.10 + 0.10 + 0.01 + 0.10 + 0.05 + 0.64), so the parent
   * activity reaches full progress once every stage has started or been skipped and then finished.
   */
  private static final double PREPARE_READS_FRACTION = 0.10;
  private static final double PREPARE_REFERENCES_FRACTION = 0.10;
  private static final double ESTIMATE_PAIRED_DIST_FRACTION = 0.01;
  private static final double CACHE_INDEX_FRACTION = 0.10;
  private static final double PROCESS_MAPPING_FRACTION = 0.05;
  private static final double MAP_READS_FRACTION = 0.6399999999999999;
  
  /**
   * Maps one batch of reads and returns the output that the counting step imports.
   */
  private final RnaSeqMapReadsStrategy mapReadsStrategy;
  
  /**
   * Holds the strategy that mapReads calls once for each batch of reads on the mapping thread.
   */
  public DefaultRnaSeqImplementorReadMapper(RnaSeqMapReadsStrategy mapReadsStrategy) {
    this.mapReadsStrategy = mapReadsStrategy;
  }
  
  /* (non-Javadoc)
   * @see com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.RnaSeqImplementorReadMapper#mapReads(com.zalvevio.genomics.base.algo.rnaseq.rna.implementor.RnaSeqImplementorInput, com.zalvevio.api.genomics.base.rnaseq.RnaSeqContext, com.zalvevio.genomics.base.algo.rnaseq.rna.consumers.RnaSeqExpressionBuilder, com.zalvevio.api.base.process.Activity)
   */
  @Override
  public RnaSeqImplementorReadMapper.Output mapReads(
      RnaSeqImplementorInput input, RnaSeqContext ctx, RnaSeqExpressionBuilder expressionBuilder, Activity activity)
          throws AlgoException, RnaSeqComputerEmptyInputException, InterruptedException {
    // Owns temporary objects such as read batches, sampled reads and the counting consumer, which
    // are released explicitly through it.
    TemporaryObjectManager tom = ctx.getTemporaryObjectManager();
    ReferencesRnaSeq references = input.getReferences();
    RnaSeqInputSequenceSource inputSequenceSource = input.getInputSequenceSource();
    // Only a given-sequence source is handled; any other kind of source falls to the exception in
    // the else branch.
    if (inputSequenceSource instanceof GivenRnaSeqInputSequenceSource) {
      GivenRnaSeqInputSequenceSource given = (GivenRnaSeqInputSequenceSource)inputSequenceSource;
      // The sources are copied into a list because they are walked several times: for the sequence
      // count, paired estimation, the split iterator and the final track consumer.
      List<NucleotideSequenceSource> readsObjects = new ArrayList<NucleotideSequenceSource>();
      Iterable<? extends NucleotideSequenceSource> inputSequences = given.getInputSequences();
      for (NucleotideSequenceSource readObject : inputSequences) {
        readsObjects.add(readObject);
      }

      // Prepare for counting/mapping

      RnaSeqParameters params = input.getParams();
      // Read-mapping parameters are built once and shared by paired estimation and every mapping
      // batch.
      ReadMappingParameters pMap = getMappingParameters(params, ctx);

      // Prepare references and expression builder
      PreparedReferencesConsumer preparedReferencesConsumer = input.getPreparedReferencesConsumer();
      // References must be prepared and the builder set up before indexes are built and reads are
      // mapped.
      prepareReferences(references, expressionBuilder, preparedReferencesConsumer, activity, ctx);

      // Create indexes for mapper

      createMapperIndexes(references, activity, ctx);
      
      // Progressively map reads

      final int maxTranscriptsPerGene = expressionBuilder.getMaxTranscriptsPerGene();
      // Wrapper around the parent activity, handed to CAS import and final counting, which have no
      // progress share of their own.
      final Activity checkStopActivity = new NullActivityWithCheckStop(activity);

      // Runs before the split iterator, which takes the estimated distances; the map is empty when
      // estimation is off or not possible.
      Map<NucleotideBasicSequenceAccessible, PairDistResult> estimatedPairedDistances =
          estimatePairedEndDistances(readsObjects, tom, params, pMap, references, activity, ctx);

      // The total is the denominator for each batch's share of mapping progress: with 2,000,000
      // reads, a batch of 500,000 gets 0.25 of the mapping share.
      final long inputSequencesTotal = SequenceTools.getSequenceCount(SequenceType.REGULAR, (Object)readsObjects);
      final Activity mapReadsActivity = startActivity(activity, ctx,
          "Mapping " + StringTools.getCountString(inputSequencesTotal, "read", "%,d"), MAP_READS_FRACTION);

      // Each pool has one thread, so mapping tasks run one at a time in submission order, and so
      // do counting tasks; the counting consumer and the importers are therefore never used by two
      // tasks at once.
      final ExecutorService mappingThreadPool =
          Executors.newFixedThreadPool(1, new BasicThreadFactory.Builder().namingPattern("rnaseq-mapping-%d").build());
      final ExecutorService countingThreadPool =
          Executors.newFixedThreadPool(1, new BasicThreadFactory.Builder().namingPattern("rnaseq-counting-%d").build());

      final CountingAndCachingMatchConsumer countingConsumer =
          new CountingAndCachingMatchConsumer(expressionBuilder);
      // Registered so the temporary-object manager can clean it up; it is disposed in the finally
      // block after track building.
      tom.registerCleanupable(countingConsumer);

      try {
        // Shared between the pool tasks and this thread; each task failure overwrites it, so it
        // holds the most recent failure.
        final AtomicReference<Throwable> exception = new AtomicReference<>(null);

        final Activity prepareReadsActivity = activity.getChildActivity(PREPARE_READS_FRACTION);
        // Yields one iterator per split, and each split yields Reads batches capped by the maximum
        // number of reads per split.
        Reads.SplitReadsIterator splitReadsIterator =
            new Reads.SplitReadsIterator(readsObjects, estimatedPairedDistances, tom,
            prepareReadsActivity, input.getMaxReadsPerSplit());
        for (Iterator<Reads> splitReads : IteratorTools.foreach(splitReadsIterator)) {
          // A fresh importer reference is made for each split, so counting tasks still queued from
          // an earlier split keep that split's importer.
          boolean isFirstRead = true;
          AtomicReference<RnaSeqCasImporter> casImporter = new AtomicReference<>();
          for (Reads reads : IteratorTools.foreach(splitReads)) {
            // The importer is built from the first batch of a split and reused for every later
            // batch of the same split.
            if (isFirstRead) {
              casImporter.set(new RnaSeqCasImporter(reads));
              isFirstRead = false;
            }

            // This loop only queues work; mapping happens on the mapping thread while this thread
            // goes on preparing the next batches.
            mappingThreadPool.execute(() -> {
              try {
                Activity mapReadsSplitActivity = mapReadsActivity
                .getChildActivity((double) reads.getReadCount() / inputSequencesTotal);
                RnaSeqMapReadsInput mapReadsInput =
                    new RnaSeqMapReadsInput(params, pMap, references, maxTranscriptsPerGene, reads, ctx, mapReadsSplitActivity);
                RnaSeqMapReadsOutput mapReadsOutput = mapReadsStrategy.mapReads(mapReadsInput);

                // Counting is queued from the mapping thread after that batch's mapping has
                // finished, so imports happen in the same order as mappings.
                countingThreadPool.execute(() -> {
                  try {
                    casImporter.get().importCasWithConsumer(countingConsumer, mapReadsOutput.getCasFile(), checkStopActivity);
                    // The mapping output is released only after its CAS file has been imported.
                    mapReadsOutput.doneUsing();
                  } catch (Throwable e2) {
                    exception.set(e2);
                  }
                });

                // The batch's reads are disposed right after mapping, because counting works only
                // from the CAS output.
                tom.disposeCleanupable(reads);
              } catch (Throwable e1) {
                exception.set(e1);
              }
            });
          } // for each read
        } // for each split

        // Stops early on a cancel request or a failure already recorded while batches were being
        // queued.
        activity.checkStop();
        if(exception.get() != null)
          throw exception.get();

        // The mapping pool must be drained before the counting pool is shut down, because mapping
        // tasks still submit counting tasks; closing counting first would reject those
        // submissions.
        mappingThreadPool.shutdown();
        // Ten thousand days amounts to an unbounded wait.
        mappingThreadPool.awaitTermination(10000, TimeUnit.DAYS);

        countingThreadPool.shutdown();
        countingThreadPool.awaitTermination(10000, TimeUnit.DAYS);

        // Checked again once both pools are idle, so a failure from any task stops the run before
        // counting is finalized.
        activity.checkStop();
        if(exception.get() != null)
          throw exception.get();

        expressionBuilder.doneCounting(checkStopActivity, input.getThreadCount());

        endActivity(mapReadsActivity);
      } catch(AlgoException|InterruptedException|RuntimeException|Error e) {
        throw e;
      } catch(Throwable e) {
        throw new AlgoException(e);
      } finally {
        // On the failure path this interrupts running tasks and drops queued ones; after a normal
        // run both pools have already terminated, so it changes nothing.
        mappingThreadPool.shutdownNow();
        countingThreadPool.shutdownNow();

        mappingThreadPool.awaitTermination(1, TimeUnit.MINUTES);
        countingThreadPool.awaitTermination(1, TimeUnit.MINUTES);
      }

      Genome genome = references.getGenome();
      // The genome size gives the count shown in the status text for the track-building step.
      final String mappingsString = StringTools.getCountString(genome.size(), "mapping", "%,d");
      Activity processMappingActivity = startActivity(activity, ctx,
          "Building " + mappingsString, PROCESS_MAPPING_FRACTION);

      CasMatchResult.MatchConsumerIndex matchConsumers = input.getMatchConsumers();
      CasMatchResult.ReadConsumerIndex readConsumers = input.getReadConsumers();
      // The matches cached by the counting consumer while the CAS files were imported.
      List<CountingAndCachingMatchConsumer.MultiMatchInfo> matchInfos = countingConsumer.getMatchList();

      try {
        TrackMatchConsumerFromReads trackConsumer =
          TrackMatchConsumerFromReads.createConsumerFromReads(
              input.getThreadCount(), readsObjects, matchInfos, expressionBuilder, matchConsumers, readConsumers);
          
        // The builder is told mapping is done only after every match has been processed into
        // tracks.
        trackConsumer.process(processMappingActivity);
        expressionBuilder.doneMapping();
        endActivity(processMappingActivity);

        RnaSeqImplementorReadMapper.Output output = RnaSeqImplementorReadMapper.Output.begin()
            .mappedReadsCount(trackConsumer.getMappedReadsCount())
            .pairedDistanceMap(new PairedDistanceMap(estimatedPairedDistances)).finish();
        return output;
        
      } finally {
        // Disposed whether track building succeeds or throws.
        tom.disposeCleanupable(countingConsumer);
      }
    } else {
      throw new AlgoException(
          "The default read mapper only knows how to do handle nucleotide sequence sources, " +
          "got " + inputSequenceSource);
    }
  }

  /**
   * Returns a distance estimate for each read object. The result is an empty mutable map when
   * auto-detection is off or no input is paired, and an empty immutable map when the sample cannot
   * support estimation. A first pass uses unique matches only; entries that are not fully okay are
   * estimated again allowing up to the configured number of alignments.
   */
  private static Map<NucleotideBasicSequenceAccessible, PairDistResult> estimatePairedEndDistances(
      List<NucleotideSequenceSource> readsObjects, TemporaryObjectManager tom, RnaSeqParameters params,
      ReadMappingParameters pMap, ReferencesRnaSeq references, Activity activity, RnaSeqContext ctx)
          throws InterruptedException, AlgoException {
    Map<NucleotideBasicSequenceAccessible, PairDistResult> estimatedPairedDistances =
        new HashMap<>();

    // The parameter value is cast to Boolean and unboxed.
    if(! (Boolean) pMap.autoDetectPairedDistances.get())
      return estimatedPairedDistances;
    
    boolean hasPairedInput = false;
    // One valid paired list among the inputs is enough to try estimation.
    for (ClcObject readsObject : readsObjects) {
      if(PairedSequenceListTools.isValidPairedSequenceList(readsObject)) {
        hasPairedInput = true;
        break;
      }
    }
    
    if(! hasPairedInput)
      return estimatedPairedDistances;

    ReadMappingAlgoExecutableVariant rnaMapperVariant = createReadMappingVariant(params.getMaxAlignments());

    // The sample is released through the temporary-object manager at the end of this method on
    // both branches.
    Reads sampledReads = Reads.prepareSampledReads(CollectionTools.upcastUnmodifiableList(readsObjects),
        tom, new NullActivityWithCheckStop(activity));
    if(sampledReads.canEstimatePairedDistances(pMap)) {
      Activity estimatePairedDistances = startActivity(activity, ctx,
          "Estimating paired distance range(s)", ESTIMATE_PAIRED_DIST_FRACTION);
      // The run may be suspended during estimation; it is marked not suspendable again once both
      // passes are done.
      ctx.markSuspendable();
      
      // First estimate using unique matches only
      ReadMappingAlgoExecutableVariant uniqueMatchesRnaMapperVariant = createReadMappingVariant(1);
      ApplicationContext applicationContext = ctx.getApplicationContext();

      Map<NucleotideBasicSequenceAccessible, PairDistResult> pairedDistances =
          sampledReads.estimatePairedDistances(pMap, references, applicationContext, estimatePairedDistances,
              uniqueMatchesRnaMapperVariant);

      estimatedPairedDistances.putAll(pairedDistances);  

      // try again, allowing for ambiguous mappings
      Set<NucleotideBasicSequenceAccessible> redoPairDist = new HashSet<>();
      // Entries whose first-pass status is anything other than okay are collected for the second
      // pass.
      for(Map.Entry<NucleotideBasicSequenceAccessible, PairDistResult> entry : estimatedPairedDistances.entrySet()) {
        if(entry.getValue().getStatus() != PairDistEstimationStatus.EVERYTHING_OKAY) {
          redoPairDist.add(entry.getKey());
        }
      }  
      if(! redoPairDist.isEmpty()) {

        // The second pass estimates from the whole sample, but only entries collected for a redo
        // are taken from its result.
        Map<NucleotideBasicSequenceAccessible, PairDistResult> alternativePairDist = sampledReads
            .estimatePairedDistances(pMap, references, applicationContext, estimatePairedDistances, rnaMapperVariant);
        for(NucleotideBasicSequenceAccessible obj : redoPairDist) {
          PairDistEstimationStatus status = alternativePairDist.get(obj).getStatus();
          // A result that is okay only when ambiguous matches are allowed is marked FEW_MATCHES,
          // so the posted message flags it.
          if(status == PairDistEstimationStatus.EVERYTHING_OKAY) {
            // Do not try again, just specify that very few matches were found
            status = PairDistEstimationStatus.FEW_MATCHES;
          }
          estimatedPairedDistances.put(obj,
              new PairDistResult(alternativePairDist.get(obj).getInterval(), status));
        }
      }

      ctx.markNotSuspendable();
      endActivity(estimatePairedDistances);
      
      
      // Echo estimated distances to the message handler
      for (Map.Entry<NucleotideBasicSequenceAccessible, PairDistResult> entry : estimatedPairedDistances.entrySet()) {
        // Each estimate is posted as a status line; a separate message is posted only when its
        // status is not okay.
        ctx.getMessageHandler().postStatus("    " + formatPairDistResult(entry.getValue(), entry.getKey(), false));
        String messageStr = getPairDistStatus(entry.getValue(), entry.getKey());
        if(messageStr != null) {
          ctx.getMessageHandler().postMessage(messageStr);
        }
      }
    } else {
      // Skipping still completes this stage's progress share, so overall progress advances.
      estimatedPairedDistances = Collections.emptyMap();
      skipActivity(activity, ESTIMATE_PAIRED_DIST_FRACTION);
    }
    tom.disposeCleanupable(sampledReads);
    
    return estimatedPairedDistances;
  }

  /**
   * Order matters: prepare the references, finish builder setup, publish genes and transcripts,
   * warn about altered features, then close the activity.
   */
  private static void prepareReferences(ReferencesRnaSeq references, RnaSeqExpressionBuilder expressionBuilder,
      PreparedReferencesConsumer preparedReferencesConsumer, Activity activity, RnaSeqContext ctx) 
          throws InterruptedException, AlgoException {
    Activity prepareReferences = startActivity(activity, ctx, "Preparing " + references.getSizeDescription(), PREPARE_REFERENCES_FRACTION);
    references.prepareReferences(prepareReferences, expressionBuilder);
    expressionBuilder.doneSetup();
    notifyReferencesConsumer(references, expressionBuilder, preparedReferencesConsumer);
    postMessagesForIgnoredAndResizedFeatures(expressionBuilder, ctx);
    endActivity(prepareReferences);
  }


  /**
   * Publishes each chromosome's genes, and its transcripts when references include them, then
   * signals the end exactly once. The iterables query the builder lazily each time they are
   * iterated.
   */
  public static void notifyReferencesConsumer(ReferencesRnaSeq references,
      RnaSeqExpressionBuilder expressionBuilder, PreparedReferencesConsumer preparedReferencesConsumer) {
    Genome genome = references.getGenome();
    for(Chromosome chr : genome) {
      Iterable<? extends GeneStat> genes = new GenesIterable(expressionBuilder, chr);
      preparedReferencesConsumer.onGenes(chr, genes);
      if(references.isIncludeTranscripts()) {
        Iterable<? extends TranscriptStat> transcripts = new TranscriptIterable(expressionBuilder, chr);
        preparedReferencesConsumer.onTranscripts(chr, transcripts);
      }
    }
    preparedReferencesConsumer.endPreparedReferences();
  }

  /**
   * Posts one warning for each non-empty category of resized or ignored genes and transcripts.
   */
  public static void postMessagesForIgnoredAndResizedFeatures(RnaSeqExpressionBuilder expressionBuilder,
      RnaSeqContext ctx) {
    if(!expressionBuilder.getResizedGenes().isEmpty()) {
      int genesCount = expressionBuilder.numberOfGenes();
      String geneSizeDescription = String.format("%s", StringTools.getCountString(genesCount, "gene", "%,d"));
      postMessageForIgnoredStrings(geneSizeDescription, expressionBuilder.getResizedGenes(),
          "contained exon structure or had uncertain boundaries. Exons were replaced by one contiguous gene. "
              + "Uncertain boundaries were treated as exact boundaries.", ctx);
    }
    // The transcript total includes transcripts left out of numberOfTranscripts: with 100 counted,
    // 3 unassigned and 2 invalid circular, the warnings read "of 105 transcripts".
    int transcriptsCount = expressionBuilder.numberOfTranscripts() + expressionBuilder.getCouldNotBeAssignedGeneTranscripts().size()
        + expressionBuilder.getInvalidCircularTranscripts().size();
    String transcriptSizeDescription = String.format("%s", StringTools.getCountString(transcriptsCount, "transcript", "%,d"));
    if(!expressionBuilder.getResizedTranscripts().isEmpty()) {
      postMessageForIgnoredStrings(transcriptSizeDescription, expressionBuilder.getResizedTranscripts(),
          "exceeded gene boundaries. Exons outside the gene were removed.", ctx);
    }
    if(!expressionBuilder.getInvalidCircularTranscripts().isEmpty()) {
      postMessageForIgnoredStrings(transcriptSizeDescription, expressionBuilder.getInvalidCircularTranscripts(),
          "ignored because they span the origin of a linear chromosome.", ctx);
    }
    if(!expressionBuilder.getCouldNotBeAssignedGeneTranscripts().isEmpty()) {
      postMessageForIgnoredStrings(transcriptSizeDescription, expressionBuilder.getCouldNotBeAssignedGeneTranscripts(),
          "could not (or not unambiguously) be assigned a gene and were thus ignored.", ctx);
    }
  }

  /**
   * Posts a warning that shows the number of affected features and at most the first ten names.
   */
  private static void postMessageForIgnoredStrings(final String featureDescription,
      final Collection<String> namesOfResizedFeatures, String reasonForResizing, RnaSeqContext ctx) {
    // Example: for 12 names the text is "Warning: 12 of 1,000 genes (g1, …, g10…) reason", with
    // the ellipsis right after the tenth name.
    String messageString = namesOfResizedFeatures.stream().limit(10).collect(Collectors.joining(", "));
    String optionalEllipsis = namesOfResizedFeatures.size() > 10 ? "\u2026" : "";
    ctx.getMessageHandler().postMessage("Warning: " +
        String.format("%,d", namesOfResizedFeatures.size()) + " of " + featureDescription + " (" + messageString + optionalEllipsis + ") "
        + reasonForResizing);
  }

  /**
   * Static, so it is shared by every instance in the JVM and allows only one index preparation at
   * a time.
   */
  private static final ReentrantLock INDEX_LOCK = new ReentrantLock();

  /**
   * Builds mapper indexes under the shared lock. When another run holds the lock, a zero-weight
   * waiting activity is shown while this thread blocks, and the wait can be interrupted.
   */
  private static void createMapperIndexes(ReferencesRnaSeq references, Activity activity, RnaSeqContext ctx) throws InterruptedException, AlgoException {
    ApplicationContext context = ctx.getApplicationContext();
    try {
      if(!INDEX_LOCK.tryLock()) {     
        Activity waitActivity = startActivity(activity, ctx, "Waiting for index results", 0);
        waitActivity.setProgress(Double.NaN); // Hack to show indeterminate progress bar rather than the default
        INDEX_LOCK.lockInterruptibly();
        waitActivity.setProgress(1.0);
      }
      ctx.markSuspendable();
      Activity mapperIndexingActivity = activity.getChildActivity(CACHE_INDEX_FRACTION);
      references.prepareIndexes(context, mapperIndexingActivity, ctx.getMessageHandler());
      ctx.markNotSuspendable();
    }
    finally {
      // Unlocks only if the lock was acquired, since lockInterruptibly can throw before acquiring
      // it.
      if(INDEX_LOCK.isHeldByCurrentThread()) {
        INDEX_LOCK.unlock();
      }
    }
  }

  /**
   * Used with 1 for the unique-match estimation pass and with the configured maximum alignments
   * for the retry.
   */
  private static ReadMappingAlgoExecutableVariant createReadMappingVariant(int maxAlignments) {
    return new RnaSeqReadMappingAlgoExecutableVariant(maxAlignments);
  }


  /**
   * Starts from default mapping parameters and copies the user's references, paired detection,
   * alignment costs and fractions. Masking is off, non-specific matches are ignored, and no report
   * is made and no unmapped reads are collected.
   */
  private static ReadMappingParameters getMappingParameters(RnaSeqParameters params, RnaSeqContext ctx) {
    ReadMappingParameters p = new ReadMappingParameters(new AlgoParameters());
    p.setToDefault();

    p.references.putClcObjects(params.getReferences(ctx.getApplicationContext()));
    p.autoDetectPairedDistances.put(params.isAutoDetectPairedDistances());
    p.mismatchCost.put(params.getMismatchCost());
    p.deletionCost.put(params.getDeletionCost());
    p.insertionCost.put(params.getInsertionCost());
    p.globalAlignment.put(params.isGlobalAlignment());
    p.lengthFraction.put(params.getLengthFraction());
    p.similarityFraction.put(params.getSimilarityFraction());

    p.maskingMode.put(ReadMappingParameters.MaskingMode.NO_MASKING);
    p.nonSpecificMatchHandling.put(ReadMappingParameters.RepeatMode.IGNORE);

    p.createReport.put(false);
    p.collectUnmapped.put(false);

    return p;
  }

  /**
   * Formats the interval with grouping: n1 = 150 and n2 = 1200 give "150 to 1,200 bp".
   */
  private static String formatPairDistInterval(PairDistResult pdr) {
    return String.format("%,d to %,d bp", pdr.getInterval().n1, pdr.getInterval().n2);
  }

  /**
   * Returns null for an okay result; otherwise returns "Paired distance estimation for NAME
   * (interval): status", leaving out the interval part when there is no interval.
   */
  private static final String getPairDistStatus(PairDistResult pdr, ClcObject readObject) {
    if(pdr.getStatus() == PairDistEstimationStatus.EVERYTHING_OKAY) {
      return null;
    }
    StringBuffer sb = new StringBuffer();
    sb.append("Paired distance estimation for ");
    sb.append(readObject.getName());
    if(pdr.getInterval() != null) {
      sb.append(" (");
      sb.append(formatPairDistInterval(pdr));
      sb.append(")");
    }
    sb.append(": ");
    sb.append(pdr.getStatus().getShortStatusText());
    return sb.toString();
  }

  /**
   * Builds "NAME: interval". Status text is added only on request and only when not okay, in
   * parentheses if an interval is present; a null interval with no status gives just "NAME: ".
   */
  private static final String formatPairDistResult(PairDistResult pdr, ClcObject readObject, boolean includeStatusText) {
    StringBuilder sb = new StringBuilder();
    sb.append(readObject.getName());
    sb.append(": ");
    if(pdr.getInterval() != null) {
      sb.append(formatPairDistInterval(pdr));
    }
    if(includeStatusText && pdr.getStatus() != PairDistEstimationStatus.EVERYTHING_OKAY ) {
      if(pdr.getInterval() != null) {
        sb.append(" (");
      }
      sb.append(pdr.getStatus().getShortStatusText());
      if(pdr.getInterval() != null) {
        sb.append(")");
      }
    }
    return sb.toString();
  }

  /**
   * Adapts an Iterator of a subtype to Iterator<T> by delegation; remove keeps Iterator's default,
   * which throws UnsupportedOperationException.
   */
  private static class DowncastingIterator<T> implements Iterator<T> {

    private final Iterator<? extends T> iterator;

    public DowncastingIterator(Iterator<? extends T> iterator) {
      this.iterator = iterator;
    }

    @Override
    public boolean hasNext() {
      return iterator.hasNext();
    }

    @Override
    public T next() {
      return iterator.next();
    }
  }

  /**
   * Creates a child activity with the given share, checks for stop before it starts, then labels
   * it and posts the same text as a status.
   */
  private static Activity startActivity(Activity activity, RnaSeqContext ctx, String description, double fraction) throws InterruptedException {
    Activity childActivity = activity.getChildActivity(fraction);
    childActivity.checkStop();
    childActivity.setCurrentActivity(description);
    ctx.getMessageHandler().postStatus(description);
    return childActivity;
  }

  /**
   * Takes a share and marks it complete at once, for stages that do not run.
   */
  private static void skipActivity(Activity activity, double fraction) throws InterruptedException {
    Activity pm = activity.getChildActivity(fraction);
    pm.checkStop();
    pm.setProgress(1.0);
  }

  /**
   * Accepts null, marks the activity complete, then checks for stop.
   */
  private static void endActivity(Activity childActivity) throws InterruptedException {
    if (childActivity == null) {
      return;
    }
    childActivity.setProgress(1.0);
    childActivity.checkStop();
  }

  /**
   * Each call to iterator asks the builder afresh, so a consumer can walk a chromosome's genes
   * more than once.
   */
  private static class GenesIterable implements Iterable<GeneStat> {

    private final RnaSeqExpressionBuilder expressionBuilder;
    private final Chromosome chr;

    public GenesIterable(RnaSeqExpressionBuilder expressionBuilder, Chromosome chr) {
      this.expressionBuilder = expressionBuilder;
      this.chr = chr;
    }

    @Override
    public Iterator<GeneStat> iterator() {
      Iterator<? extends GeneStat> iterator = expressionBuilder.getGenesWhenSetUp(chr);
      return new DowncastingIterator<GeneStat>(iterator);
    }
  }

  /**
   * Like the genes view, but over the chromosome's transcripts, fetched from the builder on each
   * iterator call.
   */
  private static class TranscriptIterable implements Iterable<TranscriptStat> {

    private final RnaSeqExpressionBuilder expressionBuilder;
    private final Chromosome chr;

    public TranscriptIterable(RnaSeqExpressionBuilder expressionBuilder, Chromosome chr) {
      this.expressionBuilder = expressionBuilder;
      this.chr = chr;
    }

    @Override
    public Iterator<TranscriptStat> iterator() {
      Iterator<? extends TranscriptStat> iterator = expressionBuilder.getTranscriptsWhenSetUp(chr);
      return new DowncastingIterator<TranscriptStat>(iterator);
    }

  }

}
