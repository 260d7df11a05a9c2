/*
 * Merges two AlignmentVector operands into one by running the wrapped MultiAligner over both of
 * them. apply answers null operands or null alignments with a copy of the other side. Otherwise it
 * puts each alignment, or its single sequence, into a list and aligns that list, passing useGaps
 * through. While aligning, the aligner reports progress to this object's measurer, and its own
 * measurer is put back afterwards. applyInPlace stores the merged result in the first vector.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.base.algo.alignment.AlignmentVector;
import com.zalvevio.base.algo.alignment.Vector;
import com.zalvevio.base.algo.alignment.VectorOperator;

import java.util.ArrayList;
import java.util.List;

/** A VectorOperator that merges alignments.
 * Alignments holding a single sequence are passed to the aligner as that sequence.
 */
public class AlignmentMerger extends AbstractProgressMeasurable implements VectorOperator {
    private MultiAligner aligner;
    private boolean useGaps;

    public AlignmentMerger(MultiAligner multiAligner,
                           boolean flag) {
        this.aligner = multiAligner;
        this.useGaps = flag;
    }

    @Override
    public void applyInPlace(Vector first, Vector second) {
        first.set(apply(first, second));
    }

    @Override
    public Vector apply(Vector first, Vector second) {
        // When both vectors are null the result is null; when only one is null, a copy of the
        // other is returned rather than the vector itself.
        if(first == null)
            if(second == null)
                return null;
            else
                return second.copy();
        if(second == null)
            return first.copy();
        // Non-null operands are cast to AlignmentVector, so any other Vector type fails here with
        // a ClassCastException.
        Alignment alignment = ((AlignmentVector)first).getAlignment();
        Alignment alignment1 = ((AlignmentVector)second).getAlignment();
        if(alignment == null)
            return second.copy();
        if(alignment1 == null)
            return first.copy();
        List list = new ArrayList();
        // A one-sequence alignment goes into the list as its bare Sequence; larger alignments go
        // in whole.
        if(alignment.getSequenceCount() == 1)
            list.add(alignment.getSequence(0));
        else
            list.add(alignment);
        if(alignment1.getSequenceCount() == 1)
            list.add(alignment1.getSequence(0));
        else
            list.add(alignment1);
        // The aligner's measurer is saved and then restored after align returns, but it is not
        // restored if align throws.
        ProgressMeasurer progressmeasurer = aligner.getProgressMeasurer();
        aligner.setProgressMeasurer(super.progressMeasurer);
        Alignment alignment2 = aligner.align(list, useGaps);
        aligner.setProgressMeasurer(progressmeasurer);
        list.clear();
        alignment.increaseUsage();
        alignment.decreaseUsage();
        alignment1.increaseUsage();
        alignment1.decreaseUsage();
        return new AlignmentVector(alignment2);
    }
}
