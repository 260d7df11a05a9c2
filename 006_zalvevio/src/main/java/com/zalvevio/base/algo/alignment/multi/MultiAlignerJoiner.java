/*
 * Joins two alignment states by aligning them together with a MultiAligner, for use as the join
 * step of a tree calculation. Missing states, or states holding no alignment, pass the other side
 * through as a clone, while two real alignments are aligned into a new state under this joiner's
 * progress activity.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.clc.base.algo.alignment.State;
import com.zalvevio.api.clc.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.base.algo.alignment.emodel.sumpair.AlignmentState;

import java.util.ArrayList;
import java.util.List;

public class MultiAlignerJoiner extends AbstractProgressMeasurable implements Joiner{
    private MultiAligner aligner;
    private boolean respectFixPoints;
    
    public MultiAlignerJoiner(MultiAligner aligner, boolean respectFixPoints){
        this.aligner = aligner;
        this.respectFixPoints = respectFixPoints;
    }

    public void addTo(State destination, State state) {
        destination.setTo(join(destination, state));
    }

    public State join(State state1, State state2) {
        // Both absent gives null; otherwise the result is a clone or a new state, never one of the
        // input objects.
        if(state1 == null && state2 == null) return null;
        if(state1 == null) return state2.clone();
        if(state2 == null) return state1.clone();
        
        Alignment align1 = ((AlignmentState)state1).getAlignment();
        Alignment align2 = ((AlignmentState)state2).getAlignment();
       
        if(align1 == null) return state2.clone();
        if(align2 == null) return state1.clone();
       
        List<SequenceSource> list =  new ArrayList<SequenceSource>();    
        // An alignment of one sequence goes into the list as that sequence alone; larger
        // alignments go in whole through a raw-typed cast.
        if(align1.getSequenceCount() == 1)
            list.add( align1.getSequence(0));
        else
            ((List)list).add(align1);

        if(align2.getSequenceCount() == 1)
            list.add( align2.getSequence(0));
        else
            ((List)list).add(align2);
        
        // The aligner's activity is swapped for this joiner's progress measurer during the call
        // and then restored, so this join's progress is reported here.
        Activity oldProgressMeasurer = aligner.getActivity();
        aligner.setActivity(progressMeasurer);
        Alignment alignment = aligner.align(list, respectFixPoints);
        aligner.setActivity(oldProgressMeasurer);

        list.clear();
        align1.increaseUsage();
        align1.decreaseUsage();
        align2.increaseUsage();
        align2.decreaseUsage();
        return new AlignmentState(alignment);
    }
}
