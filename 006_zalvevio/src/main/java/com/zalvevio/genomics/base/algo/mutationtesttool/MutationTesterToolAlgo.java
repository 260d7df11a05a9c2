/*
 * Finds, for each variant in a variant track chosen by parameter, which alleles the reads of each
 * input read mapping show at that variant's position, and writes the results to up to two outputs.
 * calculate walks every chromosome and variant and calls countMutations, which builds one
 * MutationHolder per read mapping through buildPatientMutation and findMutations. findMutations
 * scans the matches overlapping the variant, turns each read into a Mutation and merges the reads
 * of one match only if they agree. With detailed output on, each holder becomes a per-mapping
 * variant through createVariant; with overview output on, it becomes per-mapping annotations on a
 * copy of the input variant through populateOverviewVariant. A MutationHolder folds in partially
 * covering matches only on its first getter call, so every addMutations call must come before any
 * read of its counts.
 */
package com.zalvevio.genomics.base.algo.mutationtesttool;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoOutputNamingTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.math.misc.ByteArrayKey;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.base.util.MapOfLongCounts;
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.clc.resource.StringResources;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.VariantTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.Wrap;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMappingTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.UnalignedEnds;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.MappingVariant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlterationType;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Variant;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.Zygosity;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.permission.PermissionController;
import com.zalvevio.api.free.datatypes.framework.permission.Permissions;
import com.zalvevio.api.genomics.base.algo.mutationtestertool.MutationTesterToolParameters;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;

@NonExclusive(maxThreads = 1, minThreads = 1)
public class MutationTesterToolAlgo extends Algo implements PermissionController {

  static final String NAME = "Identify Known Mutations from Mappings";
  static final String ID = "mutation_tester_tool";
  static final double VERSION = 1.2;
  public static long algoVersionUID = 7183464308011616478L;
  /**
   * Alphabet used only by toSymbolString to turn the most frequent alternative allele's bytes into
   * the text of the "MFAA" annotation.
   */
  private static final Alphabet ALPHABET = AlphabetTools.getDnaAlphabet();
  private static final TrackFactory TRACK_FACTORY = FactoryManager.getInstance().getTrackFactory();

  /**
   * Coverage categories returned by getCovType. COVER spans the whole variant interval.
   * ANCHOR_LEFT starts before the variant but does not cover it. ANCHOR_RIGHT starts inside the
   * variant and ends after it. ANCHOR_NONE lies within it.
   */
  private static final int COVER = 1;          //covering the variant
  private static final int ANCHOR_LEFT = 2;
  private static final int ANCHOR_RIGHT = 3;
  private static final int ANCHOR_NONE = 4;


  /**
   * Reads come only through this input channel. The variant track being tested is not a channel
   * and is read from the parameters by getVariantTrack.
   */
  public static final ChannelDescription<MatchTrack> INPUT_TRACK = new ChannelDescription<MatchTrack>("Reads Tracks", "Sample Reads Tracks", MatchTrack.class, "input-mutation-tester-mapping-tracks");
  public static final ChannelDescription<VariantTrack> OUTPUT_TRACK_OVERVIEW = new ChannelDescription<VariantTrack>("Summarized Overview Track", "Summarized overview variant track for all read mappings", VariantTrack.class, "mutation-overview-variant-track");
  public static final ChannelDescription<VariantTrack> OUTPUT_TRACK_DETAILED = new ChannelDescription<VariantTrack>("Individual Tracks", "Individual variant tracks for each read mapping", VariantTrack.class, "mutation-detailed-variant-track");

  /**
   * One input and two outputs are registered. alignParametersToChannelUse then turns each output
   * on only if its channel is in use.
   */
  public MutationTesterToolAlgo(ApplicationContext context) {
    super(context);
    addInputChannel(INPUT_TRACK.createDefaultInputChannel());
    addOutputChannel(OUTPUT_TRACK_OVERVIEW.createDefaultOutputChannel());
    addOutputChannel(OUTPUT_TRACK_DETAILED.createDefaultOutputChannel());
  }

  @Override
  public void alignParametersToChannelUse(Set<? extends ChannelDescription<?>> usedChannels, Target<String> alignmentProblems) {
    super.alignParametersToChannelUse( usedChannels, alignmentProblems  );
    MutationTesterToolParameters parameters = new MutationTesterToolParameters(getParameters());
    // calculate reads these two flags back as createOverview and createDetailed, so builders are
    // created only for outputs whose channel is used.
    parameters.createOverviewTrack.put(usedChannels.contains(OUTPUT_TRACK_OVERVIEW));
    parameters.createIndividualTracks.put(usedChannels.contains(OUTPUT_TRACK_DETAILED));
  }



  @Override
  public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
    MutationTesterToolParameters params = new MutationTesterToolParameters(getParameters());
    // All inputs are read into a list first, because a mapping's position in this list is its
    // patient index: it selects the builder arrays, the subList in buildPatientMutation and the
    // name used for each output.
    KnownEndIterator<? extends ClcObject> inputReads = getInputObjectsIteratorProvider().iterator();
    List<ClcObject> readMappings = new ArrayList<ClcObject>(inputReads.getElementCount());
    while (inputReads.hasNext()) {
      readMappings.add(inputReads.next());
    }
    int readMappingCount = readMappings.size();
    // getVariantTrack throws AlgoException when the parameter has no track, which ends calculate
    // before any builder exists.
    VariantTrack variantTrack = getVariantTrack();
    Genome genome = variantTrack.getGenome();
    Set<Chromosome> chromosomes = genome.getChromosomes();
    // Total number of variants over all chromosomes, used only as the denominator for progress.
    long variantCount = getVariationCount(variantTrack);
    boolean createDetailed = params.createIndividualTracks.get();
    boolean createOverview = params.createOverviewTrack.get();
    TemporaryObjectManager objectManager = new TemporaryObjectManager();
    try {


      // When detailed output is off the array stays null, and every later use of it sits behind a
      // createDetailed check, just as the overview builder sits behind createOverview.
      VariantTrackBuilder[] variantTrackBuilderDetailed = (createDetailed ? initTrackBuilders(readMappings, genome) : null);
      objectManager.registerCleanupables(variantTrackBuilderDetailed);
      VariantTrackBuilder variantTrackBuilderOverview = (createOverview ? TRACK_FACTORY.createVariantTrackBuilder("" + variantTrack.getName() + " (Summarized Overview)", genome) : null);
      objectManager.registerCleanupable(variantTrackBuilderOverview);

      int chromosomeCount = chromosomes.size();
      Activity activity = getActivity();
      long numberOfVariantsInOutPut = 0;
      // Chromosomes are taken by index from 0 to the size of the chromosome set minus one, using
      // genome.chromosome(i).
      for (int i = 0; i < chromosomeCount; ++i) {

        Chromosome chromosome = genome.chromosome(i);

        VariantTrackletBuilder[] variantTrackletBuilderDetailed = (createDetailed ? initTrackletBuilders(readMappingCount, chromosome) : null);
        objectManager.registerCleanupables(variantTrackletBuilderDetailed);  // will protect from mem leaks in case of exceptions
        VariantTrackletBuilder variantTrackletBuilderOverview = (createOverview ? TRACK_FACTORY.createVariantTrackletBuilder(chromosome) : null);
        objectManager.registerCleanupable(variantTrackletBuilderOverview); // will protect from mem leaks in case of exceptions


        activity.setCurrentActivity("Looking for mutations in " + chromosome.getName());
        // The status message for each chromosome is posted only when there are fewer than 40
        // chromosomes. The activity text above is updated for every chromosome.
        if (chromosomeCount < 40) {
          handler.postStatus("Now examining chromosome: " + chromosome.getName(), this);
        }
        VariantTracklet tracklet = variantTrack.getTracklet(chromosome);
        TrackCursor<Variant> cursor = tracklet.getCursor();

        while (cursor.hasNext()) {
          Variant variant = cursor.next().get();

          ++numberOfVariantsInOutPut;

          // The list has one holder per mapping, in input order, so each holder's patient index
          // matches both builder arrays.
          List<MutationHolder> mutationsHolder = countMutations(variant, readMappings, params, chromosome);

          if( createDetailed ) {
            for (MutationHolder mutationHolder : mutationsHolder) {
              Variant patientVariant = createVariant(variant,  mutationHolder, params);
              variantTrackletBuilderDetailed[mutationHolder.getPatientIndex()].add(patientVariant);
            }
          }
          if( createOverview ) {
            // Overview annotations go on the object returned by createObject, not on the variant
            // read from the input track's cursor.
            Variant clonedVariant = variant.createObject();
            populateOverviewVariant(clonedVariant, mutationsHolder, params);
            variantTrackletBuilderOverview.add(clonedVariant);
          }
          // Fraction of all variants handled so far. For example, after 50 of 200 variants the
          // progress is 0.25.
          activity.setProgress(numberOfVariantsInOutPut/ (double) variantCount);

        }
        if(createDetailed) {
          // Each finished tracklet is handed to its mapping's track builder and then deregistered,
          // so disposeAll in the finally block no longer covers it.
          for (int patient = 0; patient < readMappingCount; ++patient) {
            VariantTrackletBuilder trackletBuilder = variantTrackletBuilderDetailed[patient];
            variantTrackBuilderDetailed[patient].add(trackletBuilder.finish());
            objectManager.deregisterCleanupables(trackletBuilder);

          }
        }
        if (createOverview) {
          variantTrackBuilderOverview.add(variantTrackletBuilderOverview.finish());
          objectManager.deregisterCleanupable(variantTrackletBuilderOverview);
        }

      }


      if(createDetailed) {
        List<VariantTrack> results = new LinkedList<VariantTrack>();
        for (int patient = 0; patient < readMappingCount; ++patient) {
          // Each individual track is renamed from the base name of its mapping plus an "Individual
          // Track" tag. Its history entry names that mapping as the referred object. The edits sit
          // inside a no-undo block.
          VariantTrack individualVariantTrack = variantTrackBuilderDetailed[patient].finish();
          individualVariantTrack.startNoUndoBlock();
          String name = AlgoOutputNamingTools.createExtraTaggedName(FilenameUtils.getBaseName(readMappings.get(patient).getName()), "Individual Track");
          individualVariantTrack.setName(name);
          HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
          historyEntry.addReferredObject(readMappings.get(patient));
          params.enrichHistoryEntry(historyEntry);
          individualVariantTrack.addHistory(historyEntry);
          individualVariantTrack.endNoUndoBlock();
          results.add(individualVariantTrack);
        }
        post(OUTPUT_TRACK_DETAILED, handler, results);
      }

      if (createOverview) {
        // The overview track is named after the base name of the input variant track, and its
        // history entry comes from AlgoHistoryTools.
        VariantTrack summarizedVariantTrack = variantTrackBuilderOverview.finish();
        summarizedVariantTrack.startNoUndoBlock();
        String name = AlgoOutputNamingTools.createExtraTaggedName(FilenameUtils.getBaseName(variantTrack.getName()), "Summarized Overview");
        summarizedVariantTrack.setName(name);
        summarizedVariantTrack.addHistory(AlgoHistoryTools.createEnrichedEntry(summarizedVariantTrack, this));
        summarizedVariantTrack.endNoUndoBlock();
        post(OUTPUT_TRACK_OVERVIEW, handler, summarizedVariantTrack);
      }

      objectManager.disposeCleanupable(variantTrackBuilderOverview); // post cleans up
      objectManager.disposeCleanupables(variantTrackBuilderDetailed); // each post cleans up
      handler.postStatus("Total number of variant positions examined: " + numberOfVariantsInOutPut, this);
    } finally {
      // Runs on success and on exception alike, and releases every builder that is still
      // registered.
      objectManager.disposeAll();
    }

  }

  /**
   * Returns one empty tracklet builder for the chromosome per mapping, indexed by patient index.
   */
  private VariantTrackletBuilder[] initTrackletBuilders(int readMappingCount, Chromosome chromosome) {
    VariantTrackletBuilder[] variantTrackletBuilderDetailed = new VariantTrackletBuilder[readMappingCount];
    for (int patient = 0; patient < readMappingCount; ++patient) {
      variantTrackletBuilderDetailed[patient] = TRACK_FACTORY.createVariantTrackletBuilder(chromosome);
    }
    return variantTrackletBuilderDetailed;
  }

  /**
   * Builders start with the raw mapping name. calculate later replaces that name with the tagged
   * base name.
   */
  private VariantTrackBuilder[] initTrackBuilders(List<ClcObject> readMappings, Genome genome) {
    VariantTrackBuilder[] variantTrackBuilderDetailed = new VariantTrackBuilder[readMappings.size()];
    for (int patient = 0; patient < readMappings.size(); ++patient) {
      variantTrackBuilderDetailed[patient] = TRACK_FACTORY.createVariantTrackBuilder(readMappings.get(patient).getName(), genome);
    }
    return variantTrackBuilderDetailed;
  }

  /**
   * Calls buildPatientMutation once for each mapping, in list order, so the result's index i holds
   * the holder for mapping i.
   */
  List<MutationHolder> countMutations(Variant variant,
                                                      List<ClcObject> readMappings,
                                                      MutationTesterToolParameters mutationParameters,
                                                      Chromosome chromosome) throws InterruptedException {
    List<MutationHolder> mutationsHolder = new ArrayList<MutationHolder>();
    for (int patientIndex = 0; patientIndex < readMappings.size(); patientIndex++) {
      MutationHolder mutationTempHolder = buildPatientMutation(variant, readMappings, patientIndex, mutationParameters, chromosome);
      mutationsHolder.add(mutationTempHolder);
    }

    return mutationsHolder;
  }

  /**
   * Adds up getVariantCount over every chromosome of the track's genome.
   */
  private long getVariationCount(VariantTrack variantTrack) {
    long inc = 0;
    for (Chromosome chr : variantTrack.getGenome().getChromosomes()) {
      inc += variantTrack.getTracklet(chr).getVariantCount();
    }
    return inc;
  }

  /*
  collect the mutations found at the given variant in the read mapping of one patient
   */
  private MutationHolder buildPatientMutation(Variant variant,
                                              List<ClcObject> patientReads,
                                              int patientIndex,
                                              MutationTesterToolParameters mutationParameters,
                                              Chromosome chromosome) throws InterruptedException {

    MutationHolder ret;


    // Wraps the single mapping at patientIndex as a one-element list to get its ReadMapping
    // together with the genome it was mapped against.
    ReadMappingTools.ReadMappingAndGenome rmg = ReadMappingTools.asReadMappingAndGenome(
        patientReads.subList(patientIndex, patientIndex + 1)
    );
    ReadMapping readMapping = rmg.readMapping;

    ret = new MutationHolder(null, patientIndex, patientReads.get(patientIndex).getName(), mutationParameters.includePartiallyCoveringReads.get());

    // The chromosome comes from the variant track's genome. It is translated to the mapping
    // genome's compatible chromosome, and that chromosome's index picks the match list.
    // checkParametersAndInput checks beforehand that the two genomes are compatible.
    Chromosome compatibleChromosome = rmg.genome.getCompatibleChromosome(chromosome);
    MatchList matchList = readMapping.getMatchList(rmg.genome.indexOf(compatibleChromosome));

    ret = findMutations(variant, patientIndex, patientReads.get(patientIndex).getName(), matchList, mutationParameters);

    return ret;
  }

  /*
  append to the variant annotations with the coverage, detection, frequency and zygosity
  of the variant for each patient
      */
  void populateOverviewVariant(Variant variant, List<MutationHolder> mutations, MutationTesterToolParameters parameters) {
    // Each holder adds four annotations keyed by its mapping name. For example, with 20 covering
    // reads, 5 of them showing the allele, a minimum coverage of 10 and a minimum frequency of 20:
    // coverage is "yes", frequency is 25.0 and detection is "yes". If the most frequent other
    // allele has 15 reads (75.0), zygosity is Heterozygous.
    int minCoverage = parameters.minRequiredCoverage.get();
    double minFrequency = parameters.minRequiredFrequency.get();
    boolean mfaaDetected;

    for (MutationHolder mutation : mutations) {
      int coverage = mutation.getReadCount();
      // The key is a one-byte gap for deletions and for variants with no symbols, and otherwise
      // the alternative symbols. This matches how findMutations encodes a read that has no residue
      // at the variant.
      ByteArrayKey alleleByteArrayKey = getAlleleByteArrayKey(variant);
      int occurencesOfAllele = mutation.getOccurrencesOfArrayByteKey(alleleByteArrayKey);
      ByteArrayKey mfaAllele = mutation.findMostFrequentAlternativeAllele(alleleByteArrayKey);
      int occurencesOfMFAAllele = mutation.getOccurrencesOfArrayByteKey(mfaAllele);
      // Frequencies are percentages from calculateFrequency and are compared directly with
      // minRequiredFrequency.
      double frequencyAllele = calculateFrequency(occurencesOfAllele, coverage);
      double frequencyMFAAllele = calculateFrequency(occurencesOfMFAAllele, coverage);
      boolean covered = isCovered(coverage, minCoverage);
      boolean detected = isDetected(frequencyAllele, minFrequency);
      mfaaDetected = isDetected(frequencyMFAAllele, minFrequency);
      Zygosity zyg = getZygosity(detected, covered, mfaaDetected);

      variant.addAnnotation(mutation.getPatientName() + " coverage", covered ?  "yes" : "no" );
      variant.addAnnotation(mutation.getPatientName() + " detection", detected ?  "yes" : "no" );
      variant.addAnnotation(mutation.getPatientName() + " frequency", frequencyAllele);
      variant.addAnnotation(mutation.getPatientName() + " zygosity", zyg.toString());

     }

  }

  /**
   * The threshold is inclusive: a frequency equal to the required value counts as detected.
   */
  private boolean isDetected(double frequency, double requiredFrequency) {
    return ( frequency >= requiredFrequency );
  }

  /**
   * Covered when coverage is at least the required value. For example, 10 reads with 10 required
   * is covered.
   */
  private boolean isCovered(int coverage, int requiredCoverage) {
    return !(coverage < requiredCoverage);
  }

  /**
   * Not covered, or allele not detected, gives Unknown. Allele detected and most frequent
   * alternative also detected gives Heterozygous. Allele detected alone gives Homozygous. For
   * example, with a 10% threshold, allele 90% and alternative 5% gives Homozygous.
   */
  private Zygosity getZygosity(boolean detected, boolean covered, boolean mfaaDetected) {

    if ( !covered ) {
      return Zygosity.Unknown;
    } else {
      if ( detected ) {
        if ( mfaaDetected ) {
          return Zygosity.Heterozygous;
        } else {
          return Zygosity.Homozygous;
        }
      } else {
        return Zygosity.Unknown;
      }
    }
  }


  @Override
  public void checkParametersAndInput(Target<String> problems) {
    super.checkParametersAndInput(problems);
    VariantTrack variantTrack = null;
    try {
      variantTrack = getVariantTrack();
    } catch (AlgoException e) {
      problems.put("Could not get variant track: " + e.getMessage());
      return;
    }
    if (!ReadMappingTools.definesReadMapping(getInputObjectsIteratorProvider())) {
      problems.put("Cannot mix reference mappings with de-novo results");
      return;
    }


    KnownEndIterator<? extends ClcObject> inputIt = getInputObjectsIteratorProvider().iterator();
    while (inputIt.hasNext()) {
      ClcObject input = inputIt.next();
      ReadMappingTools.ReadMappingAndGenome rmg = ReadMappingTools.asReadMappingAndGenome(Arrays.asList(input));
      Genome ampliconGenome = variantTrack.getGenome();
      if (!ampliconGenome.isCompatible(rmg.genome)) {
        problems.put(StringResources.TRACK_ANALYSIS_INCOMPATIBLE_GENOMES);
      }
    }
  }

  /**
   * Every match overlapping the variant's alignment interval is visited. For each read (child) of
   * a match, the residues at the variant and its coverage type are computed. The match reaches the
   * holder only if all its children agree, so counts are per match (read pair), not per read.
   */
  MutationHolder findMutations(
      Variant variant,
      int patientIndex,
      String patientName,
      MatchList matchList,
      MutationTesterToolParameters mutationParameters
  ) throws InterruptedException {
    SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();
    SequenceAlterationType type = sequenceAlteration.getType();
    GlobalAlignment globalAlignment = matchList.getGlobalAlignment();
    int alignStart;
    int alignEnd;
    // The three filter flags are read once, before the scan.
    final boolean ignoreBrokenPairs = mutationParameters.ignoreBrokenPairs.get();
    final boolean ignoreNonSpecificMatches = mutationParameters.ignoreNonSpecificMatches.get();
    final boolean includePartiallyCoveringReads = mutationParameters.includePartiallyCoveringReads.get();

    // Find the interval of alignment positions corresponding to the variant,
    // such that matches that are overlapping are alignments that to some degree cover the variant.
    // If the variant is an insertion, then the insertion point should be left wrapped.
    // If the variant is anything else, then the variant point should be right wrapped.
    // This way, the interval will ensure that the variant actually covers the point in question,
    // which is given by the main position in the variant (as the variant may be a deletion or insertion
    // and not refer to an alignment column directly)

    int mainStartPosVariant = sequenceAlteration.getStart();
    int mainEndPosVariant = sequenceAlteration.getEnd(); // returns the start in the reference where the deletion ends

    // Insertion, reference insertion and replacement share one anchoring scheme. Every other type,
    // DELETION included, uses the reverse choice for start and end.
    if (type == SequenceAlterationType.INSERTION || type == SequenceAlterationType.REFERENCE_INSERTION || type == SequenceAlterationType.REPLACEMENT) {
      alignStart = globalAlignment.getAlignmentPositionMain(
          false,
          mainStartPosVariant,
          false // right anchored
      );
      alignEnd = globalAlignment.getAlignmentPositionMain(
          false,
          mainEndPosVariant,
          true // left anchored
      );
    } else {
      alignStart = globalAlignment.getAlignmentPositionMain(
          false,
          mainStartPosVariant,
          true // left anchored
      );
      alignEnd = globalAlignment.getAlignmentPositionMain(
          false,
          mainEndPosVariant,
          false // right anchored
      );
    }


    // Yields the matches of this list that overlap alignment columns alignStart to alignEnd.
    // findMatch and findChildInCurrentMatch step through them with unaligned ends excluded.
    MatchIntersection intersection = MatchListIntersections.alignRangeWithTailsAndHeads(
        MatchListSession.forMatchList(matchList, globalAlignment),
        alignStart,
        alignEnd
    );

    // This holder gets the variant, so its mutationOfInterest is set and can be tried against
    // partial-only matches later.
    MutationHolder mutationHolder = new MutationHolder(variant, patientIndex, patientName, includePartiallyCoveringReads);
    while (intersection.findMatch(UnalignedEnds.EXCLUDE)) {
      checkStop();

      // State for one match. coveredMutation merges every covering child. partialMutations
      // collects non-covering children when partials are included. Once childrenAgree is false,
      // the whole match is dropped.
      Mutation coveredMutation = null;
      Set<Mutation> partialMutations = null;
      boolean childrenAgree = true;

      while (intersection.findChildInCurrentMatch(UnalignedEnds.EXCLUDE)) {

        boolean isReverseRead = false;
        Pair<byte[], Long> mutationPair = null;
        ScatteredLocalAlignment sla = intersection.currentMatch();

        // continue skips only this child, and the rest of the match still counts. If every child
        // is skipped, both collections stay null and addMutations adds nothing for the match.
        if ((isBrokenPair(sla) && ignoreBrokenPairs) || (isMultiMatch(sla) && ignoreNonSpecificMatches)) {
          continue;
        }

        GlobalCursor currentChildGlobalCursor = intersection.currentChildGlobalCursor(UnalignedEnds.EXCLUDE);
        // figure out if the read was mapped to the reverse strand
        isReverseRead = currentChildGlobalCursor.matchIsReversed();

        // Is this read-mapping covering the variant? Check that the alignment positions of the mapping cover the alignment positions of the variant

        int childCovType = getCovType( alignStart, alignEnd,
            currentChildGlobalCursor.alignStart(), currentChildGlobalCursor.alignEnd(),
            globalAlignment.getMainStart(true),  globalAlignment.getMainEnd(true),
            intersection.currentMatchWrapMode(), type );



        // Insertion-like variants pass false so that inserted residues right at the variant's
        // edges become part of the read's allele. All other types pass true and record the
        // qualities of the flanking residues instead.
        if (type == SequenceAlterationType.INSERTION || type == SequenceAlterationType.REFERENCE_INSERTION || type == SequenceAlterationType.REPLACEMENT) {

        mutationPair = getMatchVariantAtRefPosition(currentChildGlobalCursor, intersection.currentMatchWrapMode(),
            mainStartPosVariant,
            mainEndPosVariant,
            false // include insertions adjacent to the variant, as the variant itself may be inserted there
        );
      }
      else {

        mutationPair = getMatchVariantAtRefPosition(currentChildGlobalCursor,
            intersection.currentMatchWrapMode(),
            mainStartPosVariant,
            mainEndPosVariant,
            true // exclude insertions adjacent to the variant
        );
      }

        // Holds the read's residue bytes, its quality sum (null when the match has no quality
        // scores), its strand and its coverage type.
        Mutation tmpMutation = new Mutation(type, new ByteArrayKey(mutationPair.left()),
                                            mutationPair.right(), isReverseRead, childCovType);
        // A new child is compared with the merged covering mutation when one exists and the child
        // covers, or when partials are included. Otherwise it is compared with every partial
        // collected so far. For example, covering children "AC" and "AC" agree, while "AC" and
        // "AG" drop the match.
        if(coveredMutation != null && (childCovType == COVER || includePartiallyCoveringReads)){
              childrenAgree = coveredMutation.isCompatibleWith(tmpMutation);
        }
        else if(partialMutations != null && includePartiallyCoveringReads){
          for( Mutation pMut : partialMutations ){
            childrenAgree = pMut.isCompatibleWith(tmpMutation);
            if(!childrenAgree){
              break;
            }
          }

        }
        if (!childrenAgree) {
          break;
        }

        // Later covering children are merged into the first one, adding their quality and strand
        // counts. The first child's allele bytes are kept.
        if (childCovType == COVER){
          if (coveredMutation != null) {
            coveredMutation.updateWithChild(tmpMutation);
          } else {
            coveredMutation = tmpMutation;
          }
        }
        else if (includePartiallyCoveringReads) {
            if (partialMutations == null) {
              partialMutations =  new HashSet<Mutation>();
            }

            partialMutations.add(tmpMutation);
        }
      }

      // if the variant is "detected" by all children of this match, then add it
      // NB. We are currently counting detection of the variant per read pair, rather than per read
      if( childrenAgree ){
        // Passes both collections, either of which may be null. MutationHolder decides whether the
        // match counts now or is deferred as partial-only.
        mutationHolder.addMutations(coveredMutation, partialMutations);
      }

    }


    return mutationHolder;
  }

  /*
  Collect the residues of the match from variant start to variant end, together with their quality sum.
  If no residue falls within the variant, a gap (-1) is returned with the lower of the flanking qualities.
  NB: the end is exclusive
   */
  private static Pair<byte[], Long> getMatchVariantAtRefPosition (
      GlobalCursor cursor,
      Wrap wrapMode,
      int mainStartPos,
      int mainEndPos,
      boolean skipAdjacentInsertions
  ) {
    // Reads the residues the read aligns to reference positions from mainStartPos up to, but not
    // including, mainEndPos.
    ArrayList<Byte> variationList = new ArrayList<Byte>();
    int mainIndex;
    int mainPos;
    long qualitySum = 0;
    // Flanking qualities start at 64. They are replaced by the quality of the last residue before
    // the variant and of the first residue at or after its end. They are used only when no residue
    // is collected.
    int upstreamQuality = 64;
    int downstreamQuality = 64;

    // Places the cursor at the match according to the wrap mode before stepping column by column.
    cursor.moveTo(wrapMode);

    do {
      // Columns with a negative match position add nothing. In a do-while loop, continue jumps to
      // the loop condition, so the cursor still advances.
      if (cursor.matchPosition() < 0) {
        continue;
      }

      mainIndex = cursor.mainPosition();
      // A negative main index marks an insertion column, and its bitwise complement gives the
      // reference position. For example, -11 maps to position 10, with mainIndex left negative.
      mainPos = (mainIndex < 0) ? ~mainIndex : mainIndex;



      if (wrapMode == Wrap.TAIL) {
        // In TAIL mode, positions past the reference length are folded back. For example, with
        // length 1000, position 1003 becomes 3.
        mainPos = boundExclude(mainPos, cursor.mainLength());
      }



      // The order of branches matters. An insertion at mainStartPos would also satisfy the range
      // test below, and one at mainEndPos would satisfy the final test. Example: with start 10 and
      // end 12, position 9 sets upstream quality, positions 10 and 11 are collected, and position
      // 12 sets downstream quality and stops.
      if (mainPos < mainStartPos) {
        upstreamQuality = cursor.matchQuality();

      }
      else if ( (mainPos == mainStartPos) && (mainIndex < 0)  ) {
        // insertion at the start of the variant
        if( skipAdjacentInsertions ) {
          // we have moved past the point of interest, so record quality
          upstreamQuality = cursor.matchQuality();

        } else {
          // record the insertion
          variationList.add(cursor.matchResidue());
          qualitySum += cursor.matchQuality();
        }
      }
      else if ((mainStartPos <= mainPos) && (mainPos < mainEndPos) ) {
        // record anything below the end point
        variationList.add(cursor.matchResidue());
        qualitySum += cursor.matchQuality();
      }
      else if (mainPos == mainEndPos && ( mainIndex < 0 ) ) {
        // insertion at the end of the variant

        if (skipAdjacentInsertions ) {
          // we are about to move past the point of interest
          downstreamQuality = cursor.matchQuality();
          break;
        } else {
          variationList.add(cursor.matchResidue());
          qualitySum += cursor.matchQuality();
        }
      }
      else if ( mainPos >= mainEndPos ) {
        downstreamQuality = cursor.matchQuality();
        break;
      }

    } while (cursor.next() && !cursor.isAtWrapPoint());


    // No residues in range means the read shows a gap: a single byte -1, scored with the lower
    // flank. For example, flanks 30 and 20 give 20.
    if (variationList.size() == 0) {
      variationList.add((byte) -1);
      qualitySum = Math.min(upstreamQuality, downstreamQuality);
    }

    byte[] variation = new byte[variationList.size()];
    for (int i = 0; i < variationList.size(); i++) {
      variation[i] = variationList.get(i);
    }

    // The quality sum is null when the match has no quality scores. Mutation then records a
    // quality count of zero.
    return Pair.of(variation, cursor.matchHasQualityScores() ? qualitySum : null);
  }

  /**
   * Subtracts length once when pos is at or beyond it. For example, pos 1003 with length 1000
   * gives 3, and pos 999 is unchanged.
   */
  static final int boundExclude(int pos, int length) {
    return pos < length ? pos : pos - length;
  }

  private static boolean isMultiMatch(ScatteredLocalAlignment sla) {
    // A read counts as non-specific when its multi-match count is above one.
    return 1 < sla.getMultiMatchCount();
  }

  private static boolean isBrokenPair(ScatteredLocalAlignment sla) {
    // Broken means the read carries paired-end annotation but is not itself a
    // PairedEndLocalAlignment.
    return !(sla instanceof PairedEndLocalAlignment) && PairedEndInfoTools.hasPairedEndAnnotation(sla);
  }



  /**
   * In TAIL mode the child's columns are first shifted back by the reference end column so that
   * they line up with the variant's columns.
   */
  private int getCovType( int varStartAliPos, int varEndAliPos,
                          int childStartAliPos, int childEndAliPos,
                          int mainStartAliPos, int mainEndAliPos,
                          Wrap wrapMode, SequenceAlterationType varType
  ){
        if (wrapMode == Wrap.TAIL  ) {
          childStartAliPos -= mainEndAliPos;
          childEndAliPos -= mainEndAliPos;
        }

        // For insertion-like variants the child must extend strictly past both ends, unless it
        // reaches the reference start or end. Example: with variant columns 100 to 101, a child at
        // 90 to 110 covers, while a child at 100 to 110 is ANCHOR_RIGHT.
        if (varType == SequenceAlterationType.INSERTION || varType == SequenceAlterationType.REFERENCE_INSERTION || varType == SequenceAlterationType.REPLACEMENT) {

          // The child covers an insertion only if it extends beyond it on both sides,
          // or reaches the start respectively end of the reference
          if( (childStartAliPos < varStartAliPos || childStartAliPos <= mainStartAliPos)
              && ( childEndAliPos > varEndAliPos || childEndAliPos >= mainEndAliPos)         ) {
            return COVER;
          }
        } else {
          // Other types use inclusive bounds. For example, with variant columns 100 to 102, a
          // child at exactly 100 to 102 covers.
          if( childStartAliPos <= varStartAliPos && childEndAliPos >= varEndAliPos ) {
            return COVER;
          }
        }

        // Non-covering children are classed by which side they reach past. A child that reaches
        // past the start is ANCHOR_LEFT even if it also reaches past the end.
        if( childStartAliPos < varStartAliPos) {
          return ANCHOR_LEFT;
        }
        else if( childEndAliPos > varEndAliPos ) {
          return ANCHOR_RIGHT;
        }
        else {
          return ANCHOR_NONE;
        }
  }

  /**
   * Builds a MappingVariant with the same alteration and linkage group, copies the input
   * annotations and then sets the per-mapping statistics. For example, with 40 reads, 10 showing
   * the allele and an alternative with 9 forward and 3 reverse reads, frequency is 25.0 and
   * balance is 0.25.
   */
  Variant createVariant(Variant variant, MutationHolder mutation, MutationTesterToolParameters parameters) {
    SequenceAlteration sequenceAlteration = variant.getSequenceAlteration();
    MappingVariant resultVariant = new MappingVariant(sequenceAlteration, variant.getLinkageGroup());
    copyAnnotations(variant, resultVariant);
    int requiredCoverage = parameters.minRequiredCoverage.get();
    double requiredFrequency = parameters.minRequiredFrequency.get();

    ByteArrayKey alleleByteArrayKey = getAlleleByteArrayKey(variant);
    // This first getter call folds in any partial-only matches, so every count read below already
    // includes them.
    int occurencesOfAllele = mutation.getOccurrencesOfArrayByteKey(alleleByteArrayKey);
    ByteArrayKey mfaaSymbols = mutation.findMostFrequentAlternativeAllele(alleleByteArrayKey);
    int occurencesOfMfaa = mutation.getOccurrencesOfArrayByteKey(mfaaSymbols);
    int readCount = mutation.getReadCount();
    int forwardReadCoverage = mutation.getForwardReadCoverage(alleleByteArrayKey);
    int reverseReadCoverage = mutation.getReverseReadCoverage(alleleByteArrayKey);
    int mfaaReverseReadCoverage = mutation.getReverseReadCoverage(mfaaSymbols);
    int mffaForwardReadCoverage = mutation.getForwardReadCoverage(mfaaSymbols);

    // Null when no quality scores were counted for the allele.
    Double averageQualityScore = mutation.getAverageQualityScore(alleleByteArrayKey);

    Double alleleFrequency = calculateFrequency(occurencesOfAllele, readCount);
    Double mfaaFrequency = calculateFrequency(occurencesOfMfaa, readCount);
    Double mfaaBalance = getForwardReverseBalance(mffaForwardReadCoverage, mfaaReverseReadCoverage);
    Double mfaaAverageQualityScore = mutation.getAverageQualityScore(mfaaSymbols);
    boolean covered = isCovered(readCount, requiredCoverage);
    boolean detected = isDetected(alleleFrequency, requiredFrequency);
    boolean mfaaDetected = isDetected(mfaaFrequency, requiredFrequency);
    Zygosity zygosity =  getZygosity(detected, covered, mfaaDetected);


    resultVariant.setCount(occurencesOfAllele);
    resultVariant.setCoverage(readCount);
    resultVariant.setForwardCount(forwardReadCoverage);
    resultVariant.setReverseCount(reverseReadCoverage);
    resultVariant.setAverageQuality(averageQualityScore);
    resultVariant.setFrequency(alleleFrequency);
    resultVariant.setZygosity(zygosity);
    // A null alternative allele, when no other allele was seen, gives an empty string.
    String mfaaString = toSymbolString(mfaaSymbols);
    resultVariant.addAnnotation("Most frequent alternative allele (MFAA)", mfaaString);
    resultVariant.addAnnotation("MFAA count",occurencesOfMfaa);
    resultVariant.addAnnotation("MFAA frequency", mfaaFrequency);
    resultVariant.addAnnotation("MFAA forward read count", mffaForwardReadCoverage);
    resultVariant.addAnnotation("MFAA reverse read count", mfaaReverseReadCoverage);
    resultVariant.addAnnotation("MFAA forward/reverse balance", mfaaBalance);
    resultVariant.addAnnotation("MFAA average quality",mfaaAverageQualityScore);

    return resultVariant;
  }

  private void copyAnnotations(Variant source, Variant destination) {
    NoRemovalIterator<ClcKeyValue> iterator = source.getAnnotationIterator();
    while (iterator.hasNext()) {
      ClcKeyValue keyValue = iterator.next();
      destination.addAnnotation(keyValue.getKey(), keyValue.getValue());
    }
  }

  /**
   * Must agree with getMatchVariantAtRefPosition. A read without residues at a deletion yields the
   * same one-byte gap key, so such reads count as showing the deletion.
   */
  private ByteArrayKey getAlleleByteArrayKey(Variant variant) {


    if(variant.getSequenceAlteration().getAlternativeSymbols().length == 0 && variant.getSequenceAlteration().getReferenceSymbols().length == 0) { // in case of undefined alleles just return a gap
      return new ByteArrayKey(new byte[]{-1});
    }

    else
      return ( variant.getSequenceAlteration().getType().equals(SequenceAlterationType.DELETION)? new ByteArrayKey(new byte[]{-1}) :  new ByteArrayKey(variant.getSequenceAlteration().getAlternativeSymbols()));



  }

  /**
   * Share of the less-used strand, from 0 to 0.5, or null when both counts are zero. For example,
   * 9 forward and 3 reverse gives 9/12 = 0.75, reported as 0.25.
   */
  private Double getForwardReverseBalance(Integer forwardCount, Integer reverseCount){

    if ( (forwardCount == null) || (reverseCount==null) || ((forwardCount + reverseCount) == 0)) {
      return null;
    }
    double result = forwardCount/((double)forwardCount + reverseCount);

    return (result > 0.5) ? (1 - result) : result;

  }


  private VariantTrack getVariantTrack() throws AlgoException {

    // The track comes from the variantTrack parameter. checkParametersAndInput turns the exception
    // into a problem message, while calculate lets it propagate.
    VariantTrack track = ((MutationTesterToolParameters) getInterpreter(getParameters())).variantTrack.getClcObject(getApplicationContext());
    if (track == null) {
      throw new AlgoException("No variant track");
    }
    return track;
  }

  @Override
  protected AlgoParametersInterpreter getInterpreter( AlgoParameters parameters ) {
    return new MutationTesterToolParameters( parameters );
  }

  @Override
  public String getName() {
    return NAME;
  }

  @Override
  public String getClassKey() {
    return ID;      // This ID must be unique among all Algos
  }

  @Override
  public double getVersion() {
    return VERSION;
  }

  private double calculateFrequency(int count, int coverage) {

    // Returns a percentage, and 0 when coverage is zero. For example, 3 of 12 gives 25.0.
    return (coverage != 0) ? 100.0 * count / coverage : 0;
  }

  private static String toSymbolString( ByteArrayKey symbols ){
    String result = "";
    if (symbols != null) {
      byte[] symbolsArray = symbols.getByteArray();
      result = toSymbolString( symbolsArray, 0, symbolsArray.length );
    }
    return result;
  }

  /**
   * An empty conversion result is shown as "-".
   */
  private static String toSymbolString(byte[] symbols, int offset, int count) {
    String result = AlphabetTools.convertToString(symbols, offset, count, ALPHABET);
    if (result.length() == 0) {
      result = "-";
    }
    return result;
  }


  /**
   * One read's view of the variant: the residue bytes, quality sum and count, strand counts and
   * coverage type. A covering mutation can absorb other children through updateWithChild.
   */
  private static final class Mutation {

    private final ByteArrayKey byteArrayKey;
    private final SequenceAlterationType type;

    /**
     * One of the four categories from getCovType. It decides how isCompatibleWithCovered matches
     * this mutation against a full allele.
     */
    private int covType;


    private Long qualityScoreSum;
    private Integer qualityScoreCount;
    /**
     * Strand counts start null. The constructor sets exactly one of them to 1 when the strand is
     * known, and leaves both null otherwise.
     */
    private Integer forwardReads;
    private Integer reverseReads;

    Mutation(SequenceAlterationType type, ByteArrayKey byteArrayKey, Long qualityScoreSum,  Boolean isReverseRead, int covType) {
      this.type = type;
      this.covType = covType;
      this.byteArrayKey = byteArrayKey;
      this.qualityScoreSum = qualityScoreSum;


      if(qualityScoreSum != null) {
        // One quality score per allele byte. For example, a 3-byte allele with sum 90 has count 3,
        // and a gap read has count 1.
        this.qualityScoreCount = byteArrayKey.getByteArray().length;
      } else {
        this.qualityScoreCount = 0;

      }


      if( isReverseRead != null) {
        if (isReverseRead) {
          this.reverseReads =1;
        } else {
          this.forwardReads = 1;
        }
      }
    }

    /**
     * Adds the child's quality only when both sums exist. Each strand gets one more read if the
     * child has any count for it, whatever that count is.
     */
    void updateWithChild(Mutation childMut) {
      if (getQualityScoreSum() != null && childMut.getQualityScoreSum() != null) {
        updateQualityScore(childMut.getQualityScoreSum(),childMut.getQualityScoreCount());
      }

      if ( childMut.getForwardReadCount() != null) {
        addForwardRead();
      }

      if ( childMut.getReverseReadCount() != null ) {
        addReverseRead();
      }

    }

    void addForwardRead(){
      if( forwardReads == null){
        forwardReads = 1;
      }
      else{
        forwardReads++;
      }
    }

    SequenceAlterationType getType(){
      return type;
    }


    int getCovType(){
      return covType;
    }

    Integer getForwardReadCount(){
      return forwardReads;
    }

    Integer getReverseReadCount(){
      return reverseReads;
    }

    Long getQualityScoreSum(){
      return qualityScoreSum;
    }

    Integer getQualityScoreCount() {
      return qualityScoreCount;
    }


    /**
     * Scales the sum to maxLength positions. For example, two merged 2-byte children with sum 100
     * over count 4 give 2 × 100 / 4 = 50, using truncating long division.
     */
    Long getQualityScoreSum(int maxLength){
      if(qualityScoreSum == null){
        return null;
      }
      return maxLength * qualityScoreSum / qualityScoreCount;
    }

    Integer getQualityScoreCount(int maxLength){
      // Count capped at maxLength, so the count 4 above becomes 2 and the average quality stays 50
      // / 2 = 25.
      return Math.min(qualityScoreCount, maxLength);
    }

    public void updateQualityScore(Long qualityScoreSum , Integer qualityScoreCount) {
      if(this.qualityScoreSum == null) {

        this.qualityScoreSum = qualityScoreSum;
        this.qualityScoreCount = qualityScoreCount;
      }
      else {
        this.qualityScoreSum += qualityScoreSum;
        this.qualityScoreCount += qualityScoreCount;
      }

    }

    void addReverseRead(){
      if(reverseReads == null){
        reverseReads = 1;
      }
      else{
        reverseReads++;
      }
    }

    ByteArrayKey getByteArrayKey(){
      return byteArrayKey;
    }

    byte[] getByteArray(){
      return byteArrayKey.getByteArray();
    }


    /**
     * Dispatches on the other mutation's coverage type: covering mutations are compared as a full
     * allele, partial ones by their anchor.
     */
    boolean isCompatibleWith(Mutation other) {
      if(other.getCovType() == COVER) {
        return isCompatibleWithCovered((other.getByteArray()));
      }
      return isCompatibleWithPartial(other.getByteArray(), other.getCovType());
    }

    /**
     * This mutation is the partial evidence and varByteArray the full allele. A covering mutation
     * must match exactly, a left-anchored one must be a prefix, a right-anchored one a suffix, and
     * an unanchored one a substring. For example, "AC", "GT" and "CG" all fit "ACGT".
     */
    boolean isCompatibleWithCovered(byte[] varByteArray) {

      if (covType == COVER) {
        return Arrays.equals(varByteArray,
            this.getByteArray());
      }

      if (covType == ANCHOR_LEFT) {
        return startsWith (varByteArray, this.getByteArray());
      }

      if (covType == ANCHOR_RIGHT) {
        return endsWith (varByteArray, this.getByteArray());
      }

      if (covType == ANCHOR_NONE) {
        return contains (varByteArray, this.getByteArray());
      }

      return true;
    }

    /**
     * A covering mutation must contain the other partial allele at the side given by its anchor.
     * Two partials with the same anchor agree when either is a prefix (or suffix) of the other,
     * such as "AC" and "ACG". All other combinations are accepted.
     */
    boolean isCompatibleWithPartial(byte[] varByteArray, int varCovType) {

      if(covType == COVER ) {
        if(varCovType == ANCHOR_LEFT){
          return startsWith(this.getByteArray(),varByteArray);
        }
        if(varCovType == ANCHOR_RIGHT){
          return endsWith (this.getByteArray(), varByteArray);
        }

        if(varCovType == ANCHOR_NONE){
          return contains (this.getByteArray(), varByteArray);
        }

      }
      else {

        if (covType == ANCHOR_LEFT && varCovType==ANCHOR_LEFT) {
          return startsWith(this.getByteArray(), varByteArray) ||
              startsWith(varByteArray, this.getByteArray());
        }

        if (covType == ANCHOR_RIGHT && varCovType==ANCHOR_RIGHT) {
          return endsWith (this.getByteArray(), varByteArray) ||
              endsWith (varByteArray,this.getByteArray());
        }
      }
      return true;
    }

    /**
     * True when partialVar is a prefix of fullVar. An empty partialVar is always a prefix.
     */
    private boolean startsWith(byte[] fullVar, byte[] partialVar) {
      if (fullVar.length < partialVar.length)
        return false;
      for ( int i=0; i < partialVar.length; i++ ) {
        if ( fullVar[i] != partialVar[i] ){
          return false;
        }
      }

      return true;
    }

    /**
     * Compares from the last byte backwards. For example, with full "ACGT" and partial "GT", T
     * matches T and then G matches G.
     */
    private boolean endsWith(byte[] fullVar, byte[] partialVar) {
      if (fullVar.length < partialVar.length)
        return false;
      for ( int i=1; i <= partialVar.length; i++ ) {
        if ( fullVar[fullVar.length - i] != partialVar[partialVar.length - i] ){
          return false;
        }
      }

      return true;
    }

    /**
     * Tries every start offset from 0 to the length difference and returns true at the first full
     * match.
     */
    private boolean contains(byte[] fullVar, byte[] partialVar){
      if (fullVar.length < partialVar.length)
        return false;
      for ( int k=0; k <= fullVar.length - partialVar.length; k++ ) {
      boolean found = true;
      for (int i = 0; i < partialVar.length; i++) {
        if (fullVar[i+k] != partialVar[i]) {
          found = false;
          break;
        }
      }
        if (found) {
          return true;
        }
      }

      return false;
    }

  }

  /**
   * Tallies for one mapping at one variant, keyed by allele bytes: match counts, strand counts,
   * and quality sums and counts. readCount is the number of matches counted. Matches with only
   * partial children are kept aside and folded in once, on the first call to a guarded getter.
   */
  static final class MutationHolder {
    private final MapOfCounts<ByteArrayKey> alleleAndRefCounter;
    private final MapOfCounts<ByteArrayKey> forwardReads;
    private final MapOfCounts<ByteArrayKey> reverseReads;

    private final MapOfLongCounts<ByteArrayKey> qualityScoresSum;
    private final MapOfLongCounts<ByteArrayKey> qualityScoresCounter;
    private final int patientIndex;
    private final String patientName;
    private final boolean includePartial;
    private boolean partialApplied;

    private int readCount;
    private Set<Set<Mutation>> partialMutationsSet = null;
    /**
     * The variant's alternative symbols. It is null when the holder was built without a variant,
     * and then partial-only matches are tried only against alleles already seen.
     */
    private byte[] mutationOfInterest =  null;


    MutationHolder(Variant variant, int patientIndex, String patientName, boolean includePartial) {
      this.patientIndex = patientIndex;
      this.patientName = patientName;

      this.alleleAndRefCounter = MapOfCounts.createEmpty();
      this.qualityScoresSum = MapOfLongCounts.createEmpty();
      this.qualityScoresCounter = MapOfLongCounts.createEmpty();
      this.forwardReads = MapOfCounts.createEmpty();
      this.reverseReads = MapOfCounts.createEmpty();
      this.includePartial = includePartial;
      this.partialApplied =false;
      this.partialMutationsSet = new HashSet<Set<Mutation>>();
      this.readCount = 0;

      if (variant != null ) {
        this.mutationOfInterest = variant.getSequenceAlteration().getAlternativeSymbols();
      }


    }

    int getPatientIndex() {
      return this.patientIndex;
    }

    String getPatientName() {
      return this.patientName;
    }

    /**
     * Does not call checkPartialHaveBeenHandled, so it includes partial-only qualities only if a
     * guarded getter ran first. Returns null when the key's quality count is zero.
     */
    Double getAverageQualityScore (ByteArrayKey byteArrayKey) {
      if (qualityScoresCounter.get(byteArrayKey) == 0) {
        return null;
      }

      return (double) qualityScoresSum.get(byteArrayKey) / qualityScoresCounter.get(byteArrayKey);
    }

    int getReadCount() {
      checkPartialHaveBeenHandled();
      return this.readCount;
    }


    int getForwardReadCoverage(ByteArrayKey byteArrayKey){

      checkPartialHaveBeenHandled();
      if (forwardReads != null && forwardReads.contains(byteArrayKey)){
        return forwardReads.get(byteArrayKey);
      }
      else {
        return 0;
      }
    }

    int getReverseReadCoverage(ByteArrayKey byteArrayKey){


      checkPartialHaveBeenHandled();
      if (reverseReads != null && reverseReads.contains(byteArrayKey)){
        return reverseReads.get(byteArrayKey);
      }
      else {
        return 0;
      }
    }

    /**
     * Returns the key with the highest frequency other than the key passed in. The comparison is
     * strict, so of two tied keys the one met first in map iteration wins. Returns null when no
     * other key has a frequency above zero.
     */
    ByteArrayKey findMostFrequentAlternativeAllele(ByteArrayKey referenceAllele) {
      checkPartialHaveBeenHandled();
      Map<ByteArrayKey, Double> freqMap = alleleAndRefCounter.asFrequencies();
      ByteArrayKey mostFrequentAlternative = null;
      double maxFreq = 0;
      for (Map.Entry<ByteArrayKey, Double> alleleEntry : freqMap.entrySet()) {
        Double freq = alleleEntry.getValue();
        ByteArrayKey allele = alleleEntry.getKey();
        if ( freq > maxFreq ) {
          if ( referenceAllele.compareTo(allele) != 0 ) {
            maxFreq = freq;
            mostFrequentAlternative = allele;
          }
        }
      }
      return mostFrequentAlternative;
    }



    int getOccurrencesOfArrayByteKey(ByteArrayKey byteArrayKey) {
      checkPartialHaveBeenHandled();

      return alleleAndRefCounter.get(byteArrayKey);
    }

    void addQualityScoreCount(byte[] readAllele, Long count) {
      if(count != null) {
        qualityScoresCounter.add(new ByteArrayKey(readAllele), count);
      }
    }

    void addQualityScoreSum(byte[] readAllele, Long sum) {
      if(sum != null) {
        qualityScoresSum.add(new ByteArrayKey(readAllele), sum);

      }
    }

    void addByteArrayKey(byte[] readAllele) {
      alleleAndRefCounter.add(new ByteArrayKey(readAllele), 1);
    }

    void addForwardReadCount(byte[] readAllele, Integer count) {
      if(count != null) {
        forwardReads.add(new ByteArrayKey(readAllele), count);
      }
    }



    void addReverseReadCount(byte[] readAllele, Integer count) {
      if(count != null) {
        reverseReads.add(new ByteArrayKey(readAllele), count);
      }
    }


    void addReadCount(){
      ++this.readCount;
    }

    /**
     * A match with a covering mutation first merges its partial children, when included, and then
     * counts once under the covering allele. A match with only partial children is stored for
     * checkPartialHaveBeenHandled. A match with neither adds nothing.
     */
    void addMutations(Mutation coveredMutation, Set<Mutation> partialMutations){

      if(coveredMutation != null  ){

        if(includePartial && partialMutations != null){
          for( Mutation pMut: partialMutations ){
            coveredMutation.updateWithChild(pMut);

          }

        }

        this.addReadCount();
        this.addByteArrayKey(coveredMutation.getByteArray());
        this.addQualityScoreSum(coveredMutation.getByteArray(),
            coveredMutation.getQualityScoreSum(coveredMutation.getByteArray().length));
        this.addQualityScoreCount(coveredMutation.getByteArray(),
            (long) coveredMutation.getQualityScoreCount(coveredMutation.getByteArray().length));
        this.addForwardReadCount(coveredMutation.getByteArray(),coveredMutation.getForwardReadCount());
        this.addReverseReadCount(coveredMutation.getByteArray(),coveredMutation.getReverseReadCount());

      }
      else if(includePartial && partialMutations!= null ) {

        partialMutationsSet.add(partialMutations);
      }
    }


    /**
     * Runs once. Each stored partial-only match is tried against every allele already counted, and
     * against the variant's own allele if that was never seen, and then adds one to readCount. A
     * match that fits two alleles raises both counts but readCount by only one. Partials stored
     * after this point are never applied.
     */
    private void checkPartialHaveBeenHandled() {
          if(includePartial && !partialApplied ) {
              for ( Set<Mutation> partialMutations: partialMutationsSet ) {
                for ( Iterator iterator = alleleAndRefCounter.iterator(); iterator.hasNext(); ) {
                  Map.Entry<ByteArrayKey, Integer> alleleEntry = (Map.Entry<ByteArrayKey, Integer>) iterator.next();
                  applyPartial(alleleEntry.getKey().getByteArray(), partialMutations );
                }


                // The variant's allele is tried only when no covering match showed it.
                if ( mutationOfInterest != null && alleleAndRefCounter.get(new ByteArrayKey(mutationOfInterest)) == 0 ) {
                  // apply partial only if the variant of interest was not already found
                  applyPartial( mutationOfInterest, partialMutations );
                }

                this.addReadCount();

              }
            partialApplied = true;
          }

    }

    /**
     * Counts the match for the candidate allele only if every partial child fits it as a full
     * allele. Strand counts and quality from all children are added. For example, 6 scores summing
     * 180 against a 2-byte allele store sum 60 with count 2.
     */
    private void applyPartial( byte[] coveredMutation, Set<Mutation> partialMutations ){
      boolean allChildrenCompatible = true;
      for( Mutation pMut: partialMutations ) {
        if( !pMut.isCompatibleWithCovered(coveredMutation) ){
          allChildrenCompatible = false;
        }
      }

      if(allChildrenCompatible ) {
        this.addByteArrayKey(coveredMutation);
        Long qSum = 0L;
        Long qCount = 0L;
        for( Mutation pMut: partialMutations ) {
          this.addForwardReadCount(coveredMutation, pMut.getForwardReadCount());
          this.addReverseReadCount(coveredMutation, pMut.getReverseReadCount());
          if( pMut.getQualityScoreSum() != null) {
            qSum += pMut.getQualityScoreSum();
            qCount += pMut.getQualityScoreCount();
          }
        }

        // add the quality scores of the partial mutations, scaled to the allele length
        // when more scores than allele positions were collected
        if( qCount > coveredMutation.length ) {
          this.addQualityScoreSum(coveredMutation, coveredMutation.length * qSum / qCount );
          this.addQualityScoreCount(coveredMutation, (long) coveredMutation.length);

        } else if( qCount > 0 ){

          this.addQualityScoreSum(coveredMutation, qSum );
          this.addQualityScoreCount(coveredMutation, qCount);

        }

      }
    }
  }

  /**
   * While this algorithm runs, every object is reported with all permissions denied and with no
   * notify, warn or reserved permissions. getReason returns the name of this tool with "is
   * running".
   */
  public Permissions getDeniedPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.ALL_PERMISSIONS;
  }
  public Permissions getNotifyPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }
  public Permissions getWarnPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }
  public Permissions getReservedPermissions(ClcObject clcObject, Object permissionSeeker) {
    return Permissions.NO_PERMISSIONS;
  }
  public String getReason() {
    return "Identify Known Mutations from Mappings is running";
  }

}
