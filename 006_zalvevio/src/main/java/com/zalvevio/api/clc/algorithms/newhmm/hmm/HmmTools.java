/*
 * Static helpers that prepare an HMM before training. One assigns random transition probabilities
 * that are normalized per source state. The other adds a pseudocount to every emission count
 * reachable from a model, walking composite models recursively with one visited set shared across
 * the whole walk. Randomization draws from one unseeded Random shared by all calls.
 */
package com.zalvevio.api.clc.algorithms.newhmm.hmm;

import com.zalvevio.api.clc.algorithms.newhmm.models.CompoundModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;
import com.zalvevio.api.clc.algorithms.newhmm.models.NullModel;
import com.zalvevio.api.clc.algorithms.newhmm.models.SingleFrequencyModel;

import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class HmmTools {

	private static Random random = new Random();

	public static void randomizeTransitions( HmmTransition[] transitions ) {
		int maxSrc = -1;
		for ( int i = 0 ; i < transitions.length ; i++ ) {
			if ( maxSrc < transitions[ i ].getSrcState() ) {
				maxSrc = transitions[ i ].getSrcState();
			}
		}
		// Sized by the highest source state index so that each transition can add into its
		// source's slot; an empty array gives size zero and nothing happens.
		double[] sum = new double[ maxSrc + 1 ];
		for ( int i = 0 ; i < transitions.length ; i++ ) {
			// Draws fall in [0.1, 1.1), which keeps every weight positive. Example: two
			// transitions from state 0 that draw 0.3 and 0.5 become 0.4 and 0.6, their sum is 1.0,
			// so dividing leaves them at 0.4 and 0.6.
			transitions[ i ].setProbability( random.nextDouble() + .1 );
			sum[ transitions[ i ].getSrcState() ] += transitions[ i ].getProbability();
		}
		for ( int i = 0 ; i < transitions.length ; i++ ) {
			transitions[ i ].setProbability( transitions[ i ].getProbability()
					/ sum[ transitions[ i ].getSrcState() ] );
		}
	}

	public static void addEmissionPseudoCounts( ModelDescription model, double counts ) {
		addEmissionPseudoCountsRecursion( model, counts, new HashSet<ModelDescription>() );
	}

	private static void addEmissionPseudoCountsRecursion( ModelDescription model, double counts,
			Set<ModelDescription> alreadyAdded ) {
		// A model already in the set (by its equals and hashCode) is skipped, so a model shared by
		// several states gets the counts only once, and cycles end.
		if ( alreadyAdded.contains( model ) ) {
			return;
		}
		alreadyAdded.add( model );
		if ( model instanceof SingleFrequencyModel ) {
			double[] expMaxCounts = ( (SingleFrequencyModel) model ).getExpMaxCounts();
			for ( int i = 0 ; i < expMaxCounts.length ; i++ ) {
				expMaxCounts[ i ] += counts;
			}
		} else {
			if ( model instanceof CompoundModel ) {
				ModelDescription[] subModels = ( (CompoundModel) model ).getModels();
				for ( int i = 0 ; i < subModels.length ; i++ ) {
					addEmissionPseudoCountsRecursion( subModels[ i ], counts, alreadyAdded );
				}
			} else {
				if ( model instanceof NewHmm ) {
					NewHmm hmm = (NewHmm) model;
					for ( int i = 0 ; i < hmm.getStateCount() ; i++ ) {
						addEmissionPseudoCountsRecursion( hmm.getState( i ).getModel(), counts, alreadyAdded );
					}
				} else {
					if ( model instanceof NullModel ) {
						// null models have no emissions to add counts to
					} else {
						// Counts already added to models visited earlier stay in place when this
						// is thrown.
						throw new IllegalArgumentException( "Adding pseudocounts not implemented for type: "
								+ model.getClassKey() );
					}
				}
			}
		}
	}

}
