/*
 * Scans every chromosome of a read mapping track and feeds each broken pair end into one
 * BrokenPairFusionsBuilder. A broken pair end is a single read carrying a paired-end annotation.
 * The builder is shared across all chromosomes, so mates that map to different chromosomes still
 * meet. Progress is reported after each chromosome as the fraction of chromosomes done. The
 * builder is finished once, after the last chromosome, to give the grouped fusions.
 */
package com.zalvevio.genomics.base.algo.fusion.brokenpair;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Genome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.cursor.TrackItem;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTrack;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.MatchTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndAnnotation;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndInfoTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.genomics.genomics.base.fusion.util.ProgressCallback;

import org.slf4j.Logger;

public class BrokenPairFusionFinder {

    private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Plugin, BrokenPairFusionFinder.class);

    private final ProgressCallback progressCallback;

    public BrokenPairFusionFinder(ProgressCallback progressCallback) {

        this.progressCallback = progressCallback;
    }

    public BrokenPairFusions findBrokenPairFusions(MatchTrack matchTrack) {
        BrokenPairFusionsBuilder builder = new BrokenPairFusionsBuilder();

        Genome genome = matchTrack.getGenome();
        int curChrIndex = 0;
        for (Chromosome chr : genome) {
            MatchTracklet tracklet = matchTrack.getTracklet(chr);
            findBrokenPairFusions(chr, tracklet, builder);

            curChrIndex += 1;
            // Example: after the third of 24 chromosomes, progress is 0.125; multiplying by 1.0
            // makes the division floating point.
            progressCallback.setProgress(1.0 * curChrIndex / genome.size());
        }

        BrokenPairFusions fusions = builder.finish();
        return fusions;
    }

    private void findBrokenPairFusions(Chromosome chr, MatchTracklet tracklet, BrokenPairFusionsBuilder builder) {
        int pairedEndCount = 0;
        int notPairedCount = 0;
        int mateNotMappedCount = 0;
        int brokenPairEndCount = 0;

        TrackCursor<ScatteredLocalAlignment> cursor = tracklet.getCursor();
        while (cursor.hasNext()) {
            TrackItem<ScatteredLocalAlignment> item = cursor.next();
            ScatteredLocalAlignment sla = item.get();

            // Alignments that hold both mates together are only counted, as are reads with no
            // paired-end annotation; neither kind is a broken pair end.
            if (sla instanceof PairedEndLocalAlignment) {
                pairedEndCount++;
            } else if (!PairedEndInfoTools.hasPairedEndAnnotation(sla)) {
                notPairedCount++;
            } else {
                PairedEndAnnotation pea = PairedEndInfoTools.getPairedEndAnnotation(sla);
                // A null annotation, despite hasPairedEndAnnotation being true, is counted as a
                // read whose mate is unmapped and is not recorded.
                if (pea == null) {
                    mateNotMappedCount++;
                } else {
                    // Both ends of a pair must yield the same pair id for the builder to join
                    // them.
                    String pairId = pea.getPairId(sla);
                    BrokenPairEndKey key = createBrokenPairEndKey(chr, sla);
                    builder.recordBrokenPairEnd(pairId, key);
                    brokenPairEndCount++;
                }
            }
        }

        // Counts are kept per chromosome and are only logged at debug level.
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("On chromosome " + tracklet.getChromosome() + ":");
            LOGGER.debug(pairedEndCount + " paired ends");
            LOGGER.debug(notPairedCount + " not paired reads");
            LOGGER.debug(brokenPairEndCount + " broken pair ends where the other end is mapped");
            LOGGER.debug(mateNotMappedCount + " broken pair ends where the other end is unmapped");
        }
    }

    /**
     * Extends the aligned reference span by the read's unaligned bases at each end, so the key
     * covers the whole read. Example: a 100-base read with match positions 10 and 90, aligned from
     * 5000 to 5079, gives start 4990 and end 5089.
     */
    public static BrokenPairEndKey createBrokenPairEndKey(Chromosome chr, ScatteredLocalAlignment sla) {
        int unalignedInBeginning = sla.getMatchStartPosition();
        int length = sla.getSequence().getLength();
        int unalignedInEnd = length - sla.getMatchEndPosition();

        int mainStartPosition = sla.getMainStartPosition();
        int mainEndPosition = sla.getMainEndPosition();

        int startPosition = mainStartPosition - unalignedInBeginning;
        int endPosition = mainEndPosition + unalignedInEnd;

        BrokenPairEndKey key = new BrokenPairEndKey(chr, startPosition, endPosition);
        return key;
    }

}
