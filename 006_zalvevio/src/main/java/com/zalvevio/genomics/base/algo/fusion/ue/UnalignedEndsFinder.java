/*
 * Collects, for each read aligned over a transcript, the read bases lying outside its first and
 * last aligned blocks, together with the genomic breakpoint where the alignment stops, snapped to
 * a nearby exon boundary. findUnalignedEnds runs one work item per chromosome. Each item walks
 * every transcript feature with the matches overlapping it, turns each read into at most two
 * ExtractUnalignedEndResult objects, and feeds breakpoints, transcripts and annotated end
 * sequences into a per-chromosome UnalignedEndsBuilder. With exotic detection on, a second pass
 * over de novo transcripts may only add to breakpoints found in the first pass. The per-chromosome
 * results are then merged into one sequence list, with INDEX annotations and breakpoint map keys
 * shifted so they stay distinct across chromosomes.
 */
package com.zalvevio.genomics.base.algo.fusion.ue;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.math.misc.Pair;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.IntegerIterator;
import com.zalvevio.api.clc.util.parallel.ParallelExecutor;
import com.zalvevio.api.clc.util.parallel.WorkItem;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapElement;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackOverlapIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.annotation.ReverseTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SplicedLocalAlignment;
import com.zalvevio.api.genomics.genomics.base.fusion.util.BreakPointPosition;
import com.zalvevio.api.genomics.genomics.base.fusion.util.FusionGeneDetectionCommons;
import com.zalvevio.api.genomics.genomics.base.fusion.util.MessageCallback;
import com.zalvevio.api.genomics.genomics.base.fusion.util.Transcript;
import com.zalvevio.api.genomics.genomics.base.fusion.util.TranscriptUtils;
import com.zalvevio.genomics.base.algo.fusion.algo.FusionGeneSettings;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPoint;
import com.zalvevio.genomics.base.algo.fusion.breakpoint.BreakPointKey;
import com.zalvevio.genomics.base.algo.fusion.fusion.SequenceComplexityEvaluator;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.function.Predicate;

import org.eclipse.collections.api.iterator.MutableIntIterator;
import org.eclipse.collections.api.list.primitive.MutableIntList;
import org.eclipse.collections.impl.factory.primitive.IntLists;
import org.slf4j.Logger;

public class UnalignedEndsFinder {
    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Algo, UnalignedEndsFinder.class);

    private final Activity activity;
    private final MessageCallback messageCallback;
    /**
     * Used three ways below: a breakpoint within this many reference positions of an exon boundary
     * (inclusive) is snapped to it, a strictly smaller distance marks the result as close to the
     * boundary, and a spliced child alignment no longer than this is treated as a dangling piece.
     */
    private final int maxDistanceExon;
    /**
     * An unaligned end shorter than this many read bases yields no result.
     */
    private final int minimumLengthOfUnaligned;
    private final boolean detectExoticFusions;
    /**
     * When set, only reads whose sequence carries a Fusion annotation are scanned.
     */
    private final boolean useFusionReads;
    private final Optional<SequenceComplexityEvaluator> complexityEvaluator;
    /**
     * Null accepts every transcript; otherwise processTranscript skips transcripts that fail the
     * test.
     */
    private Predicate<Feature> transcriptPredicate = null;
    /**
     * Each flag is set after the first give-up message of its kind in adjustMatch, so later reads
     * do not repeat that message; the flags are instance state shared by all work items of one
     * finder.
     */
    private boolean hasLoggedEarlyExitDueToNoMoreMainResidueGapCounts = false;
    private boolean hasLoggedEarlyExitDueToNoMoreMatchResidueGapCounts = false;

    public UnalignedEndsFinder(Activity activity,
                               MessageCallback messageCallback,
                               int maxDistanceExon,
                               int minimumLengthOfUnaligned,
                               boolean detectExoticFusions,
                               boolean useFusionReads,
                               Optional<SequenceComplexityEvaluator> complexityEvaluator) {
        this.activity = activity;
        this.messageCallback = messageCallback;
        this.maxDistanceExon = maxDistanceExon;
        this.minimumLengthOfUnaligned = minimumLengthOfUnaligned;
        this.detectExoticFusions = detectExoticFusions;
        this.complexityEvaluator = complexityEvaluator;
        this.useFusionReads = useFusionReads;
    }

    /**
     * processTranscript reads this field during the scan, so set it before calling
     * findUnalignedEnds.
     */
    public void setTranscriptPredicate(Predicate<Feature> transcriptPredicate) {
        this.transcriptPredicate = transcriptPredicate;
    }

    public UnalignedEnds findUnalignedEnds(MatchTrack matchTrack,
                                           FeatureTrack mRnaTrack,
                                           int threadCount)
            throws AlgoException, InterruptedException {
        // Per-chromosome sequence lists and the merging builder are registered here, so disposeAll
        // in the finally block cleans them up on success and on failure; the builder is
        // deregistered after finish, so it is only cleaned up here when unfinished.
        TemporaryObjectManager tom = new TemporaryObjectManager();
        try {
            Genome genome = matchTrack.getGenome();
            // Total match count over all chromosomes, used to weight each chromosome's child
            // activity by its share; for example, 300 of 1000 matches gives a child weighted 0.3.
            long totalMatches = genome
                    .getChromosomes()
                    .stream()
                    .mapToLong(chromosome -> matchTrack.getTracklet(chromosome).asMatchList().getMatchCount())
                    .sum();

            List<UnalignedEnds> chromosomeUnalignedEnds = new ArrayList<>(genome.size());
            // One work item per chromosome: createNextWorkItem advances the genome iterator, and
            // flushResults appends each finished chromosome's result to the shared list that the
            // merge below walks.
            new ParallelExecutor(genome.size(), activity) {
                Iterator<Chromosome> genomeIterator = genome.iterator();

                @Override
                protected WorkItem createNextWorkItem() throws InterruptedException {
                    Chromosome chromosome = genomeIterator.next();
                    // Each chromosome gets its own builder, so breakpoints, indexes and sequences
                    // of different chromosomes do not mix until the merge.
                    UnalignedEndsBuilder chromosomeBuilder = new UnalignedEndsBuilder(complexityEvaluator);
                    return new WorkItem() {
                        UnalignedEnds unalignedEnds = null;

                        @Override
                        protected void doWork() throws AlgoException, InterruptedException {
                            long matchesForChr = matchTrack.getTracklet(chromosome).asMatchList().getMatchCount();
                            Activity chrActivity = activity.getChildActivity((double) matchesForChr / totalMatches);
                            // The same handler instance is passed to both passes over this
                            // chromosome.
                            AlreadyExtractedHandlerForOneChr alreadyExtractedHandler = new AlreadyExtractedHandlerForOneChr();
                            MatchTracklet matchTracklet = matchTrack.getTracklet(chromosome);
                            FeatureTracklet mRnaTracklet = mRnaTrack.getTracklet(chromosome);
                            findUnalignedEndsForChromosome(matchTracklet, mRnaTracklet, chromosomeBuilder, alreadyExtractedHandler, chromosome, true);
                            // The second pass depends on the first: unused breakpoints are
                            // removed, de novo transcripts are derived from the builder's state,
                            // and addUnalignedEndsForReadOverlappingWithTranscript rejects any
                            // breakpoint key the first pass did not create.
                            if (detectExoticFusions) {
                                FeatureTracklet deNovoMrnaTracklet = null;
                                try {
                                    chromosomeBuilder.removeUnusedBreakPoints();
                                    deNovoMrnaTracklet = chromosomeBuilder.deNovoTranscriptsForChr(chromosome);
                                    findUnalignedEndsForChromosome(matchTracklet, deNovoMrnaTracklet, chromosomeBuilder, alreadyExtractedHandler, chromosome, false);
                                } finally {
                                    // The usage increase and decrease sit in finally so they run
                                    // even if the second pass throws; the tracklet is null only if
                                    // deNovoTranscriptsForChr threw or returned null.
                                    if (deNovoMrnaTracklet != null) {
                                        deNovoMrnaTracklet.increaseUsage();
                                        deNovoMrnaTracklet.decreaseUsage();
                                    }
                                }
                            }
                            // finish runs only after both passes; its sequence list is registered
                            // with the shared manager so it is disposed even if a later step
                            // fails.
                            unalignedEnds = chromosomeBuilder.finish();
                            tom.registerClcObject(unalignedEnds.getSequenceList());
                            chrActivity.setProgress(1);
                        }

                        @Override
                        protected void flushResults() throws AlgoException, InterruptedException {
                            // Appends this chromosome's result; the merge loop later walks the
                            // list in the order items were flushed.
                            chromosomeUnalignedEnds.add(unalignedEnds);
                        }
                    };
                }
            }.executeInParallel("detect_and_refine_fusion_genes-find-unaligned-ends-", threadCount);

            SequenceListBuilder sequenceListBuilder = FactoryManager.getInstance().getSequenceListFactory().createMultithreadedBuilder();
            tom.registerCleanupable(sequenceListBuilder);

            // LinkedHashMap keeps the breakpoints in merge order.
            Map<Integer, BreakPoint> indexedBaseBreakPoints = new LinkedHashMap<>();
            List<BreakPoint> unusedBreakPoints = new ArrayList<>();
            List<String> geneNamesMissingTranscripts = new ArrayList<>();

            // Offset added to every per-chromosome index. After each chromosome it becomes one
            // past the highest shifted sequence index: indexes 0..4 stay 0..4 and set the offset
            // to 5, so the next chromosome's 0..2 becomes 5..7 and the offset becomes 8. A
            // chromosome without sequences leaves the offset unchanged, because maxIndex starts at
            // indexAdder - 1.
            int indexAdder = 0;
            for (UnalignedEnds unalignedEnds : chromosomeUnalignedEnds) {
                int maxIndex = indexAdder - 1;
                for (BasicSequence sequence : unalignedEnds.getSequenceList().asIoListofBasicSequences()) {
                    // Each sequence is copied before re-annotation and added to the new builder,
                    // because the per-chromosome list is disposed right after this loop.
                    BasicSequence copy = FactoryManager.getInstance().getSequenceFactory().createBasicSequence(sequence);
                    int index = (Integer) copy.getAnnotation("INDEX");
                    int newIndex = indexAdder + index;
                    copy.addAnnotation("INDEX", newIndex);
                    if (newIndex > maxIndex) {
                        maxIndex = newIndex;
                    }
                    sequenceListBuilder.addSequence(copy);
                }
                tom.disposeClcObject(unalignedEnds.getSequenceList());

                unusedBreakPoints.addAll(unalignedEnds.getUnusedBreakPoints());
                geneNamesMissingTranscripts.addAll(unalignedEnds.getGeneNamesMissingTranscripts());

                // Breakpoint indexes are shifted by the same offset as this chromosome's sequence
                // INDEX annotations, so the two numberings stay aligned after the merge.
                for (Map.Entry<Integer, BreakPoint> entry : unalignedEnds.getIndexedBaseBreakPoints().entrySet()) {
                    int index = entry.getKey();
                    BreakPoint breakPoint = entry.getValue();
                    int newIndex = indexAdder + index;
                    indexedBaseBreakPoints.put(newIndex, breakPoint);
                }
                indexAdder = maxIndex + 1;
            }

            SequenceList sequenceList = sequenceListBuilder.finish();
            tom.deregisterCleanupable(sequenceListBuilder);
            return new UnalignedEnds(sequenceList, indexedBaseBreakPoints, unusedBreakPoints, geneNamesMissingTranscripts);
        } finally {
            tom.disposeAll();
        }
    }

    /**
     * @param alreadyExtractedHandler handles removal of duplicates that occur near exon boundaries.
     * @param isFirstPass             Determine if we are currently doing the first pass with known mRNA features, or the second
     *                                pass with de novo mRNA features.
     */
    private void findUnalignedEndsForChromosome(MatchTracklet tracklet, FeatureTracklet mrnaTracklet,
                                                UnalignedEndsBuilder builder,
                                                AlreadyExtractedHandlerForOneChr alreadyExtractedHandler,
                                                Chromosome chr, boolean isFirstPass) {
        // TrackOverlapIterator pairs each mRNA feature with the overlapping items of the one match
        // cursor passed in, which is why processTranscript reads the overlaps at list position 0.
        TrackCursor<Feature> mrnaCursor = mrnaTracklet.getCursor();
        TrackCursor<ScatteredLocalAlignment> matchCursor = tracklet.getCursor();
        // With fusion reads selected, reads without a Fusion annotation are dropped before
        // overlaps are computed.
        if (useFusionReads) {
            matchCursor = new FilteredTrackCursor(matchCursor);
        }

        TrackOverlapIterator<Feature> overlapIt = new TrackOverlapIterator<>(mrnaCursor, new TrackCursor[]{matchCursor});

        while (overlapIt.hasNext()) {
            TrackOverlapElement<Feature> transcript = overlapIt.next();
            processTranscript(chr, transcript, builder, alreadyExtractedHandler, isFirstPass);
        }
    }

    /**
     * Cursor over matches that yields only items whose read sequence has a Fusion annotation,
     * holding at most one looked-ahead item.
     */
    private static class FilteredTrackCursor implements TrackCursor<ScatteredLocalAlignment> {
        private final TrackCursor<ScatteredLocalAlignment> wrapped;
        private TrackItem<ScatteredLocalAlignment> next = null;

        public FilteredTrackCursor(TrackCursor<ScatteredLocalAlignment> wrapped) {
            this.wrapped = wrapped;
        }

        @Override
        public boolean hasNext() {
            // The looked-ahead item is kept until next() consumes it, so repeated hasNext calls do
            // not skip items.
            if (next != null) {
                return true;
            }

            // Items without the annotation are discarded; next stays null once the wrapped cursor
            // is exhausted.
            while (next == null && wrapped.hasNext()) {
                next = wrapped.next();
                if (next.get().getBasicSequence().hasAnnotation("Fusion")) {
                    return true;
                }
                next = null;
            }
            return false;
        }

        @Override
        public TrackItem<ScatteredLocalAlignment> next() {
            // hasNext fills the look-ahead, which is then cleared so that the following call
            // advances.
            if (hasNext()) {
                TrackItem<ScatteredLocalAlignment> tmp = next;
                next = null;
                return tmp;
            } else {
                throw new NoSuchElementException("Calling next on iterator with no next.");
            }
        }

        @Override
        public void close() {
            wrapped.close();
        }
    }

    private void processTranscript(Chromosome chr, TrackOverlapElement<Feature> transcript,
                                   UnalignedEndsBuilder builder,
                                   AlreadyExtractedHandlerForOneChr alreadyExtractedHandler,
                                   boolean isFirstPass) {
        TrackItem<Feature> trackItem = transcript.getItem();
        Feature transcriptFeature = trackItem.get();
        if (transcriptPredicate != null && !transcriptPredicate.test(transcriptFeature)) {
            return;
        }

        String geneName = transcriptFeature.getName();
        // Strand decides whether a read end counts as a BEGINNING or END breakpoint, so
        // transcripts without one are reported and skipped.
        if (transcriptFeature.getRegion().getStrand() == Region.STRAND_UNDEFINED) {
            postMessage("Could not handle '" + geneName + "' as strand was undefined.");
            return;
        }

        String transcriptId = TranscriptUtils.getTranscriptId(transcriptFeature);
        // Without a transcript id the gene name is recorded in the builder's missing-transcripts
        // list, which is carried into the merged result, and the transcript is skipped.
        if (transcriptId == null) {
            builder.recordMissingTranscript(geneName);
            postMessage("Could not find transcript id for: " + geneName);
            return;
        }

        String geneId = TranscriptUtils.getGeneIdOnTranscript(transcriptFeature);

        // Position 0 is the single match cursor passed in findUnalignedEndsForChromosome; the
        // unchecked cast relies on that cursor holding ScatteredLocalAlignment items.
        Iterator<TrackItem<?>> matches = transcript.getOverlappingItems().get(0);
        while (matches.hasNext()) {
            TrackItem<ScatteredLocalAlignment> ti = (TrackItem<ScatteredLocalAlignment>) matches.next();
            ScatteredLocalAlignment match = ti.get();

            addUnalignedEndsForReadOverlappingWithTranscript(chr, geneId, match, trackItem,
                    builder, alreadyExtractedHandler, isFirstPass);
        }
    }

    private void addUnalignedEndsForReadOverlappingWithTranscript(Chromosome chr, String geneId,
                                                                  ScatteredLocalAlignment match, TrackItem<Feature> trackItem,
                                                                  UnalignedEndsBuilder builder,
                                                                  AlreadyExtractedHandlerForOneChr alreadyExtractedHandler,
                                                                  boolean isFirstPass) {
        Feature transcriptFeature = trackItem.get();
        // Holds at most two results, the beginning result before the end result.
        Collection<ExtractUnalignedEndResult> extractUnalignedEndResults = extractUnalignedEnds(chr, match, transcriptFeature, geneId);
        for (ExtractUnalignedEndResult extractUnalignedEndResult : extractUnalignedEndResults) {
            BreakPointKey key = extractUnalignedEndResult.getBreakPointKey();
            int breakPoint = extractUnalignedEndResult.getBreakPoint();
            BreakPointPosition breakPointPosition = extractUnalignedEndResult.getBaseBreakPointPosition();

            // If we are executing the second pass looking at de novo mRNAs overlapping the chr,
            // we do not want to add completely new breakpoints on the chromosome not identified in the first pass
            if (!isFirstPass && !builder.baseBreakPointExists(key)) {
                // This returns rather than continues, so when the beginning result is rejected the
                // end result of the same read is dropped as well.
                return;
            }

            // Every accepted result registers its breakpoint and the overlapping transcript,
            // whether or not it is near an exon boundary; only results near a boundary go on to
            // add a sequence.
            builder.addBaseBreakPointIfNotExists(key, breakPoint, trackItem, breakPointPosition);
            Transcript ts = Transcript.fromFeature(transcriptFeature);
            builder.recordOverlappingTranscript(key, ts);

            // Only ends whose original breakpoint lies strictly within maxDistanceExon of a
            // boundary produce a sequence or a base-transcript record.
            if (extractUnalignedEndResult.isCloseToExonBoundary()) {
                // For keys that carry the position chosen in the extract methods, this selects the
                // beginning check for ends from extractUnalignedAtBeginning (BEGINNING on plus,
                // END on minus) and the end check otherwise.
                if ((ts.getRegion().getStrand() == Region.STRAND_PLUS && (key.getBreakPointPosition() == BreakPointPosition.BEGINNING)) ||
                        (ts.getRegion().getStrand() == Region.STRAND_MINUS && (key.getBreakPointPosition() == BreakPointPosition.END))) {
                    alreadyExtractedHandler.checkForAlreadyExtractedInBeginning(extractUnalignedEndResult, isFirstPass);
                } else {
                    alreadyExtractedHandler.checkForAlreadyExtractedInEnd(extractUnalignedEndResult, isFirstPass);
                }

                // When the handler has marked this result as already extracted, no second copy of
                // the sequence is added.
                if (!extractUnalignedEndResult.isAlreadyExtracted()) {
                    BasicSequence unalignedEndSequence = extractUnalignedEndResult.getUnalignedEndSequence();
                    addUnalignedEndSequence(key, unalignedEndSequence, builder, extractUnalignedEndResult.isBaseReadReversed());
                } else {
                    ExtractUnalignedEndResult fromExisting = extractUnalignedEndResult.getAlreadyExtractedUnalignedEndResult();
                    BreakPointKey otherBreakPointKey = fromExisting.getBreakPointKey();
                    // A duplicate under a different key means the same read end supports both
                    // breakpoints, so the transcript is also recorded at the earlier key.
                    if (!key.equals(otherBreakPointKey)) {
                        builder.recordBaseTranscriptAlsoAt(otherBreakPointKey, ts);
                        if (LOGGER.isTraceEnabled()) {
                            LOGGER.trace("Recording that transcript " + ts + " also applies to " + otherBreakPointKey);
                        }
                    } else {
                        LOGGER.trace("Skipping breakpoint at " + key + " since it has already been added");
                    }
                }

                // Recorded for every near-boundary result, whether or not it was a duplicate.
                builder.recordBaseTranscript(key, ts);
            }
        }
    }

    private void addUnalignedEndSequence(BreakPointKey key, BasicSequence unalignedEndSequence,
                                         UnalignedEndsBuilder builder, boolean baseReadReversed) {
        // The index is issued by the builder for this key; it is local to the chromosome and is
        // shifted during the merge in findUnalignedEnds.
        int index = builder.issueIndexFor(key);
        // Annotation edits on a ClcObject are bracketed by startNoUndoBlock and endNoUndoBlock.
        if (unalignedEndSequence instanceof ClcObject) {
            ((ClcObject) unalignedEndSequence).startNoUndoBlock();
        }
        unalignedEndSequence.addAnnotation("INDEX", index);
        // BASE_REVERSED stores the orientation of the child alignment that produced this end.
        unalignedEndSequence.addAnnotation("BASE_REVERSED", baseReadReversed);
        if (unalignedEndSequence instanceof ClcObject) {
            ((ClcObject) unalignedEndSequence).endNoUndoBlock();
        }

        builder.addUnalignedEndSequence(unalignedEndSequence);
    }

    private Collection<ExtractUnalignedEndResult> extractUnalignedEnds(Chromosome chr,
                                                                       ScatteredLocalAlignment match, Feature transcriptFeature,
                                                                       String geneId) {
        // Either extractor may return null, and a null result is left out.
        Collection<ExtractUnalignedEndResult> result = new ArrayList<>(2);
        ExtractUnalignedEndResult atBeginning = extractUnalignedAtBeginning(chr,
                match, transcriptFeature, geneId);
        if (atBeginning != null) {
            result.add(atBeginning);
        }
        ExtractUnalignedEndResult atEnd = extractUnalignedAtEnd(chr, match,
                transcriptFeature, geneId);
        if (atEnd != null) {
            result.add(atEnd);
        }
        return result;
    }

    /**
     * @return null if no unaligned end of interest
     */
    private ExtractUnalignedEndResult extractUnalignedAtBeginning(Chromosome chr,
                                                                  ScatteredLocalAlignment match,
                                                                  Feature transcriptFeature,
                                                                  String geneId) {
        // Starts from the first child alignment: its main start position is the genomic
        // breakpoint, and its match start is the number of read bases before the alignment.
        int childAlignmentIndex = 0;
        BasicLocalAlignment bla = match.getChildLocalAlignment(childAlignmentIndex);
        int matchStart = bla.getMatchStartPosition();
        int breakPoint = bla.getMainStartPosition();
        // A short dangling spliced segment is skipped; the breakpoint is then taken from the next child alignment.
        boolean includePartOfMatch = isMoveBreakpointDueToSplicing(match, bla, maxDistanceExon) && canMoveToNextChildAlignment(match);
        if (includePartOfMatch) {
            childAlignmentIndex++;
            BasicLocalAlignment nextLocalAlignment = match.getChildLocalAlignment(childAlignmentIndex);
            matchStart = nextLocalAlignment.getMatchStartPosition();
            breakPoint = nextLocalAlignment.getMainStartPosition();
        }
        Region.Strand strand = transcriptFeature.getRegion().getStrand();
        // On a plus-strand transcript the read's start lies at the transcript's BEGINNING; on a
        // minus-strand transcript it lies at the END.
        BreakPointPosition breakPointPosition = strand == Region.STRAND_PLUS ? BreakPointPosition.BEGINNING : BreakPointPosition.END;
        int closestExonBoundary = FusionGeneDetectionCommons.getClosestExonBoundary(breakPointPosition, breakPoint, transcriptFeature.getRegion());
        // Snapping is inclusive. With maxDistanceExon 5, breakpoint 1000 and boundary 1005 give
        // 1005 (a move of +5); boundary 1006 leaves 1000 (a move of 0).
        int adjustedBreakPoint = Math.abs(breakPoint - closestExonBoundary) <= maxDistanceExon ? closestExonBoundary : breakPoint;
        int referencePositionsToMove = adjustedBreakPoint - breakPoint;
        int adjustedMatchStart;
        // Without a child switch, the read start moves through the alignment's gap counts so that
        // indels are respected; after a switch, the shift is applied one to one.
        if (!includePartOfMatch) {
            adjustedMatchStart = adjustMatchBeginningByInsertions(bla, referencePositionsToMove);
        } else {
            adjustedMatchStart = matchStart + referencePositionsToMove;
        }

        // The unaligned end spans read positions [0, adjustedMatchStart).
        int lastPos = 0;
        int unalignedLength = adjustedMatchStart - lastPos;
        if (unalignedLength >= minimumLengthOfUnaligned) {
            // The result is kept only while the adjusted start stays inside the read.
            if (adjustedMatchStart < match.getBasicSequence().getLength()) {
                BasicSequence matchSequence = match.getBasicSequence();
                boolean isReversed = ReverseTools.isReversedAtChild(match, childAlignmentIndex);
                ExtractUnalignedEndResult result = new ExtractUnalignedEndResult(matchSequence, isReversed, Pair.of(lastPos, adjustedMatchStart),
                        chr.getName(), geneId, adjustedBreakPoint, breakPointPosition);
                // Closeness uses a strict comparison, so a breakpoint exactly maxDistanceExon away
                // is snapped but not marked close. In the 1000-to-1005 case with limit 5, the
                // result adds no sequence.
                result.setCloseToExonBoundary(Math.abs(breakPoint - closestExonBoundary) < maxDistanceExon);
                result.setMatchListIndex(match);
                return result;
            }
        }
        return null;
    }

    /**
     * For a paired alignment, index 1 must lie below getRightAlignmentIndex(); for any other
     * alignment, at least two children are needed.
     */
    private static boolean canMoveToNextChildAlignment(ScatteredLocalAlignment match) {
        if (match instanceof PairedEndLocalAlignment) {
            PairedEndLocalAlignment pela = (PairedEndLocalAlignment) match;
            return pela.getRightAlignmentIndex() > 1;
        } else {
            return match.getChildLocalAlignmentCount() > 1;
        }
    }

    /**
     * The move is given in reference positions and is converted to read positions before it is
     * added to the match start.
     */
    private int adjustMatchBeginningByInsertions(BasicLocalAlignment bla, int referencePositionsToMove) {
        IntegerIterator mainAlternatingResidueGapCountIterator = bla.getMainAlternatingResidueGapCountIterator();
        IntegerIterator matchAlternatingResidueGapCountIterator = bla.getMatchAlternatingResidueGapCountIterator();
        int matchPosCount = adjustMatch(referencePositionsToMove, mainAlternatingResidueGapCountIterator,
                matchAlternatingResidueGapCountIterator);
        return bla.getMatchStartPosition() + matchPosCount;
    }

    /**
     * Converts a move in reference positions into read positions, where counts alternate between
     * residues (positive) and gaps (negative). Example: reference [2, -2, 8], read [12], move 3.
     * The reference walk reaches column 12 with 10 residues and backs off 7 to column 5. The read
     * walk covers 12 columns, backs off 7 and returns 5, which includes the two inserted read
     * bases.
     */
    private int adjustMatch(int referencePositionsToMove,
                            IntegerIterator mainAlternatingResidueGapCountIterator,
                            IntegerIterator matchAlternatingResidueGapCountIterator) {
        // A negative move skips both loops and is returned unchanged; for example, -2 returns -2.
        int alignmentPosReference = 0;
        int alignmentPosMatch = 0;
        int referencePosCount = 0;
        // Because of the <=, a gap block right after exactly the move is also consumed: reference
        // [3, -2, 5] with move 3 ends at column 5, not 3.
        while (referencePosCount <= referencePositionsToMove) {
            if (!mainAlternatingResidueGapCountIterator.hasNext()) {
                // Running out of reference counts returns 0, so the read position stays put while
                // the caller still uses the snapped breakpoint.
                if (!hasLoggedEarlyExitDueToNoMoreMainResidueGapCounts) {
                    messageCallback.postMessage("Gave up adjusting breakpoint position due to lacking residues/gaps on reference");
                    hasLoggedEarlyExitDueToNoMoreMainResidueGapCounts = true;
                }
                // No further information on alignment. Refuse to move breakpoint by returning 0.
                return 0;
            }
            int nextReferenceOrGapCount = mainAlternatingResidueGapCountIterator.next();
            alignmentPosReference += Math.abs(nextReferenceOrGapCount);
            boolean notGap = nextReferenceOrGapCount > 0;
            if (notGap) {
                referencePosCount += nextReferenceOrGapCount;
            }
        }
        // Removes the reference residues overshot in the last block, so the column lies exactly
        // the move into the alignment.
        alignmentPosReference -= referencePosCount - referencePositionsToMove;
        int matchPosCount = 0;
        while (alignmentPosMatch < alignmentPosReference) {
            if (!matchAlternatingResidueGapCountIterator.hasNext()) {
                if (!hasLoggedEarlyExitDueToNoMoreMatchResidueGapCounts) {
                    messageCallback.postMessage("Gave up adjusting breakpoint position due to lacking residues/gaps on read");
                    hasLoggedEarlyExitDueToNoMoreMatchResidueGapCounts = true;
                }
                // No further information on alignment. Refuse to move breakpoint by returning 0.
                return 0;
            }
            int nextMatchOrGapCount = matchAlternatingResidueGapCountIterator.next();
            alignmentPosMatch += Math.abs(nextMatchOrGapCount);
            boolean notGap = nextMatchOrGapCount > 0;
            if (notGap) {
                matchPosCount += nextMatchOrGapCount;
            }
        }
        // Subtracts the read columns walked past the target column.
        matchPosCount -= alignmentPosMatch - alignmentPosReference;
        return matchPosCount;
    }

    /**
     * @return null if no valid unaligned end found for the match
     */
    private ExtractUnalignedEndResult extractUnalignedAtEnd(Chromosome chr, ScatteredLocalAlignment match,
                                                            Feature transcriptFeature, String geneId) {
        // Mirrors extractUnalignedAtBeginning from the last child alignment: its main end position
        // is the breakpoint, and the read bases after its match end are unaligned.
        int localAlignmentCount = match.getChildLocalAlignmentCount();
        int childAlignmentIndex = localAlignmentCount - 1;
        BasicLocalAlignment bla = match.getChildLocalAlignment(childAlignmentIndex);
        int matchEnd = bla.getMatchEndPosition();
        int breakPoint = bla.getMainEndPosition();

        // A short dangling spliced segment is skipped; the breakpoint is then taken from the previous child alignment.
        boolean includePartOfMatch = isMoveBreakpointDueToSplicing(match, bla, maxDistanceExon) && canMoveToPreviousChildAlignment(match);
        if (includePartOfMatch) {
            childAlignmentIndex--;
            BasicLocalAlignment secondLastAlignment = match.getChildLocalAlignment(childAlignmentIndex);
            matchEnd = secondLastAlignment.getMatchEndPosition();
            breakPoint = secondLastAlignment.getMainEndPosition();
        }

        Region.Strand strand = transcriptFeature.getRegion().getStrand();
        // The opposite of the beginning case: on a plus-strand transcript the read's end is the
        // transcript's END.
        BreakPointPosition breakPointPosition = strand == Region.STRAND_PLUS ? BreakPointPosition.END : BreakPointPosition.BEGINNING;
        int closestExonBoundary = FusionGeneDetectionCommons.getClosestExonBoundary(breakPointPosition, breakPoint, transcriptFeature.getRegion());
        int adjustedBreakPoint = Math.abs(breakPoint - closestExonBoundary) <= maxDistanceExon ? closestExonBoundary : breakPoint;
        int referencePositionsToMove = adjustedBreakPoint - breakPoint;

        int adjustedMatchEnd;
        if (!includePartOfMatch) {
            // The move is negated because the reversed counts walk leftwards. Snapping breakpoint
            // 5000 to 5002 gives move +2; adjustMatch receives -2 and returns -2, so a match end
            // of 80 becomes 82.
            adjustedMatchEnd = adjustMatchEndByInsertions(referencePositionsToMove, bla);
        } else {
            adjustedMatchEnd = matchEnd + referencePositionsToMove;
        }

        BasicSequence matchSequence = match.getBasicSequence();
        // The unaligned end spans [adjustedMatchEnd, read length); for example, length 100 and end
        // 82 give 18 bases.
        int lastPos = matchSequence.getLength();
        int unaligned = lastPos - adjustedMatchEnd;
        if (unaligned >= minimumLengthOfUnaligned) {
            // The result is kept only while some part of the read stays before the end.
            if (adjustedMatchEnd > 0) {
                boolean isReversed = ReverseTools.isReversedAtChild(match, childAlignmentIndex);
                ExtractUnalignedEndResult result = new ExtractUnalignedEndResult(matchSequence, isReversed,
                        Pair.of(adjustedMatchEnd, lastPos), chr.getName(), geneId, adjustedBreakPoint, breakPointPosition);
                result.setCloseToExonBoundary(Math.abs(breakPoint - closestExonBoundary) < maxDistanceExon);
                result.setMatchListIndex(match);
                return result;
            }
        }
        return null;
    }

    private int adjustMatchEndByInsertions(int referencePositionsToMove, BasicLocalAlignment bla) {
        // Both count lists are reversed so that adjustMatch walks from the alignment's far end
        // back towards its start.
        IntegerIterator mainAlternatingResidueGapCountIterator = new ReverseAlternatingResidueGapCountIterator(
                bla.getMainAlternatingResidueGapCountIterator());
        IntegerIterator matchAlternatingResidueGapCountIterator = new ReverseAlternatingResidueGapCountIterator(
                bla.getMatchAlternatingResidueGapCountIterator());
        int matchPosCount = adjustMatch(-1 * referencePositionsToMove, mainAlternatingResidueGapCountIterator,
                matchAlternatingResidueGapCountIterator);
        return bla.getMatchEndPosition() - matchPosCount;
    }

    /**
     * Reads the wrapped iterator to exhaustion in the constructor and replays its counts in
     * reverse order, so the wrapped iterator is left exhausted.
     */
    private static class ReverseAlternatingResidueGapCountIterator implements IntegerIterator {

        private final MutableIntIterator iterator;

        ReverseAlternatingResidueGapCountIterator(IntegerIterator iterator) {
            MutableIntList intList = IntLists.mutable.empty();
            while (iterator.hasNext()) {
                intList.add(iterator.next());
            }
            intList.reverseThis();
            this.iterator = intList.intIterator();
        }

        @Override
        public int next() {
            return iterator.next();
        }

        @Override
        public boolean hasNext() {
            return iterator.hasNext();
        }
    }

    /**
     * For a paired alignment, at least two children must lie at or after getRightAlignmentIndex();
     * for any other alignment, at least two children overall.
     */
    private static boolean canMoveToPreviousChildAlignment(ScatteredLocalAlignment match) {
        if (match instanceof PairedEndLocalAlignment) {
            PairedEndLocalAlignment pela = (PairedEndLocalAlignment) match;
            return pela.getChildLocalAlignmentCount() - pela.getRightAlignmentIndex() > 1;
        } else {
            return match.getChildLocalAlignmentCount() > 1;
        }
    }

    /**
     * A child counts as a dangling spliced piece only in a spliced alignment whose match length is
     * no greater than maxDistanceExon, for example a 4-base child with limit 5; the settings
     * assertion runs on every call.
     */
    private static boolean isMoveBreakpointDueToSplicing(ScatteredLocalAlignment match, BasicLocalAlignment bla, int maxDistanceExon) {
        FusionGeneSettings.assertUseMaxDistanceToExonAsMaxDanglingSplicedRead();
        return match instanceof SplicedLocalAlignment && bla.getMatchLength() <= maxDistanceExon;
    }

    private void postMessage(String message) {
        messageCallback.postMessage(message);
    }
}
