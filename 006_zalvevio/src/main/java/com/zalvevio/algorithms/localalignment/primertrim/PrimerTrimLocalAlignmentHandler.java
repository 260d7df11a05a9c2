/*
 * Runs a two-pass protocol over each scattered local alignment and picks the aligner by read kind.
 * In round 0 the alignment is identified as paired-end or single, and the matching aligner is
 * given the alignment. Each child alignment is then sent to that aligner's locatePrimers. In round
 * 1 each child goes to trimAlignment, and at the end the aligner's realignment, when there is one,
 * is offered to the shared realignment queue. currentAligner carries state between the rounds, so
 * round 1 for an alignment must follow its round 0 with no other alignment in between. Both
 * aligners share one PrimerSearch over the chromosome's primer tracklet.
 */
package com.zalvevio.algorithms.localalignment.primertrim;

import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentHandler;
import com.zalvevio.api.clc.algorithms.localalignment.LocalAlignmentInfo;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.FeatureFactory;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.Realignment;
import com.zalvevio.api.clc.algorithms.localalignment.unalign.RealignmentQueue;
import com.zalvevio.api.free.datatypes.bioinformatics.gis.track.FeatureTracklet;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.readgroup.ReadGroup;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;

final class PrimerTrimLocalAlignmentHandler implements LocalAlignmentHandler {

    private final AbstractPrimerTrimAligner singleAligner;
    private final AbstractPrimerTrimAligner pairedAligner;
    /**
     * Chosen in round 0 and reused in round 1. It keeps its value between alignments until the
     * next round 0 replaces it.
     */
    private AbstractPrimerTrimAligner currentAligner;

    private RealignmentQueue realignmentQueue;

    public PrimerTrimLocalAlignmentHandler(FeatureTracklet primerTracklet,
            ReportHandler reportHandler, boolean onlyKeepPrimedReads,
            double requiredOverlapWithPrimerFraction, FeatureFactory featureFactory,
            RealignmentQueue realignmentQueue) {
        this.realignmentQueue = realignmentQueue;
        // One search object built from the chromosome's primers and the overlap fraction, shared
        // by the single and paired aligners.
        PrimerSearch primerSearch = new PrimerSearch(primerTracklet,
                requiredOverlapWithPrimerFraction);
        singleAligner = new SinglePrimerTrimAligner(primerTracklet, reportHandler,
                featureFactory, onlyKeepPrimedReads, primerSearch);
        pairedAligner = new PairedPrimerTrimAligner(primerTracklet, reportHandler,
                featureFactory, onlyKeepPrimedReads, primerSearch);
    }

    @Override
    public void startScatteredLocalAlignment(ScatteredLocalAlignment sla,
            ReadGroup readGroup, int round) {
        switch (round) {
            case 0:
                // Paired-end alignments need the paired aligner because both mates take part in
                // the primer search. Every other alignment is treated as a single read.
                if (sla instanceof PairedEndLocalAlignment) {
                    currentAligner = pairedAligner;
                } else {
                    currentAligner = singleAligner;
                }
                currentAligner.setScatteredLocalAlignment(sla);
                break;
            case 1:
                // nop. SLA already known through last round
                break;
            default:
                throw new IllegalArgumentException(String.format(
                        "Only expects two rounds, but got round count: '%d'", round));
        }
    }

    @Override
    public void handleChildAlignment(LocalAlignmentInfo info, int round) {
        switch (round) {
            case 0:
                // Finding the primers for every child must finish in round 0 before trimming
                // starts, because trimming uses the trim points found here.
                currentAligner.locatePrimers(info);
                break;
            case 1:
                currentAligner.trimAlignment(info);
                break;
            default:
                throw new IllegalArgumentException(String.format(
                        "Only expects two rounds, but got round count: '%d'", round));
        }
    }

    @Override
    public void endScatteredLocalAlignment(ScatteredLocalAlignment sla, ReadGroup readGroup, int round) {
        switch (round) {
            case 0:
                //nop
                break;
            case 1:
                // A null realignment means nothing is queued. For the single aligner this happens
                // when no primer matched.
                Realignment realignment = currentAligner.getRealignment(readGroup);
                if (realignment != null)
                    realignmentQueue.offer(realignment);
                break;
            default:
                throw new IllegalArgumentException(String.format(
                        "Only expects two rounds, but got round count: '%d'", round));
        }
    }

    @Override
    public int getRoundCount() {
        // Exactly two rounds, matching the 0 and 1 cases above; any other round number throws.
        return 2;
    }
}
