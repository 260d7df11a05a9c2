package com.zalvevio.base.algo.alignment.multi;

import com.zalvevio.api.base.algo.alignment.State;
import com.zalvevio.api.base.algo.alignment.emodel.rate.Joiner;
import com.zalvevio.api.base.process.AbstractProgressMeasurable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.base.algo.alignment.AlignmentState;

import java.util.ArrayList;
import java.util.List;

/**
 * The {@code StateJoiner} class aligns states using a {@code MultiAligner}
 * object.
 */
public class StateJoiner extends AbstractProgressMeasurable 
		implements Joiner {
	/**
	 * Creates a {@code StateJoiner} object with the specified values.
	 * 
	 * @param aligner
	 *            the aligner which will align the states
	 * @param endGapFree
	 *            if {@code true} end-gaps will be free
	 * 
	 * @see MultiAligner
	 */
	public StateJoiner(MultiAligner aligner, boolean endGapFree) {
		// The aligner is shared, so join() only borrows its activity for the length of one
		// alignment.
		this.aligner = aligner;	
		this.endGapFree = endGapFree;
	}
	
	/**
	 * Determine the joined state based on states
	 * {@code a} and {@code b} 
	 * and set {@code a} to the joined state.
	 * {@code b} is not changed.
	 * 
	 * @param a
	 *            first {@code State}
	 * @param b
	 *            second {@code State}
	 */
	@Override
	public void addTo(State a, State b) {
		a.setTo(join(a,b));
	}
	
	/**
	 * Determine the joined state based on states
	 * {@code stateX} and {@code stateY}.
	 * {@code stateX} and {@code stateY} itself are not changed.
	 * 
	 * @param stateX
	 *            first {@code State}
	 * @param stateY
	 *            second {@code State}
	 * @return the joined state
	 */
	@Override
	public State join(State stateX, State stateY) {
		// A null state counts as empty. Two nulls give null, and one null gives a clone of the
		// other state, so the caller never receives one of its inputs.
		if (stateX == null && stateY == null) {
			return null;
		} else if (stateX == null) {
			return stateY.clone();
		} else if (stateY == null) {
			return stateX.clone();
		}
		
		// Both states must be AlignmentState instances, or this cast throws ClassCastException.
		Alignment a1 = ((AlignmentState)stateX).getAlignment();
		Alignment a2 = ((AlignmentState)stateY).getAlignment();
		
		// A state that wraps no alignment, as StateFactory.toState(null) makes, counts as empty in
		// the same way as a null state.
		if (a1 == null) {
			return stateY.clone();
		} else if (a2 == null) {
			return stateX.clone();
		}

		// A one-sequence alignment goes to the aligner as its single sequence, and a larger one
		// goes as the whole alignment.
		List<SequenceSource> l = new ArrayList<SequenceSource>();
		
		if (a1.getSequenceCount() == 1) {
			l.add(a1.getSequence(0));
		} else {
			l.add(a1);
		}

		if (a2.getSequenceCount() == 1) {
			l.add(a2.getSequence(0));
		} else {
			l.add(a2);
		}
		
		// The aligner reports progress to this joiner's measurer while it aligns, and its own
		// activity is put back afterwards.
		Activity activity = aligner.getActivity();
		aligner.setActivity(progressMeasurer);
		Alignment newAlignment = aligner.align(l, endGapFree);
		aligner.setActivity(activity);
		
		l.clear();
		a1.increaseUsage(); a1.decreaseUsage();
		a2.increaseUsage(); a2.decreaseUsage();
		
		return new AlignmentState(newAlignment);
	}

	private boolean endGapFree;
	private MultiAligner aligner;
}
