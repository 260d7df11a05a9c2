/*
 * Hidden Markov model built from states, each carrying an emission model, and an ordered array of
 * transitions between state indices, plus start and end indices. The constructor wires each
 * transition into its source state's outgoing list and then checks the transition order for states
 * that can emit nothing. As a ModelDescription it can nest inside other models, and it hands out a
 * fresh NewHmmCalculator for each data object. Serialization copies the arrays and the name into a
 * value object and reads them back.
 */
package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import com.zalvevio.api.base.tools.Platform;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.models.AbstractModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.NewHmmCalculator;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;
import com.zalvevio.data.Replaceable;
import com.zalvevio.data.bioinformatics.probabilitymodels.NewHmmValue;

import java.io.ObjectStreamException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

public class NewHmm extends AbstractModelDescription implements HmmIF, Replaceable {

	private static final long serialVersionUID = 8467454595668208416L;
	private NewHmmState[] states;
	private HmmTransition[] transitions;
	private int startState;
	private int endState;

	public NewHmm() {
	}

	public NewHmm( NewHmmState[] states, HmmTransition[] transitions, int startState, int endState ) {
		this.states = states;
		this.transitions = transitions;
		this.startState = startState;
		this.endState = endState;
		// Existing outgoing lists are cleared first, so a state reused from another model ends up
		// with only this model's transitions, listed in the order of the transitions array. Every
		// source index must lie within the states array.
		for ( int i = 0 ; i < states.length ; i++ ) {
			states[ i ].removeAllOutgoingTransitions();
		}
		for ( int i = 0 ; i < transitions.length ; i++ ) {
			states[ transitions[ i ].getSrcState() ].addOutgoingTransition( transitions[ i ] );
		}
		checkHmm();
	}

	public int getStartState() {
		return startState;
	}

	public int getEndState() {
		return endState;
	}

	public int getStateCount() {
		return states.length;
	}

	public NewHmmState getState( int index ) {
		return states[ index ];
	}

	public int getTransitionCount() {
		return transitions.length;
	}

	public HmmTransition getTransition( int index ) {
		return transitions[ index ];
	}

	/**
	 * HmmTransition does not override equals, so this matches by identity; -1 means the transition
	 * is not in this model.
	 */
	public int getTransitionIndex( HmmTransition transition ) {
		int k = -1;
		for ( int i = 0 ; i < transitions.length ; i++ ) {
			if ( transitions[ i ].equals( transition ) ) {
				k = i;
				break;
			}
		}
		return k;
	}

	/**
	 * States that can emit zero-length output must have all incoming
	 * transitions ordered before their outgoing transitions.
	 */
	private void checkHmm() {
		for ( int i = 0 ; i < states.length ; i++ ) {
			// The calculator is built with a null data object only to read the model's zero-length
			// probability.
			double zeroProb = states[ i ].getModel().getCompatibleCalculator( null ).getZeroLengthProbability();
			if ( zeroProb > 0.0 ) {
				int maxIn = -1;
				// Finds the last incoming transition index (-1 if there is none) and then the
				// first outgoing one (the array length if there is none), so a state without
				// incoming or without outgoing transitions never fails.
				for ( int j = transitions.length - 1 ; j >= 0 ; j-- ) {
					if ( transitions[ j ].getDstState() == i ) {
						maxIn = j;
						break;
					}
				}
				int minOut = transitions.length;
				for ( int j = 0 ; j < transitions.length ; j++ ) {
					if ( transitions[ j ].getSrcState() == i ) {
						minOut = j;
						break;
					}
				}
				// Example: transitions 0:1->2, 1:2->3, 2:0->2 give maxIn 2 and minOut 1 for state
				// 2, so this throws; a single self-loop that is both incoming and outgoing gives
				// equal indices and passes.
				if ( minOut < maxIn ) {
					throw new IllegalArgumentException( "Hmm transition order in conflict with zero length emissions: "
							+ "state " + i );
				}
			}
		}
	}

	// -------------------------------------------------------------------------
	// Implementation of abstract class
	// -------------------------------------------------------------------------

	public String toString() {
		return toString( 0 );
	}

	/**
	 * Lists the transitions first, as "transition 0: 0 -> 1 (0.500)" with probabilities to three
	 * decimals, then an indented blank line, then each state's model at one more indent level.
	 */
	public String toString( int indent ) {
		StringBuffer sb = new StringBuffer();
		NumberFormat df = new DecimalFormat( "0.000" );
		for ( int i = 0 ; i < transitions.length ; i++ ) {
			indent( sb, indent );
			sb.append( "transition " );
			sb.append( i );
			sb.append( ": " );
			sb.append( transitions[ i ].getSrcState() );
			sb.append( " -> " );
			sb.append( transitions[ i ].getDstState() );
			sb.append( " (" );
			sb.append( df.format( transitions[ i ].getProbability() ) );
			sb.append( ")" );
			sb.append( Platform.getLineSeparator() );
		}
		indent( sb, indent );
		sb.append( Platform.getLineSeparator() );
		for ( int i = 0 ; i < states.length ; i++ ) {
			indent( sb, indent );
			sb.append( "State " );
			sb.append( i );
			sb.append( ":" );
			sb.append( Platform.getLineSeparator() );
			ModelDescription calc = states[ i ].getModel();
			sb.append( calc.toString( indent + 1 ) );
		}
		return sb.toString();
	}

	private void indent( StringBuffer sb, int indent ) {
		for ( int i = 0 ; i < indent ; i++ ) {
			sb.append( "  " );
		}
	}

	// -------------------------------------------------------------------------
	// Implementation of ModelDescription
	// -------------------------------------------------------------------------

	public ProbabilityCalculator getCompatibleCalculator( SequentialDataObject dataObject ) {
		// A new calculator is created on every call; nothing is cached here.
		return new NewHmmCalculator( this, dataObject );
	}

	// -------------------------------------------------------------------------
	// Replacement
	// -------------------------------------------------------------------------

	public Object writeReplace() throws ObjectStreamException {
		NewHmmValue rv = new NewHmmValue();
		rv.startState = startState;
		rv.endState = endState;
		// Copies references to the transitions and states, not the objects themselves, into Object
		// arrays for the value object.
		rv.transitions = new Object[ transitions.length ];
		for ( int i = 0 ; i < transitions.length ; i++ ) {
			rv.transitions[ i ] = transitions[ i ];
		}
		rv.states = new Object[ states.length ];
		for ( int i = 0 ; i < states.length ; i++ ) {
			rv.states[ i ] = states[ i ];
		}
		rv.name = getName();
		return rv;
	}

	/**
	 * Unlike the constructor, this neither rebuilds the outgoing lists nor calls checkHmm; the
	 * states bring their own lists from their restored values.
	 */
	public void restoreState( Object value ) throws ObjectStreamException {
		NewHmmValue rv = (NewHmmValue) value;
		startState = rv.startState;
		endState = rv.endState;
		transitions = new HmmTransition[ rv.transitions.length ];
		for ( int i = 0 ; i < transitions.length ; i++ ) {
			transitions[ i ] = (HmmTransition) rv.transitions[ i ];
		}
		states = new NewHmmState[ rv.states.length ];
		for ( int i = 0 ; i < states.length ; i++ ) {
			states[ i ] = (NewHmmState) rv.states[ i ];
		}
		setName( rv.name );
	}

	/**
	 * Returns a fixed string, so a subclass reports this same key unless it overrides the method.
	 */
	public String getClassKey() {
		return "com.zalvevio.api.free.algorithms.newhmm.hmm.NewHmm";
	}
}
