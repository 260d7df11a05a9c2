/*
 * Wraps one CompoundLocalAlignment with the positions and sub-parts a match-track renderer needs.
 * The constructor asks the presentation model for start and end positions once and, on a circular
 * sequence, shifts them back into the first turn. getSubWrappers and needsTwoRows decide whether a
 * paired alignment is drawn as one unit or as two mates. The alteration list is computed on first
 * request and then cached.
 */
package com.zalvevio.plugins.editors.graphics.gis.tracks.match;

import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.clc.datatypes.bioinformatics.variant.SequenceAlterationsInAlignmentIterator;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.CompoundLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.PairedEndLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.variant.SequenceAlteration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * Holds additional information about how to render a LocalAlignment
 * 
 */
public class LocalAlignmentWrapper {

    private final AbstractMatchTrackSessionRendererPresentationModel presentationModel;
    private final CompoundLocalAlignment alignment;
    private final boolean isPairsDisconnected;
    private final int startPos;
    private final int endPos;
    /**
     * Null until buildAlterationIterator first runs; afterwards holds the cached alterations, or
     * an empty list when there are none.
     */
    private List<SequenceAlteration> alterations;

    /**
     * 
     * @param presentationModel the model
     * @param alignment the alignment
     * @param isPairsDisconnected
     * 
     */
    LocalAlignmentWrapper(AbstractMatchTrackSessionRendererPresentationModel presentationModel, CompoundLocalAlignment alignment, boolean isPairsDisconnected) {
        this.presentationModel = presentationModel;
        this.alignment = alignment;
        this.isPairsDisconnected = isPairsDisconnected;
        int start = this.presentationModel.getStartPosition(alignment, true);
        int end = this.presentationModel.getEndPosition(alignment, true);
        // Example: with a session length of 1000 on a circular sequence, positions 1010 and 1050
        // become 10 and 50; only starts at or past the length are shifted, so a span such as 990
        // to 1020 keeps its end past the length.
        if (start >= this.presentationModel.getSessionLength() && this.presentationModel.isCircular()) {
            start -= this.presentationModel.getSessionLength();
            end -= this.presentationModel.getSessionLength();
        }
        startPos = start;
        endPos = end;
    }

    /**
     * @return the alignment
     */
    public CompoundLocalAlignment getAlignment() {
        return alignment;
    }

    /**
     * Only valid when the wrapped alignment is a PairedEndLocalAlignment; any other type makes the
     * cast throw ClassCastException.
     */
    public CompoundLocalAlignment getAlignmentLeft() {
        return ((PairedEndLocalAlignment) alignment).getLeftLocalAlignment();
    }

    public CompoundLocalAlignment getAlignmentRight() {
        return ((PairedEndLocalAlignment) alignment).getRightLocalAlignment();
    }

    /**
     * Builds a new wrapper on each call, so the mate's positions are recomputed and its alteration
     * cache starts empty.
     */
    public LocalAlignmentWrapper getWrapperLeft() {
        return new LocalAlignmentWrapper(presentationModel, getAlignmentLeft(), isPairsDisconnected);
    }

    public LocalAlignmentWrapper getWrapperRight() {
        return new LocalAlignmentWrapper(presentationModel, getAlignmentRight(), isPairsDisconnected);
    }

    public List<LocalAlignmentWrapper> getSubWrappers() {
        // Returns the two mates separately only when pairs are disconnected and the alignment is
        // paired; otherwise the wrapper itself is the single entry.
        return (isPairsDisconnected && alignment instanceof PairedEndLocalAlignment) ? List.of(getWrapperLeft(), getWrapperRight()) : List.of(this);
    }

    public boolean needsTwoRows() {
        if (isPairsDisconnected && alignment instanceof PairedEndLocalAlignment) {
            PairedEndLocalAlignment pela = ((PairedEndLocalAlignment) alignment);
            // Extends the left mate's end by its match end offset and pulls the right mate's start
            // back by its match start offset. Example: left end 100 plus offset 5 gives 105, right
            // start 103 minus 0 gives 103; since 105 exceeds 103 the mates overlap and need
            // separate rows. Equal values need two rows only when the presentation model reports
            // that position as inside an insertion.
            var endLeft = presentationModel.getEndPosition(pela.getLeftLocalAlignment(), true) + pela.getLeftLocalAlignment().getMatchEndOffset();
            var startRight = presentationModel.getStartPosition(pela.getRightLocalAlignment(), true) - pela.getRightLocalAlignment().getMatchStartOffset();
            if (endLeft > startRight || (endLeft == startRight) && presentationModel.inInsertion(endLeft)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the startPosition. The position is relative to the genome and
     * includes unmapped paired reads.
     * Also fixes for the wrapping around the end of the circular chromosome.
     * 
     * @return startPosition
     */
    int getStartPosition() {
        return startPos;
    }

    /**
     * Get the endPosition. The position is relative to the genome and includes
     * unmapped paired reads.
     * Also fixes for the wrapping around the end of the circular chromosome.
     * 
     * @return endPosition
     */
    int getEndPosition() {
        return endPos;
    }

    public Iterator<SequenceAlteration> getAlterationIterator(BulkByteIterator mainResidueIterator, int start, int end, Integer circularChromosomeLength) {
        buildAlterationIterator(mainResidueIterator, start, end, circularChromosomeLength);
        return alterations.iterator();
    }

    public void buildAlterationIterator(BulkByteIterator mainResidueIterator, int start, int end, Integer circularChromosomeLength) {
        // Computes alterations only on the first call; later calls keep the cached list whatever
        // start, end or circular length they pass.
        if(alterations == null) {
            Iterator<SequenceAlteration> it = SequenceAlterationsInAlignmentIterator.mergeAlterationsInOverlappingPairedReads(mainResidueIterator, alignment, alignment.getRootLocalAlignment().getBasicSequence(), start, end, circularChromosomeLength);
            if(it.hasNext()) {
                alterations = new ArrayList<>(2);
                while(it.hasNext()) {
                    alterations.add(it.next());
                }
            }
            else {
                alterations = Collections.emptyList();
            }
        }
    }
}
