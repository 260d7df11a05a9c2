/*
 * Routes a two-round local alignment pass to one of two trimmers and queues the realignments they
 * produce. In round 0, start picks the paired-end trimmer for a PairedEndLocalAlignment and the
 * single-end one otherwise, and hands it the alignment; each child then goes to onMatch. In round
 * 1, start keeps that choice, each child goes to onChildMatch, and end asks the trimmer for a
 * realignment. Both trimmers share one AlignmentUtils built from the primer track and overlap
 * fraction. Because the chosen trimmer is held in currentHandler across calls, round 0's start
 * must come before any child call, and round 1 acts on the alignment last started in round 0.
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

final class PrimerTrimAlignmentHandler implements LocalAlignmentHandler
{
    private final AbstractTrimmer singleEndHandler;
    private final AbstractTrimmer pairedEndHandler;

    /**
     * Stays null until the first round-0 start, so a child call made before it fails with a
     * NullPointerException.
     */
    private AbstractTrimmer currentHandler;
    private RealignmentQueue realignmentQueue;

    public PrimerTrimAlignmentHandler( final FeatureTracklet primerTrack, final PrimerTrimReporter reporter, final boolean discardUntrimmed,
                                       final double requiredOverlapWithPrimerFraction, final FeatureFactory featureFactory, final RealignmentQueue queue )
    {
        this.realignmentQueue = queue;
        final AlignmentUtils alignmentUtils = new AlignmentUtils( primerTrack, requiredOverlapWithPrimerFraction );

        this.singleEndHandler = new FeatureTrimmer( primerTrack, reporter, featureFactory, discardUntrimmed, alignmentUtils );
        this.pairedEndHandler = new PairedEndTrimmer( primerTrack, reporter, featureFactory, discardUntrimmed, alignmentUtils );
    }

    @Override
    public void startScatteredLocalAlignment( final ScatteredLocalAlignment alignment, final ReadGroup readGroupOfReads, final int round )
    {
        // Any round other than 0 or 1 throws, in line with the count of 2 from getRoundCount.
        if( round != 0 && round != 1 )
            throw new IllegalArgumentException( String.format( "Only expects two rounds, but got round count: '%d'", round ) );
        // Round 1 reuses the trimmer chosen in round 0 and does not set its alignment again.
        if( round == 1 )
            return;

        if( alignment instanceof PairedEndLocalAlignment )
            this.currentHandler = this.pairedEndHandler;
        else
            this.currentHandler = this.singleEndHandler;
        this.currentHandler.setAlignment( alignment );
    }

    @Override
    public void handleChildAlignment( final LocalAlignmentInfo alignmentInfo, final int round )
    {
        if( round != 0 && round != 1 )
            throw new IllegalArgumentException( String.format( "Only expects two rounds, but got round count: '%d'", round ) );
        if( round == 0 )
            this.currentHandler.onMatch( alignmentInfo );
        else
            this.currentHandler.onChildMatch( alignmentInfo );
    }

    @Override
    public void endScatteredLocalAlignment( final ScatteredLocalAlignment alignment, final ReadGroup readGroupOfReads, final int round )
    {
        if( round != 0 && round != 1 )
            throw new IllegalArgumentException( String.format( "Only expects two rounds, but got round count: '%d'", round ) );
        if( round == 0 )
            return;

        Realignment realignment = this.currentHandler.createRealignment( readGroupOfReads );
        // Only a non-null realignment is offered, so a trimmer can return null to leave the queue
        // untouched.
        if( realignment != null )
            this.realignmentQueue.offer( realignment );
    }

    @Override
    public int getRoundCount()
    {
        return 2;
    }
}
