/*
 * Joins two alignment states by aligning them with the engine and returns the result as a new
 * state. When a state or its alignment is null, it returns a copy of the other state. An alignment
 * holding one sequence is passed as that bare sequence.
 */
package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.base.algo.alignment.AlignmentState;

import java.util.ArrayList;
import java.util.List;

public class AlignmentJoiner extends AbstractProgressMeasurable implements Joiner {
	private AlignmentEngine aligner;
	private boolean ordered;
	public AlignmentJoiner(AlignmentEngine aligner, boolean iOrdered){
		this.aligner=aligner;
		this.ordered=iOrdered;
	}
	public void addTo(State acc, State iState) {
		// Replaces acc's contents with the joined result, so acc takes on the new alignment.
		acc.setTo(join(acc,iState));
	}
	public State join(State iState1, State iState2) {
		if(iState1==null && iState2==null) return null;
		// Clones rather than returning the input, so the result never shares its object with a
		// caller's state.
		if(iState1==null) return iState2.clone();
		if(iState2==null) return iState1.clone();
		
		Alignment a1=((AlignmentState)iState1).getAlignment();
		Alignment a2=((AlignmentState)iState2).getAlignment();
		if(a1==null) return iState2.clone();
		if(a2==null) return iState1.clone();
		
		List l=new ArrayList();
		if(a1.getSequenceCount()==1) l.add(a1.getSequence(0));
		else l.add(a1);
		if(a2.getSequenceCount()==1) l.add(a2.getSequence(0));
		else l.add(a2);
		// Lends this joiner's progress measurer to the aligner for the duration of the align call,
		// then puts back the aligner's previous activity.
		Activity activity = aligner.getActivity();
		aligner.setProgressMeasurer(progressMeasurer);
		Alignment a=aligner.align(l,ordered);
		aligner.setProgressMeasurer(activity);
		l.clear();
		a1.increaseUsage();
		a1.decreaseUsage();
		a2.increaseUsage();
		a2.decreaseUsage();
		return new AlignmentState(a);
	}

}
