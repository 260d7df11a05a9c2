/*
 * Trims primer-dimer sequence from both ends of each read in a scattered local alignment and
 * counts which primer-dimer features were used. For each child alignment it looks one base outside
 * the matched part for a trimmed-region feature with a PrimerId. It then compares that primer's
 * dimers, by their "Sequence" annotation, with the read's matched bases at that end. A matching
 * dimer trims its length; if none matches, a fixed overflow amount is trimmed. Trim points go into
 * shared LocalAlignmentTrimData, and realigned results are queued at each alignment's end.
 * chromosomeStart must precede child handling, and setRealignmentQueue must precede
 * endScatteredLocalAlignment.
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
import java.util.Set;

/**
 * Handler that does the trimming of primer dimers
 *
 */
final class PrimerDimerLocalAlignmentHandler implements LocalAlignmentHandler {
    private static final FactoryManager FACTORY_MANAGER = FactoryManager.getInstance();
    private static final TrackFactory TRACK_FACTORY = FACTORY_MANAGER.getTrackFactory();
    private FeatureTrack primerDimersTrack;
    private PrimerDimers primerDimers;
    private FeatureTrackBuilder featureTrackBuilder;
    private FeatureTrackletBuilder featureTrackletBuilder;
    /**
     * Counts, per primer-dimer feature, how many reads it trimmed on the current chromosome;
     * cleared after every flush.
     */
    private MapOfCounts<Feature> usedFeatures = MapOfCounts.createEmpty();
    private RealignmentQueue realignmentQueue;
    private LocalAlignmentTrimData data;
    /**
     * Bases cut from an end when a primer sits next to the match but none of its dimers match the
     * read there.
     */
    private int primerOverflowTrim; // how much to trim if the primer dimer does not match the read

    public PrimerDimerLocalAlignmentHandler(FeatureTrack primerDimersTrack, int primerOverflowTrim, FeatureFactory featureFactory) {
        this.primerDimersTrack = primerDimersTrack;
        this.primerOverflowTrim = primerOverflowTrim;
        // The output track takes the input track's name plus " (used)" and its genome;
        // flushUsedFeatures adds one tracklet to it per chromosome.
        featureTrackBuilder = TRACK_FACTORY.createFeatureTrackBuilder(primerDimersTrack.getName() + " (used)", primerDimersTrack.getGenome());
        this.data = new LocalAlignmentTrimData(featureFactory);
    }

    /**
     * Flushing before the tracklet builder is replaced keeps each count on the chromosome where it
     * was gathered.
     */
    public void chromosomeStart(Chromosome c) {
        flushUsedFeatures();
        featureTrackletBuilder = TRACK_FACTORY.createFeatureTrackletBuilder(c);
        FeatureTracklet primerDimersTracklet = primerDimersTrack.getTracklet(c);
        primerDimers = new PrimerDimers(primerDimersTracklet);
    }

    private void flushUsedFeatures() {
        // The builder is null until the first chromosome starts, so an early flush writes nothing.
        if (featureTrackletBuilder != null) {
            for (Iterator iterator = this.usedFeatures.iterator(); iterator.hasNext();) {
                Map.Entry<Feature, Integer> e = (Map.Entry<Feature, Integer>) iterator.next();
                // A new Feature built from the used one carries its count as the "Reads unaligned"
                // annotation.
                Feature feature = new Feature(e.getKey());
                feature.addAnnotation("Reads unaligned", e.getValue());
                featureTrackletBuilder.add(feature);
            }
            featureTrackBuilder.add(featureTrackletBuilder.finish());
            this.usedFeatures.clear();
        }
    }

    /**
     * Gets match-coordinate trim points by moving the start past a matching 5' dimer and the end
     * back before a matching 3' dimer. Returns null when the two trims meet or cross, e.g.
     * matchStart 0, matchEnd 10 and an overflow trim of 6 on both ends gives start 6 and end 4.
     */
    private TrimPointsWithAnnotations findTrimPoints(LocalCursor localCursor) {
        BasicSequence matchSequence = localCursor.matchSequence();
        Feature fivePrimeFeature = findFeature(localCursor, SequenceEnd.FIVE_PRIME);
        int matchStart = localCursor.matchStart();
        int matchEnd = localCursor.matchEnd();
        int matchTrimStart = matchStart;
        int matchTrimEnd = matchEnd;

        if (fivePrimeFeature != null) {
            Set<Feature> primerDimerFeatures = primerDimers.getPrimerDimers(fivePrimeFeature);
            for (Feature feature : primerDimerFeatures) {
                Object[] extensionValues = feature.getAnnotation("Sequence");
                // Dimers without exactly one "Sequence" annotation are skipped and never count as
                // used.
                if (extensionValues.length != 1) {
                    continue;
                }
                String extensionSequence = (String) extensionValues[0];
                // check if the primer dimer matches the read
                int end = Math.min(matchEnd, matchStart + extensionSequence.length());
                // end is capped at matchEnd, so a dimer longer than the match is compared only by
                // the prefix that fits. For example, matchStart 5, matchEnd 50 and an 8-letter
                // sequence give end 13, comparing read symbols 5 to 13 with all 8 letters.
                byte[] matchBytes = matchSequence.getSymbols(matchStart, end);
                byte[] extensionBytes = AlphabetTools.convertToBytes(extensionSequence.substring(0, end - matchStart), AlphabetTools.getDnaAlphabet());
                if (Arrays.equals(matchBytes, extensionBytes)) {
                    // The first dimer that matches wins, and the trim moves just past the compared
                    // letters.
                    matchTrimStart = matchStart + extensionBytes.length;
                    used(feature);
                    break;
                }
            }
            // If no dimer matched, the start is unchanged, so the fixed overflow trim is applied
            // instead.
            if (matchTrimStart == matchStart) {
                // no primer dimer found
                matchTrimStart = matchStart + this.primerOverflowTrim;
            }
        }

        Feature threePrimeFeature = findFeature(localCursor, SequenceEnd.THREE_PRIME);
        if (threePrimeFeature != null) {
            Set<Feature> primerDimerFeatures = primerDimers.getPrimerDimers(threePrimeFeature);
            for (Feature feature : primerDimerFeatures) {
                Object[] extensionValues = feature.getAnnotation("Sequence");
                if (extensionValues.length != 1) {
                    continue;
                }
                String extensionSequence = (String) extensionValues[0];
                // Mirrors the 5' check at the match end: with matchEnd 50 and an 8-letter
                // sequence, start is 42 and read symbols 42 to 50 are compared with the sequence's
                // last 8 letters.
                int start = Math.max(matchStart, matchEnd - extensionSequence.length());
                byte[] matchBytes = matchSequence.getSymbols(start, matchEnd);
                // The suffix length matchEnd - start makes both byte arrays the same length even
                // when the sequence is longer than the match.
                byte[] extensionBytes = AlphabetTools.convertToBytes(extensionSequence.substring(extensionSequence.length() - (matchEnd - start), extensionSequence.length()), AlphabetTools.getDnaAlphabet());
                if (Arrays.equals(matchBytes, extensionBytes)) {
                    matchTrimEnd = start;
                    used(feature);
                    break;
                }
            }
            if (matchTrimEnd == matchEnd) {
                // no primer dimer found
                matchTrimEnd = matchEnd - this.primerOverflowTrim;
            }
        }
        // Nothing of the read is left after trimming. Reject
        if (matchTrimEnd <= matchTrimStart) {
            // Null is stored as this child's trim result when no read is left.
            return null;
        }
        return TrimPointsWithAnnotations.of(TrimPoints.fromMatchPos(localCursor, matchTrimStart, matchTrimEnd));
    }

    private void used(Feature feature) {
        this.usedFeatures.add(feature, 1);
    }

    /**
     * Probes position matchStart - 1 for the 5' end or matchEnd for the 3' end. Returns null if
     * the match reaches that sequence edge; otherwise returns the first TRIMMED_REGION feature
     * there on the required strand with exactly one PrimerId.
     */
    private static Feature findFeature(LocalCursor localCursor, SequenceEnd end) {
        BasicSequence matchSequence = localCursor.matchSequence();
        Interval i;
        if (end == SequenceEnd.FIVE_PRIME) {
            int matchStart = localCursor.matchStart();
            if (matchStart == 0) {
                return null;
            }
            i = Interval.createSimple(matchStart - 1, matchStart);
        } else {
            int matchEnd = localCursor.matchEnd();
            if (matchEnd == matchSequence.getLength()) {
                return null;
            }
            i = Interval.createSimple(matchEnd, matchEnd + 1);
        }
        Region r = new Region(i);
        Feature result = null;
        Iterator<Feature> featureIterator = matchSequence.getFeatureIterator(FeatureTypes.TRIMMED_REGION);
        while (featureIterator.hasNext()) {
            Feature current = featureIterator.next();
            Region currentRegion = current.getRegion();
            // The 5' side accepts only plus-strand trimmed regions and the 3' side only
            // minus-strand ones, as sameStrand decides.
            if (sameStrand(end, currentRegion) && currentRegion.isIntersecting(r)) {
                if (current.getAnnotation("PrimerId").length == 1) {
                    result = current;
                    break;
                }
            }
        }
        return result;
    }

    private static boolean sameStrand(SequenceEnd end, Region currentRegion) {
        Region.Strand strand = currentRegion.getStrand();
        return (end == SequenceEnd.FIVE_PRIME && strand == Region.Strand.PLUS) || (end == SequenceEnd.THREE_PRIME && strand == Region.Strand.MINUS);
    }

    /**
     * Get a track with all the primer dimers that was used during trimming
     *
     * @return a track with all the primer dimers that was used during trimming
     */
    FeatureTrack getUsedDimerTrack() {
        // Flushing first puts the current chromosome's counts in the track, whose type is taken
        // from the input primer-dimer track.
        flushUsedFeatures();
        return this.featureTrackBuilder.finish((FeatureTrackType) this.primerDimersTrack.getTrackType());
    }

    /**
     * All trimming happens in a single pass.
     */
    public int getRoundCount() {
        return 1;
    }

    public void startScatteredLocalAlignment(ScatteredLocalAlignment sla, ReadGroup readGroup, int round) {
        // Later child trim infos are recorded against this alignment until it ends.
        data.setScatteredLocalAlignment(sla);
    }

    public void handleChildAlignment(LocalAlignmentInfo info, int round) {
        LocalCursor localCursor = info.getLocalCursor();
        // Trim results are stored by child index, so each read in the alignment keeps its own
        // result.
        data.setTrimInfo(info.getChildIndex(), localCursor, findTrimPoints(localCursor));
    }

    public void endScatteredLocalAlignment(ScatteredLocalAlignment sla, ReadGroup readGroup, int round) {
        // Only a non-null realigned alignment is queued, paired with the read group it came from.
        ScatteredLocalAlignment realignedSla = data.getRealignedSla();
        if (realignedSla != null) {
            Realignment realignment = new Realignment(realignedSla, readGroup);
            this.realignmentQueue.offer(realignment);
        }
    }

    public void setRealignmentQueue(RealignmentQueue realignmentQueue) {
        this.realignmentQueue = realignmentQueue;
    }
}
