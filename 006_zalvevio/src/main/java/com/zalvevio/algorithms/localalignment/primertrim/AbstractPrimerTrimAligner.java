/*
 * Finds primer hits on the reads of one scattered local alignment, turns them into trim points,
 * and builds a realignment of the trimmed reads. A caller sets the alignment and the chromosome,
 * runs locatePrimers and then trimAlignment for each read, and ends with getRealignment. Those two
 * steps pass straight to the subclass hooks, which share the stored alignment and the trim helpers
 * here. trimPointsForPrimerHits orders a start and an end primer hit by strand, then cuts the
 * primer-covered ends off the read's main range. A null result anywhere means the read or pair is
 * not trimmed.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentInfo;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.Realignment;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.TrimPoints;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.Chromosome;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

public abstract class AbstractPrimerTrimAligner {
             
         protected final ReportHandler reportHandler;
         protected final PrimerSearch primerSearch;
         /**
          * Decides what getRealignment does when no realigned alignment exists: keep the alignment
          * untrimmed, or drop it.
          */
         private boolean onlyKeepPrimedReads;
         
         private Chromosome chromosome;
         
        private ScatteredLocalAlignment sla;        
    private final FeatureFactory featureFactory;

    AbstractPrimerTrimAligner(
            FeatureTracklet primerTracklet,
            ReportHandler reportHandler,
            FeatureFactory featureFactory, boolean onlyKeepPrimedReads,
            PrimerSearch primerSearch) {
        this.featureFactory = featureFactory;
        this.primerSearch = primerSearch;
        this.reportHandler = reportHandler;
        this.onlyKeepPrimedReads = onlyKeepPrimedReads;
    }
        
    public void setScatteredLocalAlignment(ScatteredLocalAlignment sla) {
        // Clears the previous alignment's state first, including any subclass state held through
        // the overridden cleanup, so it cannot leak into the new alignment.
        cleanup();
        this.sla = sla;
    }

    public void setChromosome(Chromosome chromosome) {
        this.chromosome = chromosome;
    }
        
    /**
     * Three outcomes: the subclass realignment when there is one; otherwise the untrimmed
     * alignment; or null when onlyKeepPrimedReads is set, which drops the alignment.
     */
    public final Realignment getRealignment(ReadGroup readGroup) {
        ScatteredLocalAlignment realignedSla = getRealignedSla();
        if (realignedSla == null) {
            if (onlyKeepPrimedReads == false) {
                return new Realignment(sla, readGroup);
            } else {
                return null;
            }
        } else {
            return new Realignment(realignedSla, readGroup);
        }
    }
    
    protected ScatteredLocalAlignment getScatteredLocalAlignment(){
        return sla;
    }
        
    protected abstract ScatteredLocalAlignment getRealignedSla();
        
        
        
    public final void locatePrimers(LocalAlignmentInfo info){
        locatePrimersInner(info);
    }    

    public final void trimAlignment(LocalAlignmentInfo info) {
        trimAlignmentInner(info);
    }
        
        
        
    protected abstract void locatePrimersInner(LocalAlignmentInfo info);        

    protected abstract void trimAlignmentInner(LocalAlignmentInfo info);

    protected void cleanup(){
        sla = null;
    }    
        
    /**
     * Logs to the pair or single channel, depending on the read. It always returns null, so
     * callers can return its result directly as "no trim points".
     */
    protected final TrimPointsWithPrimer misprimed(LocalAlignmentInfo info) {
        if (info.isPaired()){
            reportHandler.logPairMissed("Mis-primed pair at ("+sla.getMainStartPosition()+", "+sla.getMainEndPosition()+")");
        } else {
            LocalCursor cursor = info.getLocalCursor();
            reportHandler.logSingleMissed("Mis-primed read at  ("+PrimerTrimTools.getReadStartIndex(cursor)+", "+ PrimerTrimTools.getReadEndIndex(cursor)+")");
        }
        return null;
    }

    private TrimPoints alignmentShorterThanPrimer(LocalCursor cursor) {
        logMissed(getAlignmentShorterThanPrimerText(cursor));
        return null;
    }

    protected abstract void logMissed(String text);        

    protected String getAlignmentShorterThanPrimerText(LocalCursor cursor) {
        // On a reversed match the start and end swap so the message follows the read's own
        // direction: mainStart 100 and mainEnd 150 give (150, 100).
        int readStartIndex = (cursor.matchIsReversed()==false) ? cursor.mainStart() : cursor.mainEnd();
        int readEndIndex = (cursor.matchIsReversed()==false) ? cursor.mainEnd() : cursor.mainStart();
        return "Alignment shorter than primer on "+chromosome+" ("+readStartIndex+", "+readEndIndex+")";
    }
        
    /**
     * A start hit lies at the left on a forward match and at the right on a reversed one. The
     * start hit is also the primer stored with the trim points, whatever the strand.
     */
    protected TrimPointsWithPrimer trimPointsForPrimerHits(LocalAlignmentInfo info, Feature startPrimerHit, Feature endPrimerHit) {
        LocalCursor cursor = info.getLocalCursor();

        boolean forward = (cursor.matchIsReversed() == false);

        Feature leftPrimerHit = (forward) ? startPrimerHit : endPrimerHit;
        Feature rigthPrimerHit = (forward) ? endPrimerHit : startPrimerHit;

        TrimPoints trimPoints = trimPointsForPrimerHitsLeftRight(info, leftPrimerHit, rigthPrimerHit);
        if (trimPoints == null) {
            return null;
        } else {
            return TrimPointsWithPrimer.of(trimPoints, startPrimerHit);
        }
    }

    /**
     * Keeps the main range between the primers, and null on either side leaves that end untouched.
     * Example: mainStart 100, prefix 5, left primer from 90 to 120: 95 is not below 90, so fromPos
     * = max(100, 120) = 120. If mainEnd is 120 or less, nothing remains and the result is "shorter
     * than primer".
     */
    protected TrimPoints trimPointsForPrimerHitsLeftRight(LocalAlignmentInfo info, Feature leftPrimerHit, Feature rigthPrimerHit) {
        LocalCursor cursor = info.getLocalCursor();

        int fromPos;
        if (leftPrimerHit == null) {
            fromPos = cursor.mainStart();
        } else {
            // The read's start, moved back by its prefix length, must not lie before the primer's
            // first position. Otherwise this primer is rejected for the read without logging.
            if (cursor.mainStart() - info.getPrefixLength() < PrimerTrimTools.getMinPos(leftPrimerHit)) {
                return null;
            }
            fromPos = Math.max(cursor.mainStart(), PrimerTrimTools.getMaxPos(leftPrimerHit));
            if (cursor.mainEnd() <= fromPos) {
                return alignmentShorterThanPrimer(cursor);
            }
        }

        int toPos;
        if (rigthPrimerHit == null) {
            toPos = cursor.mainEnd();
        } else {
            // The mirror of the left check: the primer's last position must reach the read's end
            // plus its suffix length.
            if (PrimerTrimTools.getMaxPos(rigthPrimerHit) < cursor.mainEnd() + info.getSuffixLength()) {
                return null;
            }
            // Example: mainEnd 200, right primer starting at 180, so toPos = 180; the read keeps
            // positions 120 to 180.
            toPos = Math.min(cursor.mainEnd(), PrimerTrimTools.getMinPos(rigthPrimerHit));
            if (toPos <= cursor.mainStart()) {
                return alignmentShorterThanPrimer(cursor);
            }
        }
        return TrimPoints.fromMainPos(cursor, fromPos, toPos);
    }

    protected FeatureFactory getFeatureFactory() {
        return featureFactory;
    }
    
}
