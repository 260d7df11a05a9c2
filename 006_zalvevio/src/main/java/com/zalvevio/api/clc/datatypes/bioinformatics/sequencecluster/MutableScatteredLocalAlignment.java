package com.zalvevio.api.clc.datatypes.bioinformatics.sequencecluster;

import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.BasicSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.BasicLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.LocalAlignment;
import com.zalvevio.api.free.datatypes.lazycontainer.ClcObjectPlaceHolder;
import com.zalvevio.api.free.datatypes.lazyreference.SizeEstimateable;

/**
 * A ScatteredLocalAlignment for which some positions and flags can be changed
 */
public interface MutableScatteredLocalAlignment extends LocalAlignment, MutableLocalAlignment, SizeEstimateable,
        ClcObjectPlaceHolder {
    /**
     * Gets the enclosed sequence.
     *
     * @return sequence or null
     */
    Sequence getSequenceDirect();

    /**
     * Sets the enclosed sequence.
     *
     * @param seq new alignment sequence
     */
    void setSequenceDirect(Sequence seq);

    /**
     * {@inheritDoc}
     *
     * @return {@inheritDoc}
     */
    MutableScatteredLocalAlignment createObject();

    /**
     * Sets or un-sets the container object.
     *
     * @param containerObject   a CLC object that should hold this alignment
     * @param isFinalAssignment whether the assignment is final
     */
    void setContainerObject(ClcObject containerObject, boolean isFinalAssignment);

    /**
     * Sets or un-sets the enclosed sequence.
     *
     * @param sequence new alignment sequence, or null
     */
    void setSequence(BasicSequence sequence);

    /**
     * Changes the multi-match count.
     *
     * @param nMatch new multi-match count.
     */
    void setMultiMatchCount(int nMatch);

    /**
     * Sets the index of the alignment.
     *
     * @param index new alignment index
     */
    void setIndex(int index);

    /**
     * Changes the alignment's read group index.
     *
     * @param newRgIndex new read group index for alignment
     */
    void setReadGroupIndex(int newRgIndex);

    /**
     * Gets the alignment's index.
     *
     * @return alignment index
     */
    int getIndex();

    /**
     * The return type is narrowed so that the children's positions can be changed through
     * MutableLocalAlignment.
     */
    @Override
    MutableLocalAlignment getChildLocalAlignment(int index);

    /**
     * Deprecated. withRealigned takes the child alignments without gap counts and returns a new
     * alignment.
     */
    @Deprecated
    MutableScatteredLocalAlignment realign(BasicLocalAlignment[] childAlignments, int[] gapCounts);

    /**
     * Creates a new mutable scattered local alignment with realigned child alignments.
     *
     * @param childAlignments Children to the new alignment
     * @return New mutable scattered local alignment
     */
    MutableScatteredLocalAlignment withRealigned(BasicLocalAlignment[] childAlignments);

    /**
     * Reverses the part that this alignment covers.
     *
     * @param minReverseIndex Minimum index for the reverse action
     * @param maxReverseIndex Maximum index for the reverse action
     * @param oldIdxToNewIdx  Array for old position index to new position index
     */
    void reverse(int minReverseIndex, int maxReverseIndex, int[] oldIdxToNewIdx);
}
