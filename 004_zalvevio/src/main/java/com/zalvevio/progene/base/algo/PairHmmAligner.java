/*
 * Aligns two sequences with a pair hidden Markov model, in a fixed order of steps. Forward and
 * backward tables are summed over states. These give, for each cell, the posterior probability of
 * a match, deletion or insertion move, and the alignment is traced back through a cost table that
 * sums one minus each used posterior. The class of each state picks its move:
 * SubstitutionProbabilities moves diagonally, ResidueFrequencyProvider consumes a residue of the
 * first sequence, and any other state is cast to ResidueWeightProvider and consumes one of the
 * second. The calls must run as: set both sequences, computeForward, computeBackward,
 * computePosterior, computeCostMatrix, then buildAlignment or getColumnPosteriors.
 */
package com.zalvevio.progene.base.algo;

import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.ArrayTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alignment.Alignment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The constructor only sizes startProbabilities and transitionProbabilities and leaves every entry
 * zero, so they must be filled before computeForward, or every table stays zero.
 */
public abstract class PairHmmAligner {

	protected SequenceModel [] states ;
	protected double [] 	  startProbabilities ;
	/**
	 * Entry [t][s] is the transition from state t to state s. The extra last column, index
	 * states.length, is the end transition read by computeBackward and totalProbability.
	 */
	protected double [][]	  transitionProbabilities ;
	private Sequence firstSequence ;
	private Sequence secondSequence ;
	/**
	 * Indexed [state][i][j], where i and j are prefix lengths of the first and second sequence, so
	 * each table is (n+1) by (m+1) per state.
	 */
	private double [][][] forwardMatrix ;
	private double [][][] backwardMatrix ;
	/**
	 * Plane 0 is diagonal, 1 is deletion and 2 is insertion. Cell [i][j] holds the probability of
	 * the move that leaves prefix (i,j), consuming first residue i and/or second residue j
	 * (0-based).
	 */
	private double [][][] posteriorMatrix ;
	private double [][] costMatrix ;
	/**
	 * Multiplied in once per consumed residue, so a diagonal step gets scale squared. Every
	 * complete path consumes n+m residues, so totalProbability carries scale^(n+m). The posteriors
	 * do not depend on scale, because forward, backward, the step and prob together cancel it.
	 */
	private double scale = 1 ;
	/**
	 * Rows of the first-sequence prefix where an extra insertion is allowed that keeps the current
	 * state and is weighted by residueModel. If residueModel is null while a breakpoint row is
	 * reached, a NullPointerException follows.
	 */
	private int [] breakpoints ;
	private ResidueWeightProvider residueModel ;
	
	public PairHmmAligner ( SequenceModel [] states ) {
		this.states = states ;
		int n = states.length ;
		startProbabilities = new double[n+1] ;
		transitionProbabilities = new double [n][n+1] ;
		
	}
	public void setFirstSequence(com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence firstSequence) {
		this.firstSequence = firstSequence;
		// Clearing both tables makes the next computeForward and computeBackward allocate them at
		// the new sequence length.
		forwardMatrix = null ;
		backwardMatrix = null ;
	}
	public void setSecondSequence(com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence secondSequence) {
		this.secondSequence = secondSequence;
		forwardMatrix = null ;
		backwardMatrix = null ;
	}

	public void setBreakpoints(int [] breakpoints, ResidueWeightProvider model) {
		this.breakpoints = breakpoints ;
		this.residueModel = model ;
		if (breakpoints != null) {
			// Each value must be strictly greater than the one before; for example {2,5,5} throws
			// when comparing index 1 with index 2.
			for (int i=0 ; i<breakpoints.length-1 ; i++) {
				if (breakpoints[i] >= breakpoints[i+1]) {
					throw new IllegalArgumentException("Breakpoints must be an increasing array of values");
				}
			}
		}
	}
	
	public void setScale(double scale) {
		this.scale = scale;
	}
	public void computeForward() {
		int n = firstSequence.getLength();
	    int m = secondSequence.getLength();
	    int numStates = states.length ;
	    // A reused table needs no clearing: the origin is rewritten from the start probabilities
	    // and every other cell is zeroed before it accumulates.
	    if (forwardMatrix == null) {
			forwardMatrix = new double [numStates][n+1][m+1] ;
		}
	    for (int s=0 ; s<numStates ; s++) {
			forwardMatrix[s][0][0] = startProbabilities[s] ;
		}
	    // Rows are visited in increasing order and breakpoints ascend, so a single index that
	    // advances on each match finds every breakpoint that lies within 0..n.
	    int breakpointIndex = 0 ;
	    for (int i=0 ; i<= n ; i++ ) {
	    	boolean breaking = false ;
	    	if (breakpoints != null) {
	    		if (breakpointIndex < breakpoints.length) {
				    if (breakpoints[breakpointIndex] == i) {
				    	breaking = true ;
				    	breakpointIndex++ ;
				    }
	    		}
	    	}
	    	// -1 marks row 0, where no residue is consumed. Row i otherwise consumes residue i-1.
	    	byte firstSymbolIndex = -1 ;
	    	if (i>0) {
	    		firstSymbolIndex = firstSequence.getResidueIndexAt(i-1) ;
	    	}
	    	for (int j=0 ; j<=m ; j++ ) {
	    		byte secondSymbolIndex = -1 ;
	    		if (j>0) {
	    			secondSymbolIndex = secondSequence.getResidueIndexAt(j-1) ;
	    		}
	 		    // The origin cell is skipped so its start probabilities survive.
	 		    if (i>0 || j>0 ) {
				   for (int s=0 ; s<numStates ; s++) {
				       forwardMatrix[s][i][j] = 0 ;       
					   // Insertion in first sequence
				       if (breaking && (secondSymbolIndex!=-1)) {
				    	   // The breakpoint insertion stays in state s with no transition factor.
				    	   // It reads column j-1 of the same row, which is already final because j
				    	   // ascends.
				    	   forwardMatrix[s][i][j] += residueModel.getFrequency(secondSymbolIndex) * forwardMatrix[s][i][j-1]*scale ;
				       }
				       // The emission belongs to the target state s, and the sum runs over every
				       // predecessor state t.
				       if (states[s] instanceof SubstitutionProbabilities) {
					       // Diagonal transition
		    		       if ((firstSymbolIndex!=-1) && (secondSymbolIndex!=-1)) {
		    		    	   for (int t=0 ; t<numStates ; t++) {
		    		    		   forwardMatrix[s][i][j] += 
		    		    			   ((SubstitutionProbabilities) states[s]).getProbability(firstSymbolIndex, secondSymbolIndex)
		    		    			   * transitionProbabilities[t][s] *  forwardMatrix[t][i-1][j-1]*scale*scale;
		    		    	   }
		    		       }
				       } else if (states[s] instanceof ResidueFrequencyProvider) {
					       // Deletion of first sequence
		    		       if (firstSymbolIndex!=-1) {
		    		    	   for (int t=0 ; t<numStates ; t++) {
		    		    		   forwardMatrix[s][i][j] += 
		    		    			   ((ResidueFrequencyProvider) states[s]).getFrequency(firstSymbolIndex)
		    		    			   * transitionProbabilities[t][s] *  forwardMatrix[t][i-1][j]*scale ;
		    		    	   }
		    		       }
				       } else {
					       // Insertion in second sequence
					       if (secondSymbolIndex!=-1) {
		    		    	   for (int t=0 ; t<numStates ; t++) {
		    		    		   forwardMatrix[s][i][j] += 
		    		    			   ((ResidueWeightProvider) states[s]).getFrequency(secondSymbolIndex)
		    		    			   * transitionProbabilities[t][s] * forwardMatrix[t][i][j-1]*scale ;
		    		    	   }
					       }
				       }
				   }
			    }
	   		}
	    }
	}
	public void computeBackward() {
		int n = firstSequence.getLength();
	    int m = secondSequence.getLength();
	    int numStates = states.length ;
		if (backwardMatrix == null) {
			backwardMatrix = new double [numStates][n+1][m+1] ;
		}
	    for (int s=0 ; s<numStates ; s++) {
			// The suffix probability at (n,m) is just the end transition out of state s.
			backwardMatrix[s][n][m] = transitionProbabilities[s][numStates]  ;
		}
		int breakpointIndex = 0 ;
		if (breakpoints != null) {
			// Breakpoints are matched from the last one downwards because rows are visited in
			// decreasing order.
			breakpointIndex = breakpoints.length-1 ;
		}
	    for (int i=n ; i>= 0 ; i-- ) {
	    	boolean breaking = false ;
	    	if (breakpoints != null) {
	    		if (breakpointIndex >= 0) {
				    if (breakpoints[breakpointIndex] == i) {
				    	breaking = true ;
				    	breakpointIndex-- ;
				    }
	    		}
	    	}
	    	// Unlike the forward pass, the residue is index i: it is the next residue consumed
	    	// when leaving row i.
	    	byte firstSymbolIndex = -1 ;
	    	if (i<n) {
	    		firstSymbolIndex = firstSequence.getResidueIndexAt(i) ;
	    	}
	    	for (int j=m ; j>=0 ; j-- ) {
	    		byte secondSymbolIndex = -1 ;
	    		if (j<m) {
	    			secondSymbolIndex = secondSequence.getResidueIndexAt(j) ;
	    		}
	 		    if (i<n || j<m ) {
	 		    	// All states are zeroed before any accumulation, because the loops below add
	 		    	// into backwardMatrix[t] for every t while iterating over s. Zeroing inside
	 		    	// the s loop would wipe contributions already added.
	 		    	for (int s=0 ; s<numStates ; s++) {
	 		    		backwardMatrix[s][i][j] = 0 ;       
	 		    	}
				   for (int s=0 ; s<numStates ; s++) {
					   // Insertion in first sequence
				       if (breaking && (secondSymbolIndex!=-1)) {
				    	   // This reads column j+1 of the same state, which is already final
				    	   // because j descends.
				    	   backwardMatrix[s][i][j] += residueModel.getFrequency(secondSymbolIndex) * backwardMatrix[s][i][j+1] *scale;
				       }
				       if (states[s] instanceof SubstitutionProbabilities) {
					       // Diagonal transition
		    		       if ((firstSymbolIndex!=-1) && (secondSymbolIndex!=-1)) {
		    		    	   for (int t=0 ; t<numStates ; t++) {
		    		    		   backwardMatrix[t][i][j] += 
		    		    			   ((SubstitutionProbabilities) states[s]).getProbability(firstSymbolIndex, secondSymbolIndex)
		    		    			   * transitionProbabilities[t][s] *  backwardMatrix[s][i+1][j+1]*scale*scale;
		    		    	   }
		    		       }
				       } else if (states[s] instanceof ResidueFrequencyProvider) {
					       // Deletion of first sequence
		    		       if (firstSymbolIndex!=-1) {
		    		    	   for (int t=0 ; t<numStates ; t++) {
		    		    		   backwardMatrix[t][i][j] += 
		    		    			   ((ResidueFrequencyProvider) states[s]).getFrequency(firstSymbolIndex)
		    		    			   * transitionProbabilities[t][s] *  backwardMatrix[s][i+1][j]*scale ;
		    		    	   }
		    		       }
				       } else {
					       // Insertion in second sequence
					       if (secondSymbolIndex!=-1) {
		    		    	   for (int t=0 ; t<numStates ; t++) {
		    		    		   backwardMatrix[t][i][j] += 
		    		    			   ((ResidueWeightProvider) states[s]).getFrequency(secondSymbolIndex)
		    		    			   * transitionProbabilities[t][s] * backwardMatrix[s][i][j+1]*scale ;
		    		    	   }
					       }
				       }
				   }
			    }
	    		}
	    }
	}
	
	public void printBackwardLog() {
		int n = firstSequence.getLength();
	    int m = secondSequence.getLength();
	    for (int j=0 ; j<=m ; j++) {
	    	for (int i=0 ; i<=n ; i++) {
	    		// Each printed line is one column j of state 0, listing every i; a zero
	    		// probability prints as -Infinity.
	    		System.out.printf(" %9.4g", Math.log(backwardMatrix[0][i][j]));
	    	}
	    	System.out.println();
	    }
	}
	
	public double totalProbability() {
		double prob = 0 ;
		int n = firstSequence.getLength();
	    int m = secondSequence.getLength();
	    int numStates = states.length ;
	    for (int s=0 ; s<numStates ; s++) {
	    	// This is the full probability of both sequences (times scale^(n+m)) and requires
	    	// computeForward to have run.
	    	prob += forwardMatrix[s][n][m] * transitionProbabilities[s][numStates];
	    }
	    return prob ;
	}
	
	public void computePosterior() {
		int n = firstSequence.getLength();
	    int m = secondSequence.getLength();
	    int numStates = states.length ;
	    // Both computeForward and computeBackward must have run; every posterior below is divided
	    // by this value.
	    double prob = totalProbability();
	    
	    if (posteriorMatrix == null) {
			posteriorMatrix = new double [3][n+1][m+1] ;
		}
	    int breakpointIndex = 0 ;
	    for (int i=0 ; i<= n ; i++ ) {
	    	boolean breaking = false ;
	    	if (breakpoints != null) {
	    		if (breakpointIndex < breakpoints.length) {
				    if (breakpoints[breakpointIndex] == i) {
				    	breaking = true ;
				    	breakpointIndex++ ;
				    }
	    		}
	    	}
	    	// The residue consumed leaving (i,j) is index i, so row n and column m keep zero
	    	// posteriors for the moves they cannot make.
	    	byte firstSymbolIndex = -1 ;
	    	if (i<n) {
	    		firstSymbolIndex = firstSequence.getResidueIndexAt(i) ;
	    	}
	    	for (int j=0 ; j<=m ; j++ ) {
	    		byte secondSymbolIndex = -1 ;
	    		if (j<m) {
	    			secondSymbolIndex = secondSequence.getResidueIndexAt(j) ;
	    		}
	 		    posteriorMatrix[0][i][j] = 0 ;
			    posteriorMatrix[1][i][j] = 0 ;
		    	posteriorMatrix[2][i][j] = 0 ;
				   for (int s=0 ; s<numStates ; s++) {
					   // Insertion in first sequence
				       if (breaking && (secondSymbolIndex!=-1)) {
				    	   // Breakpoint insertions are counted in the insertion plane, with the
				    	   // same state s on both sides of the step.
				    	   posteriorMatrix[2][i][j] += forwardMatrix[s][i][j]* residueModel.getFrequency(secondSymbolIndex) * backwardMatrix[s][i][j+1] / prob *scale;
				       }
				       if (states[s] instanceof SubstitutionProbabilities) {
					       // Diagonal transition
		    		       if ((firstSymbolIndex!=-1) && (secondSymbolIndex!=-1)) {
		    		    	   SubstitutionProbabilities model = (SubstitutionProbabilities) states[s] ;
		    		    	   for (int t=0 ; t<numStates ; t++) {
		    		    		   // Forward mass at (i,j) in state t, times the step into s that
		    		    		   // emits the residue pair, times backward mass from (i+1,j+1),
		    		    		   // over the total. Summed over t and s, this is the probability
		    		    		   // that a path uses this diagonal move.
		    		    		   posteriorMatrix[0][i][j] += forwardMatrix[t][i][j]
		    		    		   		*transitionProbabilities[t][s]*
		    		    		   		model.getProbability(firstSymbolIndex, secondSymbolIndex)
		    		    			   * backwardMatrix[s][i+1][j+1]/prob*scale*scale;
		    		    	   }
		    		       }
				       } else if (states[s] instanceof ResidueFrequencyProvider) {
					       // Deletion of first sequence
		    		       if (firstSymbolIndex!=-1) {
		    		    	   ResidueFrequencyProvider model = (ResidueFrequencyProvider) states[s];
		    		    	   for (int t=0 ; t<numStates ; t++) {
		    		    		   posteriorMatrix[1][i][j] += forwardMatrix[t][i][j]*transitionProbabilities[t][s] * model.getFrequency(firstSymbolIndex)
		    		    				   * backwardMatrix[s][i+1][j] / prob*scale;
		    		    	   }
		    		       }
				       } else {
					       // Insertion in second sequence
					       if (secondSymbolIndex!=-1) {
		    		    	   ResidueWeightProvider model = (ResidueWeightProvider) states[s];
		    		    	   for (int t=0 ; t<numStates ; t++) {
		    		    		   posteriorMatrix[2][i][j] +=  forwardMatrix[t][i][j]*transitionProbabilities[t][s] * model.getFrequency(secondSymbolIndex)
		    		    				   * backwardMatrix[s][i][j+1] / prob*scale;
		    		    	   }
					       }
				       }
				   }
			    }
		}
	}
	
	/**
	 * Holds the least total of (1 - posterior) over the moves that reach each cell. For example, a
	 * diagonal step with posterior 0.9 adds 0.1, so confident moves are cheap.
	 */
	public void computeCostMatrix() {
		 int n = firstSequence.getLength();
		 int m = secondSequence.getLength();
		 if (costMatrix == null) {
			 costMatrix = new double[n+1][m+1] ;
		 }
		 for (int i=0 ; i<= n ; i++ ) {
		    	
		    	for (int j=0 ; j<=m ; j++ ) {
		    		if ((i==0) && (j==0)) {
		    			costMatrix[i][j] = 0 ;
		    		} else {
		    			// In row 0 or column 0 the diagonal is impossible, so the infinite start
		    			// is replaced by the single gap candidate.
		    			double minCost = Double.POSITIVE_INFINITY ;
		    			if ( (i>0) && (j>0)) {
		    				minCost = costMatrix[i-1][j-1]+1-posteriorMatrix[0][i-1][j-1] ;
		    			}
		    			if (i>0) {
		    				double candidate = costMatrix[i-1][j]+1-posteriorMatrix[1][i-1][j];
		    				if (candidate < minCost) {
		    					minCost = candidate ;
		    				}
		    			}
		    			if (j>0) {
		    				// An insertion reaching (i,j) leaves (i,j-1), which is why the
		    				// posterior is read at column j-1.
		    				double candidate = costMatrix[i][j-1] + 1 - posteriorMatrix[2][i][j-1] ;
		    				if ( candidate < minCost) {
		    					minCost = candidate ;
		    				}
		    			}
		    			costMatrix[i][j] = minCost ;
		    		}
		    	}
		 }
	}
	
	public Alignment buildAlignment() {
		List<Boolean> aligned = new ArrayList<Boolean>() ;
		List<Boolean> rightGapped = new ArrayList<Boolean>() ;
		int i = firstSequence.getLength();
		int j = secondSequence.getLength();
	    
	    // The traceback recomputes the same double expressions as computeCostMatrix, so exact
	    // equality finds the move that produced each cell. Ties prefer diagonal, then deletion,
	    // then insertion.
	    while ((i>0) || (j>0) ) {
	    	if ((i>0) && (j>0)
	    			 && (costMatrix[i][j] == costMatrix[i-1][j-1]+1- posteriorMatrix[0][i-1][j-1])) {
	    		i-- ;
				j-- ;
				// aligned is true when the column holds a residue of the first sequence;
				// rightGapped is true when it holds one of the second.
				aligned.add(true);
				rightGapped.add(true);
			} else if ((i>0) && (costMatrix[i][j] == costMatrix[i-1][j]+1- posteriorMatrix[1][i-1][j])) {
				i--;
				aligned.add(true);
				rightGapped.add(false);
			} else  {
				// With j == 0 only the deletion branch could have set the cell, so this branch is
				// reached only while j > 0 for a cost table built from these same sequences.
				j--;
				aligned.add(false);
				rightGapped.add(true);
			}
			
		}
	    // The traceback runs from (n,m) back to the origin, so both lists are reversed into column
	    // order.
	    Collections.reverse(aligned);
	    Collections.reverse(rightGapped);
	    boolean [][] gapLists = new boolean [2][] ;
	    gapLists[0] = ArrayTools.toPrimitives(aligned.toArray(new Boolean[0])) ;
	    gapLists[1] = ArrayTools.toPrimitives(rightGapped.toArray(new Boolean[0])) ;
	    return FactoryManager.getInstance().getAlignmentFactory().createAlignment(
	    		new Sequence[]{firstSequence, secondSequence}, new int[]{0,0},
	    		gapLists) ;
	}
	
	/**
	 * Tracks the prefix lengths leftIndex and rightIndex as columns are walked, so each column
	 * reads the posterior of the move leaving that cell from the plane matching its kind. A column
	 * with neither position non-negative keeps 0.
	 */
	public double [] getColumnPosteriors(Alignment alignment) {
		double [] posteriors = new double[alignment.getLength()] ;
		int leftIndex = 0 ;
		int rightIndex = 0 ;
		for (int col=0 ; col<alignment.getLength() ; col++) {
			int leftPos = alignment.getSequencePosition(0, col);
			int rightPos = alignment.getSequencePosition(1, col);
			if ((leftPos>=0) && (rightPos>=0)) {
	    		posteriors[col] = posteriorMatrix[0][leftIndex][rightIndex] ;
				leftIndex++ ;
				rightIndex++ ;
			} else if (leftPos>=0) {
				posteriors[col] = posteriorMatrix[1][leftIndex][rightIndex] ;
				leftIndex++ ;
			} else if (rightPos>=0) {
				posteriors[col] = posteriorMatrix[2][leftIndex][rightIndex] ;
				rightIndex++ ;
			}
		}
		return posteriors ;
	}
}
