/*
 * Cuts a fixed number of alignment columns off each end of a BasicLocalAlignment. It records the
 * cut match stretches as Regions: the 5' stretch on PLUS, the 3' stretch on MINUS. The constructor
 * walks a LocalCursor over the alignment to find the new start positions and column range, slices
 * the residue arrays and builds the new alignment. moveAlignmentMatchStart later shifts the
 * alignment and both regions together. With no trim, the original alignment is kept and both
 * regions stay null.
 */
package com.zalvevio.api.clc.algorithms.localalignment.unalign;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.region.Region;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalCursor;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceClusterFactory;

public final class BasicLocalAlignmentTrimmer {
    private static final FactoryManager FACTORY_MANAGER = FactoryManager.getInstance();
    private static final SequenceClusterFactory SEQUENCE_CLUSTER_FACTORY = FACTORY_MANAGER.getSequenceClusterFactory();

    private BasicLocalAlignment alignment;

    private Region fivePrimeRegion;
    private Region threePrimeRegion;

    public BasicLocalAlignmentTrimmer(LocalCursor cursor, TrimPoints trimPoints, BasicLocalAlignment bla) {
        int fivePrimeTrim = trimPoints.getFivePrimeTrim();
        int threePrimeTrim = trimPoints.getThreePrimeTrim();

        // The trims must leave at least one column, e.g. length 10 with trims 4 and 6 throws. This
        // runs before the no-trim shortcut, so an empty cursor throws even with no trim.
        if (cursor.length() <= (fivePrimeTrim + threePrimeTrim))
            throw new IllegalArgumentException(String.format("Cannot use '%s' to trim alignment '%s'", trimPoints, bla));

        if (trimPoints.nothingToTrim()) {
            alignment = bla;
            return;
        }

        int newMainStart = cursor.mainStart();
        int newMatchStart = cursor.matchStart();

        cursor.moveTo(fivePrimeTrim);
        final int newLaStart;
        if (fivePrimeTrim == 0) {
            newLaStart = 0;
        } else {
            // A negative cursor value -(p+1) is mapped back to p by position(), e.g. -5 becomes 4.
            newMainStart = position(cursor.mainPosition());
            newMatchStart = position(cursor.matchPosition());
            newLaStart = cursor.localAlignmentPosition() + cursor.matchPadding();
        }

        final int newLaEnd;
        if (threePrimeTrim == 0) {
            newLaEnd = cursor.length() + cursor.matchPadding();
        } else {
            cursor.moveTo( cursor.length() - threePrimeTrim);
            newLaEnd = cursor.localAlignmentPosition() + cursor.matchPadding();
        }

        boolean[] mainResidues = bla.getMainResidues(newLaStart, newLaEnd);
        boolean[] matchResidues = bla.getMatchResidues(newLaStart, newLaEnd);

        alignment = SEQUENCE_CLUSTER_FACTORY.createBasicLocalAlignment(newMainStart, mainResidues, newMatchStart, matchResidues);
        final int matchEndPosition = alignment.getMatchEndPosition();

        // Covers the match positions just before the new start, e.g. new match start 20 with trim
        // 5 gives 15 to 20.
        if (fivePrimeTrim > 0)
            fivePrimeRegion = new Region(newMatchStart - fivePrimeTrim, newMatchStart, Region.Strand.PLUS);

        // Starts at the new match end, e.g. end 80 with trim 3 gives 80 to 83.
        if (threePrimeTrim > 0)
            threePrimeRegion = new Region( matchEndPosition, matchEndPosition + threePrimeTrim, Region.Strand.MINUS);
    }

    /**
     * Only the match start moves. The regions get the same offset so they stay in the alignment's
     * match coordinates.
     */
    public void moveAlignmentMatchStart(int offset) {
        alignment = SEQUENCE_CLUSTER_FACTORY.createMovedBasicLocalAlignment(alignment, alignment.getMainStartPosition(), alignment.getMatchStartPosition() + offset);
        if (fivePrimeRegion != null)
            fivePrimeRegion = moveRegion(fivePrimeRegion, offset);

        if (threePrimeRegion != null)
            threePrimeRegion = moveRegion(threePrimeRegion, offset);
    }

    private Region moveRegion(Region region, int offset) {
        // For example, 15 to 20 moved by 100 becomes 115 to 120 with the same strand.
        return new Region(region.getFirstPos().getMin() + offset, region.getLastPos().getMax() + offset, region.getStrand());
    }

    private static int position(int match) {
        return match < 0 ? -(match + 1) : match;
    }

    /**
     * A region is set only for a trim above zero, so this matches the TrimPoints answer.
     */
    public boolean nothingToTrim() {
        return fivePrimeRegion == null && threePrimeRegion == null;
    }

    public Region getFivePrimeTrimmedRegion() {
        return fivePrimeRegion;
    }

    public Region getThreePrimeTrimmedRegion() {
        return threePrimeRegion;
    }

    public BasicLocalAlignment getTrimmedBasicLocalAlignment() {
        return alignment;
    }

}
