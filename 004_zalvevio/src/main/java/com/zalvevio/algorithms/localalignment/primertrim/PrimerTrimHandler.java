/*
 * Trims primer sequence from both ends of each aligned read, one chromosome at a time, and queues
 * the trimmed alignments for realignment. For each child alignment, computeTrim finds a
 * trimmed-region feature just outside the match and looks up the primer dimers with the same id
 * and strand. It compares their sequences with the aligned bases to decide how much to cut, and
 * cuts keepLength bases when none match. Each matching dimer is counted per chromosome, and
 * finishTracklet writes these counts into a "(used)" output track. startChromosome must precede a
 * chromosome's alignments, and setRealignmentQueue must be called before any alignment yields a
 * result.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.base.bioinformatics.cloning.SequenceEnd;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.MapOfCounts;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandler;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentInfo;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.Realignment;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.RealignmentQueue;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.TrimPoints;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.TrackFactory;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackType;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTrackletBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.interval.Interval;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;

/**
 * Trims primer sequences from the ends of aligned reads, queues the trimmed alignments for realignment and records
 * how often each primer dimer was used.
 */
final class PrimerTrimHandler implements LocalAlignmentHandler {
    private static final FactoryManager factoryManager = FactoryManager.getInstance();
    private static final TrackFactory trackFactory = factoryManager.getTrackFactory();
    private FeatureTrack primerSequences;
    private PrimerDimerIndex primerDimers;
    private FeatureTrackBuilder trackBuilder;
    private FeatureTrackletBuilder trackletBuilder;
    /**
     * Counts per dimer feature for the current chromosome only; they are cleared after each
     * tracklet is written.
     */
    private MapOfCounts<Feature> useCounts = MapOfCounts.createEmpty();
    private RealignmentQueue queue;
    private LocalAlignmentTrimData trimmer;
    /**
     * Number of bases cut at an end when a primer feature is found there but no dimer sequence
     * matches.
     */
    private int keepLength;

    public PrimerTrimHandler(FeatureTrack primerSequences, int keepLength, FeatureFactory featureFactory) {
        this.primerSequences = primerSequences;
        this.keepLength = keepLength;
        // The output track takes the input name with " (used)" appended and uses the same genome.
        this.trackBuilder = trackFactory.createFeatureTrackBuilder(primerSequences.getName() + " (used)", primerSequences.getGenome());
        trimmer = new LocalAlignmentTrimData(featureFactory);
    }

    public void startChromosome(Chromosome chr) {
        // Writes the previous chromosome's counts before the builder is replaced; on the first
        // call there is no builder, so nothing is written.
        finishTracklet();
        trackletBuilder = trackFactory.createFeatureTrackletBuilder(chr);
        FeatureTracklet primerSequences = this.primerSequences.getTracklet(chr);
        // The dimer index is rebuilt from this chromosome's primer tracklet.
        primerDimers = new PrimerDimerIndex(primerSequences);
    }

    private void finishTracklet() {
        if (trackletBuilder != null) {
            for (Map.Entry<Feature, Integer> f : useCounts) {
                Feature annotated = new Feature(f.getKey());
                // Each output feature records how many read ends matched that dimer on this
                // chromosome.
                annotated.addAnnotation("Reads unaligned", f.getValue());
                trackletBuilder.add(annotated);
            }
            trackBuilder.add(trackletBuilder.finish());
            // Clearing here keeps counts from spilling into the next chromosome.
            useCounts.clear();
        }
    }

    /**
     * Returns trim points that keep only the bases between the primer ends, or null when nothing
     * would remain.
     */
    private TrimPointsWithAnnotations computeTrim(LocalCursor aln) {
        BasicSequence s = aln.matchSequence();
        Feature f = findPrimerFeature(aln, SequenceEnd.FIVE_PRIME);
        // The keep bounds start as the whole match and only move inward.
        int trimStart = aln.matchStart(), trimEnd = aln.matchEnd();
        int keepStart = trimStart;
        int keepEnd = trimEnd;
        if (f != null) {
            for (Feature dimer : primerDimers.featuresFor(f)) {
                Object[] primerSeqs = dimer.getAnnotation("Sequence");
                if (primerSeqs.length != 1) {
                    continue;
                }
                String primerSeq = (String) primerSeqs[0];
                // Compares at most the primer length, clipped to the match. Example: match 10..100
                // and a 20-base primer compare 10..30 with the primer's first 20 bases; match
                // 10..25 compares 10..25 with its first 15 bases.
                int primerEnd = Math.min(trimEnd, trimStart + primerSeq.length());
                byte[] alnSyms = s.getSymbols(trimStart, primerEnd);
                byte[] primerSyms = AlphabetTools.convertToBytes(primerSeq.substring(0, primerEnd - trimStart),
                    AlphabetTools.getDnaAlphabet());
                if (Arrays.equals(alnSyms, primerSyms)) {
                    // The first matching dimer wins, and the kept part starts right after the
                    // primer.
                    keepStart = trimStart + primerSyms.length;
                    markUsed(dimer);
                    break;
                }
            }
            if (keepStart == trimStart) {
                // A primer feature was found but no dimer matched, so a fixed keepLength bases are
                // cut instead.
                keepStart = trimStart + keepLength;
            }
        }
        f = findPrimerFeature(aln, SequenceEnd.THREE_PRIME);
        if (f != null) {
            for (Feature dimer : primerDimers.featuresFor(f)) {
                Object[] primerSeqs = dimer.getAnnotation("Sequence");
                if (primerSeqs.length != 1) {
                    continue;
                }
                String primerSeq = (String) primerSeqs[0];
                // Mirrors the 5' case using the primer's last bases. Example: match 10..100 and a
                // 20-base primer compare 80..100 with the last 20 bases, giving keepEnd 80.
                int primerStart = Math.max(trimStart, trimEnd - primerSeq.length());
                byte[] alnSyms = s.getSymbols(primerStart, trimEnd);
                byte[] primerSyms =
                  AlphabetTools.convertToBytes(primerSeq.substring(primerSeq.length() - (trimEnd - primerStart),
                    primerSeq.length()), AlphabetTools.getDnaAlphabet());
                if (Arrays.equals(alnSyms, primerSyms)) {
                    keepEnd = primerStart;
                    markUsed(dimer);
                    break;
                }
            }
            if (keepEnd == trimEnd) {
                // Same fallback at the 3' end.
                keepEnd = trimEnd - keepLength;
            }
        }
        // Example: match 10..100 with the fallback of keepLength 50 at both ends gives keepStart
        // 60 and keepEnd 50, so null is returned.
        if (keepEnd <= keepStart) {
            return null;
        }
        // Converts the keep range from match coordinates into trim points for this cursor.
        return TrimPointsWithAnnotations.of(TrimPoints.fromMatchPos(aln, keepStart, keepEnd));
    }

    private void markUsed(Feature dimer) {
        // A dimer is counted once for each read end where it matched.
        useCounts.add(dimer, 1);
    }

    /**
     * Finds a trimmed-region feature with a single PrimerId that covers the base just outside the
     * match at the given end. Returns null when the match touches the sequence edge or no such
     * feature exists.
     */
    private static Feature findPrimerFeature(LocalCursor aln, SequenceEnd primerEnd) {
        BasicSequence s = aln.matchSequence();
        final Interval primerLoc;
        if (primerEnd == SequenceEnd.FIVE_PRIME) {
            int ms = aln.matchStart();
            if (ms == 0) {
                return null;
            }
            // One-base interval directly before the match start.
            primerLoc = Interval.createSimple(ms - 1, ms);
        } else {
            int me = aln.matchEnd();
            if (me == s.getLength()) {
                return null;
            }
            // One-base interval directly after the match end.
            primerLoc = Interval.createSimple(me, me + 1);
        }
        Region lookFor = new Region(primerLoc);
        Feature primerFeat = null;
        Iterator<Feature> it = s.getFeatureIterator(FeatureTypes.TRIMMED_REGION);
        while (it.hasNext()) {
            Feature f = it.next();
            Region r = f.getRegion();
            // 5' primers must be on the plus strand and 3' primers on the minus strand. A feature
            // with zero or several ids is passed over and the search continues.
            if (isPrimerSide(primerEnd, r) && r.isIntersecting(lookFor)) {
                Object[] ids = f.getAnnotation("PrimerId");
                if (ids.length == 1) {
                    primerFeat = f;
                    break;
                }

            }
        }
        return primerFeat;
    }

    private static boolean isPrimerSide(SequenceEnd primerEnd, Region r) {
        Region.Strand s = r.getStrand();
        return (primerEnd == SequenceEnd.FIVE_PRIME && s == Region.Strand.PLUS) || (primerEnd == SequenceEnd.THREE_PRIME
          && s == Region.Strand.MINUS);
    }

    FeatureTrack buildTrack() {
        finishTracklet();
        // Flushes the last chromosome's counts before finishing; the track type is taken from the
        // input track.
        return trackBuilder.finish((FeatureTrackType) primerSequences.getTrackType());
    }

    @Override public int getRoundCount() {
        // A single pass over the alignments is requested.
        return 1;
    }

    @Override public void startScatteredLocalAlignment(ScatteredLocalAlignment aln, ReadGroup rg, int roundIndex) {
        // Binds the trim data to this alignment before its children arrive.
        trimmer.setScatteredLocalAlignment(aln);
    }

    @Override public void handleChildAlignment(LocalAlignmentInfo info, int roundIndex) {
        LocalCursor aln = info.getLocalCursor();
        // computeTrim returns null when nothing would remain, and that null is passed to the
        // trim data as is.
        trimmer.setTrimInfo(info.getChildIndex(), aln, computeTrim(aln));
    }

    @Override public void endScatteredLocalAlignment(ScatteredLocalAlignment aln, ReadGroup rg, int roundIndex) {
        // Null means no realigned result was produced, so nothing is queued.
        ScatteredLocalAlignment finished = trimmer.getRealignedSla();
        if (finished != null) {
            Realignment r = new Realignment(finished, rg);
            // Requires setRealignmentQueue to have been called earlier.
            queue.offer(r);
        }
    }

    public void setRealignmentQueue(RealignmentQueue realignments) {
        this.queue = realignments;
    }
}
