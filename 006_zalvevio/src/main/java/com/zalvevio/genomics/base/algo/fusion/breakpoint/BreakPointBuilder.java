package com.zalvevio.genomics.base.algo.fusion.breakpoint;

import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.api.genomics.genomics.base.fusion.util.BreakPointPosition;
import com.zalvevio.api.genomics.genomics.base.fusion.util.Transcript;
import com.zalvevio.api.genomics.genomics.base.fusion.util.TranscriptUtils;
import com.zalvevio.genomics.base.algo.fusion.fusion.SequenceComplexityEvaluator;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.NavigableSet;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

/**
 * Collects the transcripts of one breakpoint and produces a BreakPoint. When only de novo
 * transcripts matched, it builds novel mRNAs by cutting an annotated overlapping exon at the
 * breakpoint.
 */
public final class BreakPointBuilder {
    
    /**
     * Length of the window used as argument to the 
     * sequence complexity evaluator.
     */
    private static final int WINDOW_SIZE_FOR_COMPLEXITY_EVAL = 50;
    
    /**
     * Returned by finish() when no transcript was added. It has no transcripts, so
     * getTranscriptWithHighestScore throws on it.
     */
    public static final BreakPoint DISCARD_BREAKPOINT = new BreakPoint(
        "", "", -1, Strand.PLUS, new Region(0, 0),
        BreakPointPosition.BEGINNING, Collections.emptyList(), false
    );

    private final String geneId;
    private final String chromosome;
    private final int breakPoint;
    private final Strand strand;
    private final Region region;
    private final BreakPointPosition breakPointPosition;
    /**
     * Insertion-ordered sets, so adding the same transcript twice has no effect.
     */
    private final Set<Transcript> transcripts = new LinkedHashSet<>();
    private final Set<Transcript> overlappingTranscripts = new LinkedHashSet<>();
    private final Optional<SequenceComplexityEvaluator> complexityEvaluator;
    
    /**
     * Null indicates complexity has not yet been queried,
     * TRUE indicates low complexity (no novel mRNA is needed), 
     * FALSE otherwise.
     */
    private Boolean isLowComplexityCache = null;
    
    public BreakPointBuilder(
        String geneId,
        String chromosome,
        int breakPoint,
        Strand strand,
        Region region,
        BreakPointPosition breakPointPosition,
        Optional<SequenceComplexityEvaluator> complexityEvaluator
    ) {
        this.geneId = geneId;
        this.chromosome = chromosome;
        this.breakPoint = breakPoint;
        this.strand = strand;
        this.region = region;
        this.breakPointPosition = breakPointPosition;
        this.complexityEvaluator = complexityEvaluator;
    }

    public void addTranscript(Transcript transcript) {

        transcripts.add(transcript);
    }

    public void addOverlappingTranscript(Transcript transcript) {

        overlappingTranscripts.add(transcript);
    }

    /**
     * finish() changes the transcripts set (removes de novo ones, may add novel ones). Later calls
     * to finish, isUnused or createNovelTranscript see the changed set.
     */
    public BreakPoint finish() {

        if (this.transcripts.isEmpty()) {
            return DISCARD_BREAKPOINT;
        }

        Set<Transcript> deNovoTranscripts = this.transcripts.stream()
            .filter(Transcript::isDeNovoTranscript)
            .collect(Collectors.toSet());
        this.transcripts.removeAll(deNovoTranscripts);
        
        // The breakpoint is exotic when only de novo transcripts had matched; it then gets
        // synthesised transcripts that keep all other exons.
        boolean isExotic = this.transcripts.isEmpty();
        if (isExotic) {
            // construct novel transcripts that start/end in this breakpoint.
            // construction of mRNAs here is for use in downstream algos
            // later, createNovelMrnasForBreakpoint is used to compute the novel mRNA corresponding only to the current breakpoint
            for (Feature f : createNovelMrnasForUseInDownstreamAlgos()) {
                this.transcripts.add(Transcript.fromFeature(f));
            }
        }
        
        // Reached when the breakpoint is exotic and no mRNA could be built, e.g. low complexity or
        // no annotated exon beyond the breakpoint.
        if (this.transcripts.isEmpty()) {
            throw new IllegalStateException("Breakpoint " 
                + chromosome + " " + geneId + " " + breakPoint + " did not match with"
                + " transcripts " + deNovoTranscripts);
        }
        
        return new BreakPoint(
            geneId,
            chromosome,
            breakPoint,
            strand,
            region,
            breakPointPosition,
            transcripts,
            isExotic
        );
    }
    
    /**
     * This may query the complexity evaluator, but at most once per builder because the result is
     * cached.
     */
    public boolean isUnused() {
        return this.transcripts.isEmpty() && !createNovelTranscript().isPresent();
    }
    
    /**
     * Returns a new transcript corresponding to this breakpoint, if the breakpoint is <b>not</b> used yet
     */
    public Optional<Feature> createNovelTranscript() {
        // Any added transcript, even a de novo one before finish(), suppresses the novel
        // transcript.
        if (!transcripts.isEmpty()) {
            return Optional.empty();
        }
        List<Feature> novelMrnasForBreakpoint = createNovelMrnasForBreakpoint();
        // Only the first of possibly several single-exon mRNAs is returned.
        return novelMrnasForBreakpoint.isEmpty() ? Optional.empty() : Optional.of(novelMrnasForBreakpoint.get(0));
    }
    
    /**
     * Returns new mRNAs consisting only of the exon cut at this particular breakpoint.
     * May return empty list if no novel mRNAs can be constructed.
     */
    private List<Feature> createNovelMrnasForBreakpoint() {
        return createNovelMrnas(true);
    }
    
    /**
     * Returns new mRNAs corresponding to this breakpoint, keeping the
     * remaining exons of the original overlapping transcripts.<br/> 
     * May return empty list if no novel mRNAs can be constructed.
     */
    private List<Feature> createNovelMrnasForUseInDownstreamAlgos() {
        return createNovelMrnas(false);
    }
    
    private boolean isLowComplexity() {
        // The evaluator is queried at most once. A missing evaluator counts as not low complexity.
        if (this.isLowComplexityCache == null) {
            if (this.complexityEvaluator.isPresent()) {
                // The window starts at the breakpoint when the exon start is moved; otherwise it
                // starts 50 bases before it. Breakpoint 1000 gives 1000 or 950.
                int start = doModifyStartOfExon() ? breakPoint : (breakPoint - WINDOW_SIZE_FOR_COMPLEXITY_EVAL);
                if (this.complexityEvaluator.get().isLowComplexity(chromosome, start)) {
                    this.isLowComplexityCache = true;
                } else {
                    this.isLowComplexityCache = false;
                }
            } else {
                this.isLowComplexityCache = false;
            }
        }
        return this.isLowComplexityCache;
    }
    
    /**
     * The lowest exon coordinate is moved for BEGINNING on the plus strand or END on the minus
     * strand. The other two combinations move the exon end.
     */
    private boolean doModifyStartOfExon() {
        boolean needsNovelSpliceAcceptor = this.breakPointPosition == BreakPointPosition.BEGINNING;
        boolean needsNovelSpliceDonor = !needsNovelSpliceAcceptor;
        boolean modifyStartOfExon = 
            (needsNovelSpliceAcceptor && this.strand == Strand.PLUS) ||
            (needsNovelSpliceDonor && this.strand == Strand.MINUS);
        return modifyStartOfExon;
    }
    
    private List<Feature> createNovelMrnas(boolean singleExon) {
        
        // Suppresses all novel mRNAs, so finish() throws for an exotic breakpoint here.
        if (this.isLowComplexity()) {
            // do not create any transcripts for this breakpoint
            return Collections.emptyList();
        }
        
        List<Feature> novelMrnas = CreateList.of();
        // Only annotated (not de novo) overlapping transcripts serve as templates.
        Set<Transcript> originalOverlappingTranscripts = overlappingTranscripts.stream()
            .filter(t -> !t.isDeNovoTranscript())
            .collect(Collectors.toSet());
        
        // Sorted starts and ends of all template exons, for the nearest-neighbour lookups below.
        NavigableSet<Integer> exonStarts = new TreeSet<>();
        for (Transcript t: originalOverlappingTranscripts) {
            for (Interval exon: t.getRegion()) {
                exonStarts.add(exon.getFirstPos().getMin());
            }
        }
        
        NavigableSet<Integer> exonEnds = new TreeSet<>();
        for (Transcript t: originalOverlappingTranscripts) {
            for (Interval exon: t.getRegion()) {
                exonEnds.add(exon.getLastPos().getMax());
            }
        }
        
        // Create novel transcripts as follows:
        // 1) If the exon start is to be modified, find the nearest original exon end at or after the breakpoint
        // 2) Otherwise, find the nearest original exon start at or before the breakpoint
        // 3) For each original transcript having such an exon, create a synthetic transcript in which
        //    that exon is cut at the breakpoint (keeping only that exon if singleExon is set)
        
        if (doModifyStartOfExon()) {
            // Case 1)
            Integer nextExonEnd = exonEnds.ceiling(breakPoint);
            // Example: breakpoint 1000 with exon ends {950, 1200, 1500} picks 1200, and every
            // template exon ending at 1200 becomes 1000..1200.
            if (nextExonEnd != null 
                && nextExonEnd != breakPoint // 1-base annotations for startpos < endpos there is always a gap of at least size 1
                )
            {
                for (Transcript t: originalOverlappingTranscripts) {
                    boolean isNewTranscript = false;
                    List<Interval> newRegion = CreateList.of();

                    for (Interval exon: t.getRegion()) {
                        boolean isNewExon = false;
                        Interval newExon = exon;
                        // Every template with an exon ending at that coordinate is cut, whatever
                        // that exon's start.
                        if (exon.getLastPos().getMax() == nextExonEnd) {
                            newExon = Interval.createSimple(breakPoint, nextExonEnd, t.getRegion().getStrand());
                            isNewTranscript = true;
                            isNewExon = true;
                        }

                        // With singleExon only the cut exon is kept. Otherwise all exons stay in
                        // order, with the cut one replaced.
                        if ((isNewExon && singleExon) || !singleExon) {
                            newRegion.add(newExon);
                        }
                    }
                    
                    if (isNewTranscript) {
                        novelMrnas.add(transcriptFromRegion(newRegion));
                    }
                }
            }
        } else {
            // Case 2)
            Integer previousExonStart = exonStarts.floor(breakPoint);
            // Example: breakpoint 1000 with exon starts {800, 900, 1100} picks 900, and every
            // template exon starting at 900 becomes 900..1000.
            if (previousExonStart != null
                && previousExonStart != breakPoint // 1-base annotations for startpos < endpos there is always a gap of at least size 1
                )
            {
                for (Transcript t: originalOverlappingTranscripts) {
                    boolean isNewTranscript = false;
                    List<Interval> newRegion = CreateList.of();

                    for (Interval exon: t.getRegion()) {
                        boolean isNewExon = false;
                        Interval newExon = exon;
                        if (exon.getFirstPos().getMin() == previousExonStart) {
                            newExon = Interval.createSimple(previousExonStart, breakPoint, t.getRegion().getStrand());
                            isNewTranscript = true;
                            isNewExon = true;
                        }

                        if ((isNewExon && singleExon) || !singleExon) {
                            newRegion.add(newExon);
                        }
                    }

                    if (isNewTranscript) {
                        novelMrnas.add(transcriptFromRegion(newRegion));
                    }
                }
            }
        }
        
        return novelMrnas;
    }
    
    private Feature transcriptFromRegion(List<Interval> newRegion) {
        Region region = new Region(newRegion);
        String uniqueName = chromosome + "-" + geneId + "-" + breakPoint + "-" + breakPointPosition + "-" + transcripts.size();
        // Long.MAX_VALUE makes TranscriptComparator sort novel transcripts after every annotated
        // one.
        long lowPriority = Long.MAX_VALUE;
        List<ClcKeyValue> annotations = CreateList.of(
            new ClcKeyValue("transcript_id", uniqueName),
            new ClcKeyValue("ID", uniqueName),
            new ClcKeyValue("Parent", geneId),
            new ClcKeyValue("Priority", Long.valueOf(lowPriority)),
            // Marker for the fact that this transcript is de novo
            new ClcKeyValue("DETECT_FUSION_GENES_DENOVO", "")
        );
        return new Feature(
            uniqueName, 
            region,
            FeatureTypes.MRNA,
            annotations
        );
    }

    /**
     * Gene id, chromosome name and strand are all taken from the matched mRNA feature.
     */
    public static BreakPointBuilder fromMrnaMatch(
        int breakPoint,
        TrackItem<Feature> feature,
        BreakPointPosition breakPointPosition,
        Optional<SequenceComplexityEvaluator> complexityEvaluator
    ) {

        String geneId = TranscriptUtils.getGeneIdOnTranscript(feature.get());
        String chromosome = feature.getTracklet().getChromosome().getName();
        Strand strand = feature.get().getRegion().getStrand();
        // A single-base region at the breakpoint, on the feature's strand.
        Region region = new Region(breakPoint, breakPoint, strand);

        return new BreakPointBuilder(
            geneId,
            chromosome,
            breakPoint,
            strand,
            region,
            breakPointPosition,
            complexityEvaluator
        );
    }

}
