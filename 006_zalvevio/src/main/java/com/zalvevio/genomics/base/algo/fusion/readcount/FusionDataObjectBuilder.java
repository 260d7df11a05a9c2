/*
 * Collects split-read evidence for one candidate gene fusion and turns it into a FusionDataObject.
 * It builds three intron read counters: one over the 5' gene's introns, one over the 3' gene's
 * introns and one over the fusion transcripts' introns. Callers feed alignments to them through
 * the count methods, and build then reads out all three counts. The fusion intron with the most
 * reads gives a breakpoint on each original chromosome, and those breakpoints pick the
 * representative 5' and 3' transcripts whose intervals and names go into the result. Every count
 * call has to come before build, since build reads the counters once.
 */
package com.zalvevio.genomics.base.algo.fusion.readcount;

import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.datatypes.bioinformatics.rnascan.FusionChrCoordinateMapper;
import com.zalvevio.api.clc.datatypes.bioinformatics.rnascan.FusionDataObject;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region.Strand;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.RegionTools;
import com.zalvevio.api.genomics.genomics.base.fusion.util.Transcript;
import com.zalvevio.api.genomics.genomics.base.fusion.util.TranscriptUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntUnaryOperator;
import java.util.function.Predicate;

public class FusionDataObjectBuilder {
    private final String fivePrimeGeneName;
    private final String threePrimeGeneName;
    private final List<Feature> fivePrimeTranscripts;
    private final List<Feature> threePrimeTranscripts;
    private final String fivePrimeChromosomeName;
    private final String threePrimeChromosomeName;
    /**
     * The two gene counters are made with shouldCountAmbiguous true, so reads with several matches
     * still count; the fusion counter is made with false and counts only reads whose multi-match
     * count is 1.
     */
    private final IntronSupportingReadCountBuilder fivePrimeReadCounter;
    private final IntronSupportingReadCountBuilder threePrimeReadCounter;
    private final IntronSupportingReadCountBuilder fusionReadCounter;
    private final FusionChrCoordinateMapper fusionChrCoordinateMapper;
    /**
     * Both strands are read from the first transcript of each list, so neither list may be empty;
     * get(0) throws on an empty list before any counter for the fusion is made.
     */
    private final Strand fivePrimeStrand;
    private final Strand threePrimeStrand;

    public FusionDataObjectBuilder(String fivePrimeGeneName,
            String threePrimeGeneName,
            List<Feature> fivePrimeTranscripts,
            List<Feature> threePrimeTranscripts,
            List<Feature> fusionTranscripts,
            FusionChrCoordinateMapper fusionChrCoordinateMapper,
            String fivePrimeChromosomeName,
            String threePrimeChromosomeName,
            int distance,
            boolean exonSkipping) {
        this.fivePrimeGeneName = fivePrimeGeneName;
        this.threePrimeGeneName = threePrimeGeneName;
        this.fivePrimeTranscripts = fivePrimeTranscripts;
        this.threePrimeTranscripts = threePrimeTranscripts;

        // Each counter keeps the introns of its own transcripts as the known introns that observed
        // read gaps are later snapped onto.
        this.fivePrimeReadCounter = IntronSupportingReadCountBuilder.createFromTranscripts(fivePrimeTranscripts, distance, true);
        this.threePrimeReadCounter = IntronSupportingReadCountBuilder.createFromTranscripts(threePrimeTranscripts, distance, true);
        this.fivePrimeChromosomeName = fivePrimeChromosomeName;
        this.threePrimeChromosomeName = threePrimeChromosomeName;
        this.fusionChrCoordinateMapper = fusionChrCoordinateMapper;

        this.fivePrimeStrand = fivePrimeTranscripts.get(0).getRegion().getStrand();
        this.threePrimeStrand = threePrimeTranscripts.get(0).getRegion().getStrand();

        // With exon skipping, backsplicing introns are left out of the fusion read counter.
        if (!exonSkipping) {
            this.fusionReadCounter = IntronSupportingReadCountBuilder.createFromTranscripts(fusionTranscripts,
                                                                                            distance,
                                                                                            false);
        } else {
            // negate turns the backsplicing test into a keep filter, so only introns that do not
            // run backwards across the breakpoint become known fusion introns.
            this.fusionReadCounter = IntronSupportingReadCountBuilder.createFromTranscripts(fusionTranscripts,
                                                                                            distance,
                                                                                            false,
                                                                                            isBacksplicingPredicate(fusionChrCoordinateMapper, fivePrimeStrand).negate());
        }
    }

    /**
     * Maps the intron's start back to the 5' gene's original coordinate and its end to the 3'
     * gene's original coordinate. On the plus strand the intron is backsplicing when that 5'
     * position lies after the 3' one, e.g. 5000 against 4000; on the minus strand it is
     * backsplicing when the 5' position lies before the 3' one. Only the strand passed in, here
     * the 5' strand, decides the direction.
     */
    static Predicate<Interval> isBacksplicingPredicate(FusionChrCoordinateMapper fusionChrCoordinateMapper, Strand strand) {
        return (interval) -> {
            int firstPos = interval.getFirstPos().getMin();
            int lastPos = interval.getLastPos().getMax();
            int original5pPos = fusionChrCoordinateMapper.fusionPosToOriginal5pPos(firstPos);
            int original3pPos = fusionChrCoordinateMapper.fusionPosToOriginal3pPos(lastPos);
            if (strand == Strand.PLUS) {
                return original5pPos > original3pPos;
            } else {
                return original3pPos > original5pPos;
            }
        };
    }

    public void countFivePrimeReadsOnOriginalChr(MatchTracklet matchTracklet) {
        fivePrimeReadCounter.countReads(matchTracklet);
    }

    public void countFivePrimeReadsOnFusionChromosome(MatchTracklet matchTracklet,
                                                      Interval fusionPrimaryChrInterval,
                                                      IntUnaryOperator mapCoordinate) {
        fivePrimeReadCounter.countReads(matchTracklet, fusionPrimaryChrInterval, mapCoordinate);
    }

    public void countThreePrimeReadsOnOriginalChr(MatchTracklet matchTracklet) {
        threePrimeReadCounter.countReads(matchTracklet);
    }
    public void countThreePrimeReadsOnFusionChromosome(MatchTracklet matchTracklet,
                                                       Interval fusionPrimaryChrInterval,
                                                       IntUnaryOperator mapCoordinate) {
        threePrimeReadCounter.countReads(matchTracklet, fusionPrimaryChrInterval, mapCoordinate);
    }

    public void countFusionReads(MatchTracklet matchTracklet) {
        fusionReadCounter.countReads(matchTracklet);
    }

    /**
     * The 5' breakpoint is the start of the best supported fusion intron, mapped to 5' original
     * coordinates, or -1 when no fusion intron was counted. A plus-strand 5' transcript fits when
     * one of its introns starts there, and a minus-strand one fits when one ends there.
     */
    Feature computeMainFivePrimeTranscript(MapOfCounts<Interval> fusionReadCounts) {
        Interval fusionInterval = computeHighestSupportedFusionInterval(fusionReadCounts);
        int fivePrimeBreakPoint = fusionInterval == null ? -1 : fusionChrCoordinateMapper.fusionPosToOriginal5pPos(fusionInterval.getFirstPos().getMin());
        return computeMainTranscript(fivePrimeTranscripts, (t) -> transcriptSupportIntron(t, fivePrimeBreakPoint, fivePrimeStrand == Strand.MINUS));
    }

    /**
     * The 3' breakpoint is the end of the same best fusion intron, mapped to 3' original
     * coordinates, or -1. A plus-strand 3' transcript fits when one of its introns ends there, and
     * a minus-strand one fits when one starts there.
     */
    Feature computeMainThreePrimeTranscript(MapOfCounts<Interval> fusionReadCounts) {
        Interval fusionInterval = computeHighestSupportedFusionInterval(fusionReadCounts);
        int threePrimeBreakPoint = fusionInterval == null ? -1 : fusionChrCoordinateMapper.fusionPosToOriginal3pPos(fusionInterval.getLastPos().getMax());
        return computeMainTranscript(threePrimeTranscripts, (t) -> transcriptSupportIntron(t, threePrimeBreakPoint, threePrimeStrand == Strand.PLUS));
    }

    /**
     * Returns the fitting transcript with the smallest Transcript.getPriority value. When none
     * fits, for instance because the breakpoint is -1 and matches no intron boundary, it falls
     * back to the smallest value over the whole list. The final get throws NoSuchElementException
     * when the list is empty.
     */
    private static Feature computeMainTranscript(List<Feature> transcripts,
                                                 Predicate<? super Feature> compatibilityFilter) {
        Optional<Feature> filteredPrioritizedTranscript = transcripts
                .stream()
                .filter(compatibilityFilter)
                .min(Comparator.comparingLong(t -> Transcript.getPriority(t)));
        if (filteredPrioritizedTranscript.isPresent()) {
            return filteredPrioritizedTranscript.get();
        }

        return transcripts
                .stream()
                .min(Comparator.comparingLong(t -> Transcript.getPriority(t)))
                .get();
    }

    /**
     * Looks only at counted introns that the mapper marks as fusion introns and returns the one
     * with the highest count. Starting at Integer.MIN_VALUE lets even a count of 0 win. Because
     * the test is a strict >, the first interval in iteration order wins a tie. The result is null
     * when no fusion intron was counted.
     */
    Interval computeHighestSupportedFusionInterval(MapOfCounts<Interval> fusionReadCounts) {
        int maxReadCount = Integer.MIN_VALUE;
        Interval argMaxReadCount = null;
        for (Map.Entry<Interval, Integer> e : fusionReadCounts) {
            Interval intronInterval = e.getKey();
            boolean isFusionIntron = fusionChrCoordinateMapper.isFusionInterval(intronInterval);
            if (isFusionIntron && e.getValue() > maxReadCount) {
                maxReadCount = e.getValue();
                argMaxReadCount = intronInterval;
            }
        }

        return argMaxReadCount;
    }

    // left: the intron must end at position, otherwise it must start there
    private boolean transcriptSupportIntron(Feature transcript, int position, boolean left) {
        // The holes between a transcript's intervals are its introns; when the helper returns null
        // the transcript has no introns to test and cannot fit.
        Region holesAsRegion = RegionTools.getHolesAsRegion(transcript.getRegion());
        if (holesAsRegion == null) {
            return false;
        }

        // The loop stops at the first intron whose chosen end equals the breakpoint; with left
        // true it compares the intron's last position, otherwise its first.
        for (Interval transcriptIntron : holesAsRegion) {
            if (left) {
                if (transcriptIntron.getLastPos().getMax() == position) {
                    return true;
                }
            } else if (transcriptIntron.getFirstPos().getMax() == position) {
                return true;

            }
        }

        return false;
    }

    public FusionDataObject build() {
        // Each counter's build snaps its observed introns onto known transcript introns. The
        // fusion counts then drive both transcript choices, so both breakpoints come from one
        // intron.
        MapOfCounts<Interval> fivePrimeReadCounts = fivePrimeReadCounter.build();
        MapOfCounts<Interval> threePrimeReadCounts = threePrimeReadCounter.build();
        MapOfCounts<Interval> fusionReadCounts = fusionReadCounter.build();

        // The canonical transcript is the chosen transcript's region intervals, copied in iterator
        // order.
        List<Interval> canonicalFivePrimeTranscript = new ArrayList<>();
        Feature mainFivePrimeTranscript = computeMainFivePrimeTranscript(fusionReadCounts);
        String fivePrimeTranscriptName = TranscriptUtils.getTranscriptName(mainFivePrimeTranscript);
        mainFivePrimeTranscript
                .getRegion()
                .getIntervalIterator()
                .forEachRemaining(canonicalFivePrimeTranscript::add);

        List<Interval> canonicalThreePrimeTranscript = new ArrayList<>();
        Feature mainThreePrimeTranscript = computeMainThreePrimeTranscript(fusionReadCounts);
        String threePrimeTranscriptName = TranscriptUtils.getTranscriptName(mainThreePrimeTranscript);

        mainThreePrimeTranscript
                .getRegion()
                .getIntervalIterator()
                .forEachRemaining(canonicalThreePrimeTranscript::add);

        // The strands passed here are those of the first transcripts in each list, not of the
        // chosen transcripts.
        return new FusionDataObject(canonicalFivePrimeTranscript,
                canonicalThreePrimeTranscript,
                fivePrimeTranscriptName,
                threePrimeTranscriptName,
                fivePrimeGeneName,
                threePrimeGeneName,
                fivePrimeChromosomeName,
                threePrimeChromosomeName,
                fivePrimeReadCounts,
                threePrimeReadCounts,
                fusionReadCounts,
                fusionChrCoordinateMapper,
                fivePrimeStrand,
                threePrimeStrand
        );
    }
}
