/*
 * Builds consensus sequences for each contig of a sequence mapping, where each contig is a match
 * list of reads aligned against a reference. The static entry point wraps each contig in an
 * Extractable, makes a generator that fixes the alignment range to process, and calls
 * buildConsensus. buildConsensus finds the low coverage regions in that range and walks the range
 * left to right. Covered stretches get a column-by-column consensus with feature strategies, and
 * low coverage stretches are filled from the reference, filled with the most ambiguous symbol or
 * removed. The resulting SequenceData segments are saved either one sequence per segment (remove
 * and split) or joined into a single sequence. Input annotations are first moved to alignment
 * coordinates, then mapped to consensus coordinates by subtracting recorded gap regions through a
 * private indexer, and every buffer registered for cleanup is released in a finally block.
 */
package com.zalvevio.base.algo.consensussequenceextraction.tools;

import com.zalvevio.api.base.algo.consensussequenceextraction.ExtractConsensusSequenceParameterInterpreter;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.misc.Cleanupable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.IteratorTools;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster.LowCoverageRegionSearcher;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.Alphabet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.index.BasicIndexer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.qualityscores.QualityScores;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.symbol.SymbolSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.trace.TraceDataTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ConflictResolutionMode;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.GlobalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersection;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchIntersectionStatistics;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListIntersections;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.MatchListSession;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceMapping;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.index.SequenceClusterIndexer;
import com.zalvevio.api.free.datatypes.lazycontainer.DefaultIoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArray;
import com.zalvevio.api.free.datatypes.lazycontainer.IoArrayFactory;
import com.zalvevio.api.free.datatypes.lazycontainer.IoList;
import com.zalvevio.api.free.datatypes.lazycontainer.IoListBuffer;

import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class ConsensusGenerator implements Cleanupable {
   /**
    * Maximum number of reference symbols written into an annotation. Longer stretches are shortened to the first and
    * last half of this length.
    */
   private static final int ANNOTATION_SYMBOLS_MAX_LENGTH = 100;
   /**
    * Text used to indicate the selection on the reference from which the consensus sequence was computed.
    */
   public static final String SUBSEQUENCE_SELECTION_ANNOTATION = "Selection on reference for consensus computation";
   /**
    * Whether features at the ends of the consensus are included. Currently not used.
    */
   private static final boolean INCLUDE_ENDS = true;
   /**
    * Reads aligned to the reference. The constructor rejects null; a SequenceCluster additionally
    * supplies features and trace data.
    */
   private final MatchList matchList;
   /**
    * Reference of the match list; supplies the alphabet, name, linearity and the symbols used for
    * filling or annotating low coverage regions.
    */
   private final SymbolSource reference;
   /**
    * True when the reference is linear or when low coverage regions are removed and contigs split;
    * controls both the topology of the joined consensus and the circular flag of the annotation
    * indexer.
    */
   private final boolean linearConsensus;
   /**
    * Conflict resolution mode handed to every ImmutableConsensusComputation, derived from the
    * conflict handling parameter in the constructor.
    */
   private final ConflictResolutionMode crm;
   /**
    * First alignment column processed. With no selection it is at most 0, so it also covers
    * alignment columns before the reference start.
    */
   private final int start;
   /**
    * Alignment column where processing stops (exclusive). With no selection it is at least the
    * reference length.
    */
   private final int end;
   /**
    * Reference name, or "Consensus" when the reference name is empty; first part of every
    * consensus name built by getName.
    */
   private final String prefixSequenceName;
   /**
    * Empty when the prefix is "Consensus", which avoids names such as "Consensus consensus";
    * otherwise "consensus".
    */
   private final String postfixSequenceName;
   private final boolean useQualityScores;
   /**
    * Parameter source read throughout generation; each get() call reads the current setting.
    */
   private final ExtractConsensusSequenceParameterInterpreter parameters;

   /**
    * Lists and byte arrays created during one buildConsensus call; they must stay alive until the
    * sequences are added to the builder and are released in its finally block.
    */
   private final List<Cleanupable> cleanupAfterEachConsensusBuild = CreateList.of();

   private ConsensusGenerator() {
      useQualityScores = false;
      linearConsensus = false;
      end = 0;
      start = 0;
      matchList = null;
      reference = null;
      crm = null;
      postfixSequenceName = null;
      prefixSequenceName = null;
      parameters = null;
   }

   /**
    * Copies the match list and reference first, because the conflict mode, range, names and
    * linearity computed below all read them.
    */
   private ConsensusGenerator(Extractable extractable, ExtractConsensusSequenceParameterInterpreter params, Region selectedRegion) throws UnsuportedConflictResolutionModeException {
      matchList = extractable.matchList;
      reference = extractable.reference;
      if (matchList == null || reference == null)
         throw new IllegalArgumentException("matchList and reference can not be null!");
      parameters = params;
      // VOTE becomes VOTE_QUALITY only when quality scores are requested, the match list is a
      // SequenceCluster and all its reads carry trace data; otherwise it becomes VOTE_UNAMBIGUOUS.
      // Any value other than VOTE or AMBIGUITY_CODE throws the checked exception.
      switch(parameters.conflictHandling.get()) {
         case VOTE:
            crm = parameters.useQualityScore.get() && (matchList instanceof SequenceCluster) && TraceDataTools.hasOnlyTraceData((SequenceCluster)matchList) ? ConflictResolutionMode.VOTE_QUALITY : ConflictResolutionMode.VOTE_UNAMBIGUOUS;
            break;
         case AMBIGUITY_CODE:
            crm = ConflictResolutionMode.IUPAC_CONSENSUS;
            break;
         default:
            throw new UnsuportedConflictResolutionModeException(parameters.conflictHandling.get().getName());
      }
      useQualityScores = parameters.useQualityScore.get();
      if (selectedRegion != null) {
         // Converts the selection's first and last reference positions to alignment columns, so
         // start and end are in the same coordinates as the coverage search.
         start = matchList.getGlobalAlignment().getAlignmentPositionMain(true, selectedRegion.getFirstPos().getMin(), true);
         end = matchList.getGlobalAlignment().getAlignmentPositionMain(true, selectedRegion.getLastPos().getMax(), true);
      }
      else {
         // Takes the union of the reads' extent and the reference, e.g. reads spanning -3..1000 on
         // a 1200-long reference give start -3 and end 1200.
         start = Math.min(matchList.getGlobalAlignment().getMainStart(true), 0);
         end = Math.max(matchList.getGlobalAlignment().getMainEnd(true), reference.getLength());
      }
      prefixSequenceName = reference.getName().equals("") ? "Consensus" : reference.getName();
      postfixSequenceName = prefixSequenceName.equals("Consensus") ? "" : "consensus";
      // A circular reference still yields a linear consensus when regions are removed and split,
      // because the segments no longer join end to end.
      linearConsensus = reference.isLinear() ? true : parameters.lowCoverageHandling.get() == ExtractConsensusSequenceParameterInterpreter.LowCoverageHandling.REMOVE && parameters.postRemovalAction.get() == ExtractConsensusSequenceParameterInterpreter.PostRemovalAction.SPLIT;
   }

   /**
    * Creates consensus sequences for a sequence mapping (consensus of all/part of a sequence list mapped to a
    * reference) by separatelly treating each contig in the mapping
    * 
    * @param input
    *        Sequence mapping
    * @param selection
    *        Selection of reference. If null, the whole reference is used. If not null then the consensus of the mapped
    *        reads within this selection is returned.
    * @param sequencePrefix This is the sequence prefix to be added to the final consensus sequence name.
    */
   public static void extractConsensusFromSequenceMapping(SequenceMapping input, Region selection, ExtractConsensusSequenceParameterInterpreter params, Activity activity, SequenceListBuilder sequenceListBuilder, OutputHandler handler, Algo algo, String sequencePrefix) throws InterruptedException, UnsuportedConflictResolutionModeException, AlgoException {
      // Each contig gets a share of 1/size of the activity and a fresh generator, so no generator
      // state carries over between contigs.
      for (int i = 0; i < input.size(); i++) {
         // each contig gets an equal share of the activity
         Activity currentActivity = activity.getChildActivity(1.0 / input.size());
         if (input.size() > 1) currentActivity.setCurrentActivity((i + 1) + "/" + input.size());

         // find name in MatchListSession
         String name = input.getObject(i).getName();
         // "No name" is replaced by the chromosome name of a MatchTracklet, or otherwise by
         // "contig " plus the index, e.g. "contig 2".
         if (name.equals("No name")) {
            if (input.getObject(i) instanceof MatchTracklet) name = ((MatchTracklet)input.getObject(i)).getChromosome().getName();
            else name = "contig " + i;
         }
         MatchList ml = input.getMatchList(i);
         SymbolSource reference = input.getMainSequence(i);

         // A contig without a match list still gets a consensus, built from an empty match list
         // against its reference.
         ml = ml == null ? Extractable.createEmptyMatchList(reference) : ml;

         Extractable extractable = Extractable.fromMatchList(ml, reference);

         // create a new consensus generator for each contig
         ConsensusGenerator cg = new ConsensusGenerator(extractable, params, selection);

         // The extractable is cleaned only after buildConsensus returns normally; checkStop then
         // lets a cancel request end the loop between contigs.
         cg.buildConsensus(currentActivity, sequenceListBuilder, handler, algo, name, sequencePrefix);
         extractable.cleanup();
         activity.checkStop();
      }
   }

   /**
    * Builds the consensus and saves it in a {@code SequenceListBuilder}. It will add several consensus sequences if the
    * alignment has low coverage regions, and the parameters are set to remove low covered regions and split contigs.
    * 
    * @param name The name of the reference/chromosome.
    * @param sequencePrefix This is the sequence prefix to be added to the final consensus sequence name.
    */
   private void buildConsensus(Activity activity, SequenceListBuilder sequenceListBuilder, OutputHandler handler, Algo algo, String name, String sequencePrefix) throws InterruptedException, UnsuportedConflictResolutionModeException, AlgoException {
      // The sequence count is taken before building so that the number of added sequences can be
      // reported at the end, e.g. 3 before and 5 after reports 2.
      try {
         SequenceData sd;
         Region bounded;
         Region r;
         GlobalAlignment globalAlignment = matchList.getGlobalAlignment();

         boolean weighted = false;
         int consensusSequencesBefore = sequenceListBuilder.getSequenceCount();
         // Annotations are sorted by start position before use; when there are none, all gap
         // bookkeeping for annotation transfer is skipped.
         IoList<Feature> annotationsToTransfer = getAnnotationsToTransfer(); // all features as alignment coordinates.
         cleanupAfterEachConsensusBuild.add(annotationsToTransfer);
         annotationsToTransfer.sort(FEATURE_START_COMP, NullActivity.INSTANCE);
         boolean transferAnnotations = !annotationsToTransfer.isEmpty();

         handler.postStatus("Computing consensus for " + name, algo);
         LowCoverageRegionSearcher lowCoverageRegionSearcher = new LowCoverageRegionSearcher(this.matchList, globalAlignment, this.reference);
         IoList<Region> lowCoverageRegions = new DefaultIoList();
         cleanupAfterEachConsensusBuild.add(lowCoverageRegions);
         // Low coverage regions outside start..end are skipped, and the loop stops at the first
         // region starting after end, treating the searcher's results as ordered by position; each
         // kept region is clipped to start..end.
         while ((r = lowCoverageRegionSearcher.findNext(parameters.lowCoverageThreshold.get())) != null) {
            if (r.getLastPos().getMax() < this.start) continue;
            if (r.getFirstPos().getMin() > this.end) break;
            bounded = RegionTools.getBounded(r, this.start, this.end);
            if (bounded != null) lowCoverageRegions.add(bounded);
         }
         int alignmentPosition = this.start;
         List<SequenceData> sequenceDataList = CreateList.of();

         IoList<Region> gapRegions = new DefaultIoList(); // it is used only if transferAnnotations is set.
         cleanupAfterEachConsensusBuild.add(gapRegions);
         // Alignment columns before start have no consensus symbols, so they are recorded as a gap
         // for the indexer to subtract.
         if (this.start > 0 && transferAnnotations) gapRegions.add(new Region(0, this.start));

         List<Feature> pendingFeatures = CreateList.of();
         SequenceData lastConsensusAdded = null;
         boolean removeAndSplit = parameters.lowCoverageHandling.get().equals(ExtractConsensusSequenceParameterInterpreter.LowCoverageHandling.REMOVE) && parameters.postRemovalAction.get().equals(ExtractConsensusSequenceParameterInterpreter.PostRemovalAction.SPLIT);

         // loop over all regions (low cov and high cov)
         double mainActivityWeight = 0.75;
         // Each pass handles either the covered stretch up to the next low coverage region, or
         // that low coverage region, or the final covered stretch up to end. Each region's
         // activity share is 0.75 times its size over end - start, e.g. 100 of 1000 columns gives
         // 0.075; the remainder is left for saving the result. The loop ends once no low coverage
         // regions remain and the position has reached end.
         while (true) {
            Region coveredRegion = null;
            Region lowCoveredRegion = null;
            sd = null;
            if (!lowCoverageRegions.isEmpty()) {
               lowCoveredRegion = lowCoverageRegions.get(0);
               // The low coverage region stays at index 0 here, so it is consumed on the next pass
               // after the covered stretch before it.
               if (lowCoveredRegion.getFirstPos().getMin() > alignmentPosition) { // handle the covered area between start and the beginning of the first low coverage area
                  coveredRegion = new Region(alignmentPosition, lowCoveredRegion.getFirstPos().getMin());
               }
               else {
                  lowCoverageRegions.remove(0);
                  Activity localActivity = activity.getChildActivity(mainActivityWeight * lowCoveredRegion.getSize() / (end - start));
                  sd = this.handleLowCoverageRegion(lowCoveredRegion, globalAlignment);
                  if (transferAnnotations) {
                     switch(parameters.lowCoverageHandling.get()) {
                        case FILL_FROM_REFERENCE:
                        // Filling emits one symbol per reference position, so alignment columns
                        // that are insertions relative to the reference have no symbol. Their
                        // count is the growth of (alignment position - reference position) across
                        // the region, e.g. alignment 100..130 mapping to reference 90..115 gives
                        // 15 - 10 = 5, recorded as one gap at 115..120 around the middle.
                        case INSERT_N: {
                           int startAlignmentPos = lowCoveredRegion.getFirstPos().getMin();
                           int endAlignmentPos = lowCoveredRegion.getLastPos().getMax();
                           int startMainPos = globalAlignment.getMainPosition(true, startAlignmentPos);
                           int endMainPos = globalAlignment.getMainPosition(true, endAlignmentPos);
                           // A negative position is decoded with ^ -1, which equals ~, e.g. -6
                           // becomes 5; non-negative values are kept.
                           if (startMainPos < 0) startMainPos ^= -1;
                           if (endMainPos < 0) endMainPos ^= -1;
                           int startAlignmentMainDiffPos = startAlignmentPos - startMainPos;
                           int endAlignmentMainDiffPos = endAlignmentPos - endMainPos;
                           int insertionsInLowCoverageRegion = endAlignmentMainDiffPos - startAlignmentMainDiffPos;
                           if (insertionsInLowCoverageRegion >= 1) {
                              int middleAlignmentPos = (startAlignmentPos + endAlignmentPos) / 2;
                              gapRegions.add(new Region(middleAlignmentPos, middleAlignmentPos + insertionsInLowCoverageRegion));
                           }
                           break;
                        }
                        case REMOVE:
                           // With concatenation the removed columns vanish from the joined
                           // sequence, so the whole region is a gap. With split the gap list is
                           // rebuilt per covered segment below.
                           if (parameters.postRemovalAction.get().equals(ExtractConsensusSequenceParameterInterpreter.PostRemovalAction.CONCATENATE)) gapRegions.add(lowCoveredRegion);
                           break;
                        default:
                           break;
                     }
                  }
                  // Removed regions give empty data. Their features are then shifted by the
                  // previous segment's length so they sit at its end, or held as pending until the
                  // next covered segment when no segment exists yet.
                  if (sd.getLength() > 0) {
                     sequenceDataList.add(sd);
                     lastConsensusAdded = sd;
                  }
                  else if (lastConsensusAdded != null) {
                     List<Feature> newFeatures = CreateList.of();
                     for (Feature f : sd.getFeatures()) {
                        newFeatures.add(f.getFeatureWithRegion(f.getRegion().getShifted(lastConsensusAdded.getLength())));
                     }
                     lastConsensusAdded.addFeatures(newFeatures);
                  }
                  else pendingFeatures.addAll(sd.getFeatures());
                  alignmentPosition = lowCoveredRegion.getLastPos().getMax();
                  localActivity.setProgress(1.0);
               }
            }
            else if (alignmentPosition < this.end) coveredRegion = new Region(alignmentPosition, end);
            if (coveredRegion != null) {
               Activity localActivity = activity.getChildActivity(mainActivityWeight * coveredRegion.getSize() / (end - start));
               // The end of the intersection is capped at the global alignment length, since end
               // can be the reference length and exceed the alignment.
               MatchIntersection intersection = MatchListIntersections.alignRange(MatchListSession.forMatchList(
                     matchList, globalAlignment, reference), coveredRegion.getFirstPos().getMin(), Math.min(globalAlignment.getLength(false), coveredRegion.getLastPos().getMax()));
               // Statistics take half of this region's activity; the column loop in
               // getConsensusFromCoveredRegion uses them and they are cleaned right after.
               MatchIntersectionStatistics stats = MatchIntersectionStatistics.forIntersection(intersection, localActivity.getChildActivity(0.5), false, useQualityScores, parameters.lowCoverageThreshold.get());
               Set<ConsensusFeatureStrategy> featureBuilders = new HashSet<>(); // Strategies that build the features added to the consensus sequence, chosen from the parameters.
               // Feature strategies are only created when annotation is requested; otherwise the
               // column loop runs with an empty set and the segment gets no generated features.
               if (parameters.annotateConsensusSequence.get()) {
                  featureBuilders.add(new ConflictFeatureStrategy(stats, reference, globalAlignment, parameters));
                  featureBuilders.add(new InsertionFeatureStrategy(stats, reference, globalAlignment, parameters));
                  featureBuilders.add(new DeletionFeatureStrategy(stats, reference, globalAlignment, parameters));
                  featureBuilders.add(new ReferenceDifferentFromConsensusFeatrueStrategy(stats, globalAlignment, reference, parameters));
                  featureBuilders.add(new FilterRemovalFeatureStrategy(stats, reference, globalAlignment, parameters));
                  featureBuilders.add(new AmbiguousBaseFeatureStrategy(stats, reference, globalAlignment, parameters));
                  ExtractConsensusSequenceParameterInterpreter.LowCoverageHandling lowCoverageHandling = parameters.lowCoverageHandling.get();
                  if (lowCoverageHandling.equals(ExtractConsensusSequenceParameterInterpreter.LowCoverageHandling.REMOVE)) {
                     featureBuilders.add(new LowCoverageRemovedFeatureStrategy(stats, reference, globalAlignment, parameters));
                  }
                  else {
                     featureBuilders.add(new LowCoverageFeatureStrategy(stats, reference, globalAlignment, parameters));
                  }
               }
               List<Region> localGaps = CreateList.of(); // region(s) for this particular covered region, that will be removed.
               sd = this.getConsensusFromCoveredRegion(coveredRegion, stats, reference.getAlphabet(), featureBuilders, annotationsToTransfer, localGaps);
               stats.cleanup();
               // When regions are removed, each segment is named after its approximate reference
               // range, e.g. "chr1 (…) consensus".
               if (parameters.lowCoverageHandling.get().equals(ExtractConsensusSequenceParameterInterpreter.LowCoverageHandling.REMOVE)) {
                  Region mainRegion = simpleMainRegionFromGlobalAlignment(globalAlignment, coveredRegion);
                  sd.setName(getName(mainRegion));
               }
               if (transferAnnotations) {
                  // Each split segment becomes its own sequence, so the gap list is rebuilt:
                  // everything before the segment counts as gap, plus the segment's own gaps, and
                  // annotations are clipped to this covered region.
                  if (removeAndSplit) {
                     gapRegions.clear(); // simply clears gap list so that split annotations can be made in sequence data.
                     gapRegions.add(new Region(0, coveredRegion.getFirstPos().getMin()));
                     gapRegions.addAll(localGaps);
                     List<Feature> fl = CreateList.of();
                     transferExistingAnnotations(annotationsToTransfer, fl, gapRegions, coveredRegion);
                     sd.addFeatures(fl);
                  }
                  else {
                     // Without splitting, gaps accumulate across all segments for a single
                     // transfer onto the joined sequence after the loop.
                     gapRegions.addAll(localGaps);
                  }
               }
               // Pending features from low coverage regions removed before any covered segment are
               // attached here; in removed regions they sit at position 0.
               if (parameters.annotateConsensusSequence.get()) {
                  sd.addFeatures(pendingFeatures); // pending features are added on first consensus generated after the low coverage area
                  pendingFeatures.clear();
               }
               sequenceDataList.add(sd);
               lastConsensusAdded = sd;
               alignmentPosition = coveredRegion.getLastPos().getMax();
               localActivity.setProgress(1.0);
            }
            if (lowCoverageRegions.isEmpty() && alignmentPosition >= this.end) break;
         }
         // Each split segment is saved as its own sequence, and the progress not yet reported is
         // divided equally between them.
         if (removeAndSplit) {
            // For split contigs, don't wait for concatenation and save contigs immediately instead.
            double fraction = (1 - activity.getProgress()) / sequenceDataList.size();
            for (SequenceData s : sequenceDataList) {
               sequenceListBuilder.addSequence(s.createSequence(activity.getChildActivity(fraction), reference.getAlphabet()));
            }
         }
         else if (sequenceDataList.size() > 0) {
            // The child activity takes whatever progress remains, capped so it is never negative.
            Activity localActivity = activity.getChildActivity(1 - Math.min(1, activity.getProgress()));
            activity.setCurrentActivity("Collecting result");
            Sequence joinedConsensusSequence = joinSequences(sequenceDataList, localActivity, reference.getAlphabet());
            StringBuilder sequenceName = new StringBuilder();
            // The prefix is added with a separating space unless it is null or the "No name"
            // placeholder.
            if (sequencePrefix != null && !"No name".equals(sequencePrefix)) {
               sequenceName.append(sequencePrefix);
               sequenceName.append(' ');
            }
            sequenceName.append(getName(null));
            joinedConsensusSequence.setName(sequenceName.toString());
            joinedConsensusSequence.setLinear(this.linearConsensus);
            if (transferAnnotations) {
               List<Feature> fl = CreateList.of();
               // Annotations are transferred once over the whole start..end range, using every gap
               // recorded during the loop.
               transferExistingAnnotations(annotationsToTransfer, fl, gapRegions, new Region(this.start, this.end));
               joinedConsensusSequence.addFeatures(fl);
            }
            sequenceListBuilder.addSequence(joinedConsensusSequence);
            localActivity.setProgress(1.0); // progress for collecting is fulfilled.
         }
         // Zero added sequences is reported as a message, otherwise the count is posted as status.
         int addedConsensus = sequenceListBuilder.getSequenceCount() - consensusSequencesBefore;
         if (addedConsensus == 0) {
            handler.postMessage("No consensus could be generated for " + name, algo);
         }
         else {
            handler.postStatus(addedConsensus + " consensus was generated for " + name, algo);
         }
      }
      finally {
         // Runs even when building fails or is interrupted, releasing buffers and the arrays
         // backing the consensus symbols and qualities after they were copied into saved
         // sequences.
         for (Cleanupable c : cleanupAfterEachConsensusBuild) {
            if (c != null) c.cleanup();
         }
         // Progress reaches 100% on every exit, including exceptions.
         activity.setProgress(1.0); // Make sure the progress is set to 100% when we are returning.
      }
   }

   /**
    * This method takes a region in alignment coordinates and returns what would be the corresponding region in main
    * coordinates if there are no insertions/deletions within the region. This method should be only used for getting a
    * region for a region name.
    * 
    * @param region A region in alignment coordinates.
    * @return A region in main coordinates.
    */
   private Region simpleMainRegionFromGlobalAlignment(GlobalAlignment globalAlignment, Region region) {
      // Maps both ends with getMainPosition and decodes negative results with ^ -1, so inserted
      // columns inside the region are ignored and only the ends matter.
      int min = globalAlignment.getMainPosition(true, region.getFirstPos().getMin());
      if (min < 0) {
         min ^= -1;
      }
      int max = globalAlignment.getMainPosition(true, region.getLastPos().getMax());
      if (max < 0) {
         max ^= -1;
      }
      return new Region(min, max);
   }

   /**
    * Returns the reference symbols of [refStart, refEnd) as text, or "" when the range is empty or
    * reversed. Ranges over 100 symbols keep the first and last 50 with "..." between, e.g. 0..250
    * gives symbols 0..50, "...", then 200..250; the same buffer is refilled for the second half.
    */
   private String getAnnotationSequenceReferenceStr(int refStart, int refEnd) {
      if (refEnd <= refStart) return "";
      if (refEnd - refStart > ANNOTATION_SYMBOLS_MAX_LENGTH) {
         int halfLength = ANNOTATION_SYMBOLS_MAX_LENGTH / 2;
         byte[] buffer = new byte[ANNOTATION_SYMBOLS_MAX_LENGTH / 2];
         reference.getSymbolIterator(refStart, refStart + halfLength).fill(buffer);
         String tmpString = AlphabetTools.convertToString(buffer, reference.getAlphabet()) + "...";
         reference.getSymbolIterator(refEnd - halfLength, refEnd).fill(buffer);
         return tmpString + AlphabetTools.convertToString(buffer, reference.getAlphabet());
      }
      byte[] buffer = new byte[refEnd - refStart];
      reference.getSymbolIterator(refStart, refEnd).fill(buffer);
      return AlphabetTools.convertToString(buffer, reference.getAlphabet());
   }

   /**
    * Concatenates segments in list order into one sequence and returns null for an empty list.
    * When any segment has qualities, one byte array sized to the total symbol count is created and
    * each segment writes into the slice starting at the builder's current length. Progress counts
    * symbols plus features, e.g. segments of 300 and 200 symbols with 5 and 0 features reach (300
    * + 5) / 505 after the first.
    */
   private static Sequence joinSequences(List<SequenceData> list, Activity activity, Alphabet alphabet) throws InterruptedException {
      if (list.isEmpty()) return null;
      long totalSymbolCount = 0;
      long totalFeatureCount = 0;
      for (SequenceData s : list) {
         totalSymbolCount += s.getLength();
         totalFeatureCount += s.getFeatures().size();
      }
      Iterator<SequenceData> itr = list.listIterator();
      boolean hasQualityScores = false;
      for (SequenceData d : list) {
         hasQualityScores = hasQualityScores || d.getQualities() != null;
      }
      IoArray.Byte qualities = null;
      if (hasQualityScores) qualities = IoArrayFactory.createByteArray((int)totalSymbolCount);
      SequenceBuilder sb = FactoryManager.getInstance().getSequenceFactory().createBuilder();
      sb.setAlphabet(alphabet);
      int featuresAdded = 0;
      while (itr.hasNext()) {
         activity.checkStop();
         SequenceData sequenceData = itr.next();
         IoArray.Session.Byte qualitiesSession = hasQualityScores ? qualities.createSession(sb.getSequenceLength(), sb.getSequenceLength() + sequenceData.getLength()) : null;
         sequenceData.appendToSequenceBuilderAndAddQualityScores(sb, activity, qualitiesSession);
         featuresAdded += sequenceData.getFeatures().size();
         activity.setProgress(((double) (sb.getSequenceLength() + featuresAdded)) / (totalSymbolCount + totalFeatureCount));
      }
      Sequence bs = sb.finish();
      sb.cleanup();
      // Qualities are attached only after finish(), when the whole sequence exists; the array is
      // cleaned after copying.
      if (hasQualityScores) {
         IoArray.Session.Byte session = qualities.createSession();
         TraceDataTools.addQualityScores(bs, new QualityScores((byte[])session.toArray()));
         session.close();
         qualities.cleanup();
      }
      return bs;
   }

   /**
    * Builds what will become a consensus segment for this covered region.
    * 
    * @param gapRegions Receives the alignment regions that have no consensus symbol.
    * @return The sequence data of the consensus segment.
    */
   private SequenceData getConsensusFromCoveredRegion(Region alignmentRegion, MatchIntersectionStatistics stats, Alphabet alphabet, Set<ConsensusFeatureStrategy> featureBuilders, IoList<Feature> annotationsToTransfer, List<Region> gapRegions) {
      // One pass over the alignment columns of the region. Columns whose consensus symbol index is
      // negative get no symbol, and every other column writes the next consensus position. The
      // symbol and quality arrays are sized to the region length, the largest possible output, and
      // only positions 0..positionInConsensus are exposed.
      int positionInConsensus = 0; // the position of the consensus being created,
      boolean transferAnnotations = !annotationsToTransfer.isEmpty();
      int regionLength = alignmentRegion.getSize();
      IoArray.Session.Byte consensusSymbols = IoArrayFactory.createByteArray(regionLength).createSession();
      IoArray.Session.Byte consensusQualities = IoArrayFactory.createByteArray(regionLength).createSession();
      int gapRegionStart = -1;
      List<Feature> featureList = CreateList.of(); // feature to summarise sequence differences from input, ie. gaps , deletions and insertion
      int positionInStatistics = 0;
      int positionInAlignment;
      for (positionInAlignment = alignmentRegion.getFirstPos().getMin(); positionInAlignment < alignmentRegion.getLastPos().getMax(); positionInAlignment++) {
         // Statistics are indexed from the intersection start, so the alignment column is shifted
         // by that offset.
         positionInStatistics = positionInAlignment - stats.getIntersectionStart();
         ImmutableConsensusComputation consensus = new ImmutableConsensusComputation(stats, positionInStatistics, crm, parameters, alphabet);
         // Every strategy sees every column, including dropped ones, together with the current
         // consensus position, so it can place features in consensus coordinates.
         for (ConsensusFeatureStrategy cfb : featureBuilders) {
            cfb.readNext(positionInAlignment, positionInConsensus, positionInStatistics, consensus);
         }
         byte consensusSymbolIndex = consensus.getConsensusSymbolIndex();
         // Runs of dropped columns are recorded as half-open gaps only when annotations are
         // transferred, e.g. dropped columns 10 and 11 followed by a symbol at 12 give the gap
         // [10, 12).
         if (consensusSymbolIndex < 0 && transferAnnotations) {
            if (gapRegionStart == -1) {
               gapRegionStart = positionInAlignment;
            }
         }
         else if (consensusSymbolIndex >= 0) {
            if (gapRegionStart >= 0 && transferAnnotations) {
               Region gapRegion = new Region(gapRegionStart, positionInAlignment);
               gapRegionStart = -1;
               gapRegions.add(gapRegion);
            }
            consensusSymbols.set(positionInConsensus, consensusSymbolIndex);
            if (consensus.consensusQualityScoreIsComputed()) {
               int consensusSymbolQuality = consensus.getConsensusSymbolQuality();
               // The quality is clamped into 0..QualityScores.getMaxQualityScore() before it is
               // narrowed to a byte.
               byte consensusSymbolQualityScore = (byte)Math.min(QualityScores.getMaxQualityScore(), Math.max(0, consensusSymbolQuality));
               consensusQualities.set(positionInConsensus, consensusSymbolQualityScore);
            }
            positionInConsensus++;
         }
      }
      // A gap still open at the end of the region is closed at the region end; gapRegionStart is
      // only set when annotations are transferred.
      if (gapRegionStart >= 0) {
         Region gapRegion = new Region(gapRegionStart, positionInAlignment);
         gapRegionStart = -1;
         gapRegions.add(gapRegion);
      }
      // Strategies are given the final positions so they can close features that reach the end of
      // the segment.
      for (ConsensusFeatureStrategy cfb : featureBuilders) {
         featureList.addAll(cfb.endOfCurrentConsensusSequence(positionInAlignment, positionInConsensus, positionInStatistics));
      }
      // close the writing sessions and reopen them on the same arrays
      IoArray.Byte tmpConsensus = consensusSymbols.getIoArray();
      // After the write sessions are closed, the returned data reads through new sessions limited
      // to the written range.
      consensusSymbols.close();
      consensusSymbols = tmpConsensus.createSession();
      if (consensusQualities != null) {
         IoArray.Byte tmpQualities = consensusQualities.getIoArray();
         consensusQualities.close();
         consensusQualities = tmpQualities.createSession();
      }
      IoArray.Session.Byte symbols = consensusSymbols.getIoArray().createSession(0, positionInConsensus);
      // The arrays are registered for cleanup in buildConsensus rather than released here, because
      // the returned SequenceData still reads from them.
      cleanupAfterEachConsensusBuild.add(consensusSymbols.getIoArray());
      ByteSessionByteSource qualities = null;
      if (consensusQualities != null) {
         cleanupAfterEachConsensusBuild.add(consensusQualities.getIoArray());
         qualities = new ByteSessionByteSource(consensusQualities.getIoArray().createSession(0, positionInConsensus));
      }
      return new SequenceData(new ByteSessionSymbolSource(symbols), featureList, qualities);
   }

   /**
    * Handles low coverage areas by inserting Ns, substituting reference, removing area.
    * 
    * @param alignmentRegion The low coverage region.
    * @param globalAlignment The global alignment in the list.
    * @return The next sequence data to be added.
    */
   private SequenceData handleLowCoverageRegion(Region alignmentRegion, GlobalAlignment globalAlignment) {
      // An empty region gives empty data with no features. Otherwise the region's ends are mapped
      // to reference positions, decoding negative results with ~.
      if (alignmentRegion.getSize() == 0) return new SequenceData(CreateList.<Feature> of());
      int referenceFrom = globalAlignment.getMainPosition(true, alignmentRegion.getFirstPos().getMin());
      referenceFrom = referenceFrom < 0 ? ~referenceFrom : referenceFrom;
      int referenceTo = globalAlignment.getMainPosition(true, alignmentRegion.getLastPos().getMax());
      referenceTo = referenceTo < 0 ? ~referenceTo : referenceTo;
      Region referenceRegion = new Region(referenceFrom, referenceTo);
      // Get region from reference for the alignment region in question
      // and create a consensus sequence and consensus annotation
      SequenceData sd = null;
      List<Feature> features = CreateList.of();
      switch(parameters.lowCoverageHandling.get()) {
         case FILL_FROM_REFERENCE:
            if (parameters.annotateConsensusSequence.get()) {
               // The feature covers the whole filled stretch, 0 to the reference region size, in
               // segment coordinates.
               features.add(LowCoverageFeatureStrategy.getFeature(new Region(0, referenceRegion.getSize()), referenceRegion));
            }
            SymbolSource referenceSymbolSource = SequenceTools.getSubSequence(reference, referenceFrom, referenceTo);
            sd = new SequenceData(referenceSymbolSource, features);
            break;
         case INSERT_N:
            Region consensusRegion = new Region(0, referenceRegion.getSize());
            if (parameters.annotateConsensusSequence.get()) {
               features.add(LowCoverageFeatureStrategy.getFeature(consensusRegion, referenceRegion));
               // annotate the stretches where the reference differs from the inserted Ns
               BulkByteIterator refSymbolItr = reference.getSymbolIterator(referenceFrom, referenceTo);
               // Splits the reference into runs of symbols other than the most ambiguous one and
               // annotates each run. For reference symbols a, b, ?, c, with ? the most ambiguous,
               // the runs [0, 2) and [3, 4) are annotated.
               int featureFrom = 0;
               int featureTo = 0;
               while (refSymbolItr.hasNext()) {
                  if (refSymbolItr.next() == reference.getAlphabet().getMostAmbiguousSymbolIndex()) {
                     if (featureFrom < featureTo) {
                        String referenceSymbols = getAnnotationSequenceReferenceStr(referenceFrom + featureFrom, referenceFrom + featureTo);
                        features.add(ReferenceDifferentFromConsensusFeatrueStrategy.getFeature(new Region(featureFrom, featureTo), new Region(referenceFrom + featureFrom,
                              referenceFrom + featureTo), referenceSymbols));
                        featureFrom = featureTo;
                     }
                     featureFrom++;
                     featureTo++;
                  }
                  else {
                     featureTo++;
                  }
               }
               if (featureFrom < featureTo) {
                  String referenceSymbols = getAnnotationSequenceReferenceStr(referenceFrom + featureFrom, referenceFrom + featureTo);
                  features.add(ReferenceDifferentFromConsensusFeatrueStrategy.getFeature(new Region(featureFrom, featureTo), new Region(referenceFrom + featureFrom, referenceFrom
                        + featureTo), referenceSymbols));
               }
            }
            // The filler has one most-ambiguous symbol per reference position in the region, so
            // insertion columns are left out.
            SymbolSource sourceOfNs = new SingleSymbolSource(referenceRegion.getSize(), reference.getAlphabet().getMostAmbiguousSymbolIndex(), reference.getAlphabet());
            sd = new SequenceData(sourceOfNs, features);
            break;
         case REMOVE:
            if (parameters.annotateConsensusSequence.get()) {
               String referenceSymbols = getAnnotationSequenceReferenceStr(referenceFrom, referenceTo);
               // Removed regions give no symbols, so the feature has an empty region at 0 and
               // records the removed reference range and its symbols.
               features.add(LowCoverageRemovedFeatureStrategy.getFeature(new Region(0, 0), referenceRegion, referenceSymbols));
            }
            sd = new SequenceData(features);
            break;
         default:
            throw new UnsupportedOperationException("Unknown low coverage operation " + parameters.lowCoverageHandling.get().getName() + "!");
      }
      assert sd != null;
      return sd;
   }

   /**
    * Transfers the existing input annotations by changing the coordinates from alignment to the new consensus
    * coordinates.
    * 
    * @param featuresToTransfer A list of all features located in alignment coordinates.
    * @param featureList The feature list to add transferred annotations to.
    * @param gapRegions The consensus gap regions.
    * @param alignmentRegion The alignment region the transferred features are bounded to.
    */
   private void transferExistingAnnotations(IoList<Feature> featuresToTransfer, List<Feature> featureList, List<Region> gapRegions, Region alignmentRegion) throws InterruptedException {
      // The indexer's constructor removes gaps that end at the region end from the passed list.
      // consensusOffset is the consensus position of the region start, used below to make features
      // relative to this segment.
      RegionBasedGeneratedConsensusIndexer consensusIndexer = new RegionBasedGeneratedConsensusIndexer(gapRegions, alignmentRegion.getLastPos().getMax(), !linearConsensus);
      int consensusOffset = RegionTools.convertFromAlignmentCoordinates(alignmentRegion.getFirstPos().getMin(), consensusIndexer);
      for (Feature f : featuresToTransfer) {
         List<Interval> featureIntervals = CreateList.of();
         for (Interval interval : f.getRegion()) {
            // Convert to bounded interval and then create a new feature.
            Interval boundedInterval = RegionTools.getBounded(interval, alignmentRegion.getFirstPos().getMin(), alignmentRegion.getLastPos().getMax());
            // Intervals outside the region are skipped, and a feature with no remaining interval
            // is dropped.
            if (boundedInterval == null) continue;
            Interval consensusInterval = RegionTools.convertFromAlignmentCoordinates(boundedInterval, consensusIndexer);
            featureIntervals.add(consensusInterval);
         }
         if (!featureIntervals.isEmpty()) {
            // shift the consensus interval such that it is relative to the current sequence.
            Feature consensusFeature = f.getFeatureWithRegion(new Region(featureIntervals).getShifted(-consensusOffset));
            featureList.add(consensusFeature);
         }
      }
   }

   /**
    * A class that translates positions in alignment/consensus coordinates to consensus coordinates. It is used in order
    * to transfer annotations or create annotations from input annotations. This method has no way of knowing which
    * contig we are dealing with and it will just reintegrate the features. For optimization purposes, the binary search
    * for getSequencePosition is done by counting the number of bases going along gap regions. This means that it should
    * not be used on overlapping regions.
    */
   private static class RegionBasedGeneratedConsensusIndexer implements BasicIndexer {
      /**
       * Gaps in alignment coordinates, expected in ascending order without overlaps, because
       * getSequencePosition stops at the first gap ending after the position.
       */
      private final List<Region> alignmentGaps;
      /**
       * Length after trailing gaps are stripped in the constructor; returned by getLength and
       * getSequenceEnd.
       */
      private final int alignmentLength;
      private final boolean isCircular;

      /**
       * Walks the gaps from the last one and strips each that ends at the current length,
       * shortening it. E.g. length 100 with gaps [40, 50) and [90, 100) strips [90, 100) and gives
       * 90; [40, 50) ends at 50 and stays. The passed list itself is changed.
       */
      public RegionBasedGeneratedConsensusIndexer(List<Region> alignmentGaps, int alignmentLength, boolean isCircular) {
         super();
         this.alignmentGaps = alignmentGaps;
         int tmpLength = alignmentLength;
         List<Region> endGaps = CreateList.of();
         for (int i = this.alignmentGaps.size() - 1; i >= 0; i--) {
            if (this.alignmentGaps.get(i).getLastPos().getMax() == tmpLength) {
               tmpLength = this.alignmentGaps.get(i).getFirstPos().getMin();
               endGaps.add(this.alignmentGaps.get(i));
            }
         }
         alignmentGaps.removeAll(endGaps);
         this.alignmentLength = tmpLength;
         this.isCircular = isCircular;
      }

      public boolean isCircular() {
         return isCircular;
      }

      @Override
      public RegionBasedGeneratedConsensusIndexer getConcurrentInstance() {
         return this;
      }

      @Override
      public BasicSequence getBasicSequence() {
         throw new UnsupportedOperationException();
      }

      @Override
      public int getSequencePosition(int alignmentPos) {
         // Subtracts the gap length before the position, e.g. gaps [10, 20) and [30, 35) map 32 to
         // 32 - (10 + 2) = 20 and 15 to 15 - 5 = 10.
         if (alignmentGaps.size() == 0) return alignmentPos;
         int insertionPoint = binarySearch(alignmentPos);
         return alignmentPos - insertionPoint;
      }

      /**
       * Adds whole gaps that end at or before the position, plus the part of a gap the position is
       * inside, then stops at the first gap ending after it.
       */
      private int binarySearch(int alignmentPos) {
         int gapLength = 0;
         for (Region gapRegion : alignmentGaps) {
            if (gapRegion.getLastPos().getMax() <= alignmentPos) gapLength += gapRegion.getSize();
            else {
               if (gapRegion.getFirstPos().getMin() < alignmentPos) {
                  gapLength += alignmentPos - gapRegion.getFirstPos().getMin();
               }
               break;
            }
         }
         return gapLength;
      }

      @Override
      public int getChildStart() {
         throw new UnsupportedOperationException();
      }

      @Override
      public int getChildEnd() {
         throw new UnsupportedOperationException();
      }

      @Override
      public boolean knowsAlignmentPositions() {
         return false;
      }

      @Override
      public int getAlignmentPosition(int sequencePosition, boolean isFirst) {
         throw new UnsupportedOperationException();
      }

      @Override
      public int getLength() {
         return alignmentLength;
      }

      @Override
      public int getSequenceStart() {
         return 0;
      }

      @Override
      public int getSequenceEnd() {
         return alignmentLength;
      }

      /**
       * Every position counts as covered, since gaps are handled by subtraction rather than by
       * coverage.
       */
      public boolean isCovering(int alignmentPosition) {
         return true;
      }

      @Override
      public Region getSelection() {
         throw new UnsupportedOperationException();
      }

      @Override
      public Sequence getSequence() {
         throw new UnsupportedOperationException();
      }

      @Override
      public int getStep() {
         return 1;
      }
   }

   /**
    * Collects features only from a SequenceCluster; other match lists give an empty list.
    * Consensus annotations are added when requested and a consensus exists, and reference
    * annotations when requested or as a fallback when consensus annotations were requested but no
    * consensus exists, so both sets can be added. flush() must run before the list is read.
    */
   private IoList<Feature> getAnnotationsToTransfer() throws InterruptedException {
      IoListBuffer<Feature> buffer = new IoListBuffer<Feature>(new DefaultIoList<Feature>());
      if (!(matchList instanceof SequenceCluster)) {
         // Only sequence clusters have features.
         return buffer.getList();
      }
      SequenceCluster sc = (SequenceCluster)matchList;
      if (parameters.keepAnnotationsFromConsensus.get() && sc.getConsensus() != null) {
         Sequence consensus = sc.getConsensus().getSequence();
         BasicIndexer consensusIndexer = new SequenceClusterIndexer(sc, false).getConsensusIndexer();
         transferAnnotationsToAlignmentCoordinates(consensus, consensusIndexer, buffer);
      }
      if (parameters.transferAnnotationsFromReference.get() || (parameters.keepAnnotationsFromConsensus.get() && sc.getConsensus() == null)) {
         BasicIndexer mainIndexer = new SequenceClusterIndexer(sc, false).getMainIndexer();
         transferAnnotationsToAlignmentCoordinates(sc.getMainSequence(), mainIndexer, buffer);
      }
      buffer.flush();
      return buffer.getList();
   }

   private void transferAnnotationsToAlignmentCoordinates(FeatureSource features, BasicIndexer indexer, IoListBuffer<Feature> buffer) {
      // start and end are alignment columns, so they are converted to source coordinates to fetch
      // only features in range, and each feature's region is then converted back to alignment
      // coordinates.
      int specialStart = RegionTools.convertFromAlignmentCoordinates(start, indexer);
      int specialEnd = RegionTools.convertFromAlignmentCoordinates(end, indexer);
      // get annotations and translate them to alignment coordinates
      for (Feature f : IteratorTools.foreach(features.getFeatureIterator(specialStart, specialEnd, 0))) {
         Region alignmentRegion = RegionTools.convertToAlignmentCoordinates(f.getRegion(), indexer);
         buffer.add(f.getFeatureWithRegion(alignmentRegion));
      }
   }

   /**
    * Thrown when the conflict handling can not be mapped to a conflict resolution mode.
    */
   public static class UnsuportedConflictResolutionModeException extends Exception {
      private static final long serialVersionUID = 1L;
      /**
       * getMessage returns the unsupported mode name stored here; super() is called without a
       * message.
       */
      private final String message;

      UnsuportedConflictResolutionModeException(String msg) {
         super();
         this.message = msg;
      }

      @Override
      public String getMessage() {
         return message;
      }
   }

   /**
    * The reference range appears in the name only when low coverage regions are removed and a
    * region is given; the joined sequence passes null, e.g. giving "chr1 consensus".
    */
   private String getName(Region region) {
      String retval = null;
      if (parameters.lowCoverageHandling.get().equals(ExtractConsensusSequenceParameterInterpreter.LowCoverageHandling.REMOVE) && region != null) {
         retval = prefixSequenceName + " (" + region.toUserString() + ") " + postfixSequenceName;
      }
      else {
         retval = prefixSequenceName + " " + postfixSequenceName;
      }
      return retval;
   }

   @Override
   public void cleanup() {
   }
   /**
    * Orders features by the start of their first position; used to sort the annotations to
    * transfer.
    */
   private static final Comparator<Feature> FEATURE_START_COMP = new Comparator<Feature>() {
      @Override
      public int compare(Feature f1, Feature f2) {
         return f1.getRegion().getFirstPos().getMin() - f2.getRegion().getFirstPos().getMin();
      }
   };
}
