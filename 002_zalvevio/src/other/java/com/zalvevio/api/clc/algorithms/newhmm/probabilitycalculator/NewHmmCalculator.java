/*
 * Combines one probability calculator per HMM state into a calculator for the whole HMM, with
 * forward, backward and Viterbi passes over the positions 0 through the data length. At each
 * position every state calculator reports its own mass there, and the doTransitions helpers push
 * that mass along the HMM transitions: in index order forward, in reverse order backward. The set
 * methods inject an outside probability at the start or end state, propagate it, and hand each
 * state the mass that arrived in it. The initialize methods allocate the per-position tables that
 * the matching calculate and set calls fill. Expectation maximization reads products of forward
 * and backward tables to collect transition counts and per-position state weights, recursing into
 * nested HMM calculators.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.GraphDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.ExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.OverallExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.HmmIF;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.HmmTransition;
import com.zalvevio.api.clc.algorithms.newhmm.hmm.NewHmm;
import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraph;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraphEdgeBlue;
import com.zalvevio.api.clc.algorithms.sequencegraphs.SequenceGraphPath;

import java.util.List;

public class NewHmmCalculator extends AbstractProbabilityCalculator implements OverallExpectationMaximizer 
{
	private HmmIF hmm;
	/**
	 * Tables indexed [position][state], each with length + 1 rows so boundary positions 0 through
	 * length all have a row; "Before" rows hold mass leaving a state, "After" rows hold mass that
	 * arrived in a state through transitions.
	 */
	private double[][] forwardBeforeTransitions;
	private double[][] forwardAfterTransitions;
	private double[][] backwardBeforeTransitions;
	private double[][] backwardAfterTransitions;
	private double[][] viterbiBeforeTransitions;
	private double[][] viterbiAfterTransitions;
	/**
	 * Parallel to the HMM's state indices, so stateCalculator[i] handles state i and is addressed
	 * by the transitions' source and destination indices.
	 */
	private ProbabilityCalculator[] stateCalculator;
	
	
	/**
	 * Each state's model picks the calculator it finds compatible with the given sequence; the
	 * array has exactly getStateCount() entries.
	 */
	public NewHmmCalculator(NewHmm hmm, SequentialDataObject sequence) 
	{
		this.hmm = hmm;
		stateCalculator = new ProbabilityCalculator[hmm.getStateCount()];
		for(int i = 0; i < hmm.getStateCount(); i++) 
		{
			stateCalculator[i] = hmm.getState(i).getModel().getCompatibleCalculator(sequence);
		}
	}
	
	public HmmIF getHmm() 
	{
		return hmm;
	}
	
	/**
	 * The initialize methods later size their tables from dataObject's length, so the sequence is
	 * set both here and on every state calculator.
	 */
	public void setDataObject(SequentialDataObject sequence) 
	{
		super.setDataObject(sequence);
		int stateCount = hmm.getStateCount();
		for(int state = 0; state < stateCount; state++) 
		{
			stateCalculator[state].setDataObject(sequence);
		}
	}
	
	/**
	 * Passes a mass of 1 through the HMM without consuming input; for example, a start state with
	 * zero-length probability 1, a single transition start to end with probability 0.5, and an end
	 * state with zero-length probability 0.4 give before[end] = 1 * 0.5 * 0.4 = 0.2.
	 */
	public double getZeroLengthProbability() 
	{
		int stateCount = hmm.getStateCount();
		final int startState = hmm.getStartState();
		final int endState = hmm.getEndState();
		double[] after = new double[stateCount];
		double[] before = new double[stateCount];
		after[startState] = 1;
		double p = stateCalculator[startState].getZeroLengthProbability();
		before[startState] += p;
		doTransitionsForward(before, after);
		return before[endState];
	}

	public void initializeForward(int minBegin) 
	{
		super.initializeForward(minBegin);
		int stateCount = hmm.getStateCount();
		for(int i = 0; i < stateCount; i++) 
		{
			stateCalculator[i].initializeForward(minBegin);
		}
		int length = dataObject.getLength();
		forwardBeforeTransitions = new double[length + 1][hmm.getStateCount()];
		forwardAfterTransitions = new double[length + 1][hmm.getStateCount()];
	}
	
	public double calculateProbabilityForward(int begin) 
	{
		super.checkCalculateForward(begin);
		int stateCount = hmm.getStateCount();
		for(int i = 0; i < stateCount; i++) 
		{
			ProbabilityCalculator state = stateCalculator[i];
			forwardBeforeTransitions[begin][i] = state.calculateProbabilityForward(begin);
		}
		doTransitionsForward(begin);
		// The end state's finished mass at begin is the probability that the whole HMM has
		// finished at this position.
		return forwardBeforeTransitions[begin][hmm.getEndState()];
	}
	
	public void setProbabilityForward(int begin, double probability) 
	{
		super.setProbabilityForward(begin, probability);
		int stateCount = hmm.getStateCount();
		double[] after = new double[stateCount];
		double[] before = new double[stateCount];
		int startState = hmm.getStartState();
		// The injected probability counts as arrival in the start state, and its zero-length share
		// counts as already having passed through it.
		after[startState] = probability;
		before[startState] = probability * stateCalculator[startState].getZeroLengthProbability();
		doTransitionsForward(before, after);
		for(int i = 0; i < stateCount; i++) 
		{
			forwardBeforeTransitions[begin][i] += before[i];
			forwardAfterTransitions[begin][i] += after[i];
		}
		for(int i = 0; i < stateCount; i++)
		{
			// Each state calculator receives the total arrived mass for this position, including
			// what earlier calls to this method added.
			stateCalculator[i].setProbabilityForward(begin, forwardAfterTransitions[begin][i]);
		}
	}
	
	private void doTransitionsForward(int position) 
	{
		doTransitionsForward(forwardBeforeTransitions[position], forwardAfterTransitions[position]);
	}

	// Propagates probability along all transitions, including through states that can be passed with zero length
	private void doTransitionsForward(double[] before, double[] after) 
	{
		// A single pass in index order: mass that reaches a state's before slot through its
		// zero-length probability is forwarded only by transitions processed later, so a chain A
		// to B to C through zero-length B needs A to B indexed before B to C.
		for(int i = 0; i < hmm.getTransitionCount(); i++) 
		{
			HmmTransition transition = hmm.getTransition(i);
			double p = before[transition.getSrcState()] * transition.getProbability();
			after[transition.getDstState()] += p;
			double p2 = stateCalculator[transition.getDstState()].getZeroLengthProbability();
			before[transition.getDstState()] += p * p2;
		}
	}

	public void initializeBackward(int maxEnd) 
	{
		super.initializeBackward(maxEnd);
		int stateCount = hmm.getStateCount();
		for(int i = 0; i < stateCount; i++) 
		{
			stateCalculator[i].initializeBackward(maxEnd);
		}
		int length = dataObject.getLength();
		backwardBeforeTransitions = new double[length + 1][hmm.getStateCount()];
		backwardAfterTransitions = new double[length + 1][hmm.getStateCount()];
	}
	
	public double calculateProbabilityBackward(int end) 
	{
		super.checkCalculateBackward(end);
		int stateCount = hmm.getStateCount();
		for(int i = 0; i < stateCount; i++) {
			ProbabilityCalculator state = stateCalculator[i];
			// Unlike the forward pass, this adds to the row, so mass placed there by
			// setProbabilityBackward at the same end is kept.
			backwardBeforeTransitions[end][i] += state.calculateProbabilityBackward(end);
		}
		doTransitionsBackward(end);
		return backwardBeforeTransitions[end][hmm.getStartState()]; // Final probability is the probability of getting into the HMM, starting from start state
	}
	
	public void setProbabilityBackward(int end, double probability) 
	{
		super.setProbabilityBackward(end, probability);
		int stateCount = hmm.getStateCount();
		double[] after = new double[stateCount];
		double[] before = new double[stateCount];
		int endState = hmm.getEndState();
		after[endState] = probability;
		// The injected probability enters at the end state, mirroring the forward case at the
		// start state.
		before[endState] = probability * stateCalculator[endState].getZeroLengthProbability();
		doTransitionsBackward(before, after);
		for(int i = 0; i < stateCount; i++) 
		{
			backwardBeforeTransitions[end][i] += before[i];
			backwardAfterTransitions[end][i] += after[i];
		}
		for(int i = 0; i < stateCount; i++) {
			stateCalculator[i].setProbabilityBackward(end, backwardAfterTransitions[end][i]);
		}
	}
	
	private void doTransitionsBackward(int position) 
	{
		doTransitionsBackward(backwardBeforeTransitions[position], backwardAfterTransitions[position]);
	}

	// Propagates probability backwards along all transitions, including through states that can be passed with zero length
	private void doTransitionsBackward(double[] before, double[] after) 
	{
		for(int i = hmm.getTransitionCount()-1; i >= 0 ; i--) { // Iterate in the reverse direction
			HmmTransition transition = hmm.getTransition(i);
			// Here probability moves from destination to source, so the destination's before value
			// must be complete when this transition is processed, which the reverse index order
			// provides for the same chain orderings the forward pass relies on.
			double p = before[transition.getDstState()] * transition.getProbability();
			after[transition.getSrcState()] += p;
			double p2 = stateCalculator[transition.getSrcState()].getZeroLengthProbability();
			before[transition.getSrcState()] += p * p2;
		}
	}
	
	/************************************************************
	 * Viterbi 
	 */
	
	public void initializeViterbi(int minBegin) 
	{
		super.initializeViterbi(minBegin);
		int stateCount = hmm.getStateCount(); 
		for(int i = 0; i < stateCount; i++) 
		{
			stateCalculator[i].initializeViterbi(minBegin); 
		}
		int length = dataObject.getLength();
		viterbiBeforeTransitions = new double[length + 1][hmm.getStateCount()];
		viterbiAfterTransitions = new double[length + 1][hmm.getStateCount()];
	}
	 
	public double calculateViterbiProbability(int begin) 
	{
		super.checkCalculateViterbi(begin);
		int stateCount = hmm.getStateCount();
		for(int i = 0; i < stateCount; i++) 
		{	
			ProbabilityCalculator state = stateCalculator[i];
			viterbiBeforeTransitions[begin][i] = state.calculateViterbiProbability(begin);
		}
		doTransitionsViterbi(begin);
		return viterbiBeforeTransitions[begin][hmm.getEndState()];
	}
	
	public void setProbabilityViterbi(int begin, double probability) 
	{
		super.setProbabilityViterbi(begin, probability);
		int stateCount = hmm.getStateCount();
		double[] after = new double[stateCount];
		double[] before = new double[stateCount];
		int startState = hmm.getStartState();
		after[startState] = probability;
		before[startState] = probability * stateCalculator[startState].getZeroLengthProbability();
		doTransitionsViterbi(before, after);
		for(int i = 0; i < stateCount; i++) 
		{
			// Viterbi keeps the best single route per state instead of summing routes.
			viterbiBeforeTransitions[begin][i] = Math.max(viterbiBeforeTransitions[begin][i], before[i]);
			viterbiAfterTransitions[begin][i] = Math.max(viterbiAfterTransitions[begin][i], after[i]);
		}
		for(int i = 0; i < stateCount; i++)
		{
			stateCalculator[i].setProbabilityViterbi(begin, viterbiAfterTransitions[begin][i]);
		}
	}

	private void doTransitionsViterbi(int position) 
	{
		doTransitionsViterbi(viterbiBeforeTransitions[position], viterbiAfterTransitions[position]);
	}

	// Like doTransitionsForward, but keeps the maximum instead of the sum
	private void doTransitionsViterbi(double[] before, double[] after) 
	{
		for(int i = 0; i < hmm.getTransitionCount(); i++) 
		{
			HmmTransition transition = hmm.getTransition(i);
			double p = before[transition.getSrcState()] * transition.getProbability();
			// Same propagation as the forward pass, with max in place of addition at both slots.
			after[transition.getDstState()] = Math.max(p, after[transition.getDstState()]);
			double p2 = stateCalculator[transition.getDstState()].getZeroLengthProbability();
			before[transition.getDstState()] = Math.max(p * p2, before[transition.getDstState()]);
		}
	}

	/** 
	 * Returns the state that gives the maximum probability for the transition into dstState
	 * @param dstState
	 * @param position
	 */
	public int getBestSourceState(int dstState, int position) 
	{
		// Starting below zero means any incoming transition is chosen even when its value is 0, so
		// -1 is returned only when no transition ends at dstState; on ties the lowest-indexed
		// transition wins because the comparison is strict.
		double bestValue = -1;
		int bestIndex = -1;
		for(int i = 0; i < hmm.getTransitionCount(); i++) 
		{
			HmmTransition transition = hmm.getTransition(i);
			if(transition.getDstState() == dstState) 
			{
				double v = viterbiBeforeTransitions[position][transition.getSrcState()] * transition.getProbability(); // Note the use of viterbiBeforeTransitions.
				// Increase over best found so far
				if(v > bestValue) 
				{
					bestValue = v;
					bestIndex = transition.getSrcState();
				}
			}
		}
		return bestIndex;
	}

	/**
	 * Adds the best path through the HMM ending at endPosition to the front of path and returns its begin position
	 * @param path
	 */
	public int getBestPath(List<PathInformation> path, int endPosition) 
	{
		path.add(0, new PathInformation(PathInformation.EVENT_EXITED, hmm, endPosition));
		int maxEndState = hmm.getEndState();
		// Walks back from the end state; after each state's calculator prepends its part and
		// returns where it began, the best source is looked up at that earlier position, and the
		// walk stops at a state with no incoming transition.
		for(int endState = maxEndState; endState != -1; endState = getBestSourceState(endState, endPosition)) 
		{
			int nextPosition = stateCalculator[endState].getBestPath(path, endPosition); // The calculator is responsible for adding the path state info
			endPosition = nextPosition;
		}
		// Because every entry is inserted at index 0, the finished path lists events in position
		// order, with ENTERED first and EXITED last.
		path.add(0, new PathInformation(PathInformation.EVENT_ENTERED, hmm, endPosition));
		return endPosition;
	}
	
	/**
	 * Expectation Maximization
	 */
	
	public void addEdgeCounts(double fullLikelihood) 
	{
		// Edge counts are gathered only when the data is a sequence graph; for other data objects
		// nothing happens.
		if(dataObject instanceof GraphDataObject) 
		{
			GraphDataObject graphDataObject = (GraphDataObject)dataObject;
			SequenceGraph graph = graphDataObject.getGraph();
			int stateCount = hmm.getStateCount();
			for(int i = 0; i < stateCount; i++) 
			{
				// Every state calculator must be a SimpleGraphCalculator here; any other type
				// fails this cast.
				SimpleGraphCalculator grammarCalculator = (SimpleGraphCalculator)stateCalculator[i];
				if(grammarCalculator instanceof PositionExpectationMaximizer) 
				{		
					ProbabilityProvider provider = ((SimpleGraphCalculator)stateCalculator[i]).getProbabilityProvider();
					int providerLength = provider.getLength();
					if(providerLength > 0) 
					{
						for(int ep = 0; ep < graphDataObject.getGraph().getNodeCount(); ep++) 
						{
							// Collects paths of exactly the provider's length that end at node ep,
							// each containing at most one red edge.
							SequenceGraphPath [] incomingPaths = graph.getIncomingPathsIncludingAtMostOneRedEdge(ep, providerLength);
							for(int j = 0; j < incomingPaths.length; j++) 
							{
								SequenceGraphEdgeBlue[] blueEdges = incomingPaths[j].getBlueEdges();
								int[] edgeIds = new int[blueEdges.length];
								for(int k = 0; k < blueEdges.length; k++) {
									edgeIds[k] = blueEdges[k].getId();
								}
								// Posterior weight of state i emitting along this path: path
								// probability times emission over its blue edge ids, times forward
								// mass arriving in state i at the path's start node, times
								// backward mass for state i at ep, normalized by the full
								// likelihood.
								double increase = incomingPaths[j].getProbability() * provider.calculateProbability(edgeIds) * forwardAfterTransitions[incomingPaths[j].getStart().getId()][i] * backwardAfterTransitions[ep][i] / fullLikelihood;
								List edges = incomingPaths[j].getEdges();
								for(int k = 0; k < edges.size(); k++) 
								{
									graphDataObject.addEdgeCount(increase, incomingPaths[j]);
								}
							}
						}
					}
				}
				else 
				{
					if(grammarCalculator instanceof OverallExpectationMaximizer) 
					{
						((OverallExpectationMaximizer) grammarCalculator).addEdgeCounts(fullLikelihood); // Recurses on subhmm scale
					}
				}
			}
		}
	}

	public double getTotalBeforeStateProbability(int position, int state) 
	{
		// Forward mass that arrived in the state at position times backward mass from the state at
		// position; divided by the total likelihood this gives the posterior weight used for that
		// position.
		return forwardAfterTransitions[position][state] * backwardBeforeTransitions[position][state];
	}

	public double getTotalAfterStateProbability(int position, int state) 
	{
		// The counterpart with the tables swapped: mass leaving the state at position times
		// backward mass arriving in it there.
		return forwardBeforeTransitions[position][state] * backwardAfterTransitions[position][state];
	}

	public double getTotalTransitionProbability(int position, int transitionIndex) 
	{
		HmmTransition transition = hmm.getTransition(transitionIndex);
		// Mass leaving the source, times the transition probability, times backward mass from the
		// destination, all at the same position.
		return forwardBeforeTransitions[position][transition.getSrcState()] * transition.getProbability() * backwardBeforeTransitions[position][transition.getDstState()];
	}
	
	public void expMaxClear() 
	{
		// Clears accumulated counts on every transition and on each state calculator that supports
		// expectation maximization, so a new round starts from zero.
		for(int i = 0; i < hmm.getTransitionCount(); i++) 
		{
			HmmTransition transition = hmm.getTransition(i);
			transition.expMaxClear();
		}
		for(int i = 0; i < hmm.getStateCount(); i++) 
		{
			ProbabilityCalculator calculator = stateCalculator[i];
			if(calculator instanceof ExpectationMaximizer) 
			{					
				((ExpectationMaximizer)calculator).expMaxClear();
			}
		}
	}
	
	public void expMaxAdd(double weight, double total) 
	{
		// A zero or NaN likelihood would make every ratio below meaningless, so the whole call
		// adds nothing.
		if(total == 0 || Double.isNaN(total)) // Return if stuff is impossible
		{
			return;
		}
		for(int state = 0; state < hmm.getStateCount(); state++) 
		{
			ProbabilityCalculator calculator = stateCalculator[state];
			if(calculator instanceof PositionExpectationMaximizer) 
			{					
				for(int position = 0; position <= dataObject.getLength(); position++) 
				{
					// Zero weights are skipped, so position maximizers only receive positions the
					// state can occupy.
					double p = getTotalBeforeStateProbability(position, state) / total;
					if(p != 0.0) 
					{
						((PositionExpectationMaximizer)calculator).expMaxAdd(position, p * weight);
					}
				}
			}
			else 
			{
				if(calculator instanceof OverallExpectationMaximizer) 
				{
					((OverallExpectationMaximizer)calculator).expMaxAdd(weight, total); // Recurses on subhmm scale
				}
			}
			// Each outgoing transition's count is its normalized probability summed over all
			// positions 0 through length, scaled by weight.
			for(HmmTransition transition : hmm.getState(state).getOutgoingTransitions()) 
			{
				double sum = 0;
				int transitionIndex = hmm.getTransitionIndex(transition);
				for(int position = 0; position <= dataObject.getLength(); position++) 
				{
					sum += getTotalTransitionProbability(position, transitionIndex) / total;
				}
				transition.expMaxAdd(sum * weight);
			}
		}
	}
	
	public void expMaxUpdate() 
	{
		for(int state = 0; state < hmm.getStateCount(); state++) 
		{
			double sum = 0;
			double locked = 0;
			for(HmmTransition transition : hmm.getState(state).getOutgoingTransitions()) 
			{
				if(!transition.isExpMaxLocked()) 
				{
					sum += transition.getExpMaxCount();
				}
				else 
				{
					// Locked transitions keep their probability and reserve that share of the
					// state's outgoing mass.
					locked += transition.getProbability(); // use the existing probability as the amount to reduce the others with if needed
				}
			}
			// With no unlocked counts the transitions keep their values and the state's calculator
			// is not updated either.
			if(sum != 0) 
			{
				for(HmmTransition transition : hmm.getState(state).getOutgoingTransitions()) 
				{
					if(!transition.isExpMaxLocked()) 
					{
						// Example: one locked transition at 0.2 and unlocked counts 3 and 1 give
						// sum 4, so the unlocked probabilities become 0.8 * 3 / 4 = 0.6 and 0.8 *
						// 1 / 4 = 0.2, keeping the total at 1.
						transition.setProbability((1-locked) * transition.getExpMaxCount() / sum);
					}
				}
				// The state's own parameters are re-estimated only when the state itself is not
				// locked.
				if(!hmm.getState(state).isExpMaxLocked()) 
				{
					ProbabilityCalculator calculator = stateCalculator[state];
					if(calculator instanceof ExpectationMaximizer) 
					{
						((ExpectationMaximizer) calculator).expMaxUpdate();
					}
				}
			}
		}
	}
	
	public void addPosteriorLabeling(double weight, double total) 
	{
		if(total == 0) 
		{
			return; // Will not divide by zero below
		}
		for(int state = 0; state < hmm.getStateCount(); state++) 
		{
			ProbabilityCalculator calculator = stateCalculator[state];
			if(calculator instanceof PositionExpectationMaximizer) 
			{
				for(int position = 0; position <= dataObject.getLength(); position++) 
				{
					// Same posterior weight as in expMaxAdd, passed on as a labeling fraction
					// instead of a training count.
					double p = getTotalBeforeStateProbability(position, state) / total;
					if(p != 0.0) 
					{
						((PositionExpectationMaximizer)calculator).addPosteriorLabeling(position, p * weight);
					}
				}
			}
			else 
			{
				if(calculator instanceof OverallExpectationMaximizer) 
				{
					((OverallExpectationMaximizer)calculator).addPosteriorLabeling(weight, total); // Recurses on subhmm scale
				}
			}
		}
	}

	
	public void setMultiplier(double multiplier) 
	{
		super.setMultiplier(multiplier); // the HMM has a multiplier too
		for(int i = 0; i < hmm.getStateCount(); i++)
		{
			// Each state calculator gets the same multiplier the HMM calculator stores.
			stateCalculator[i].setMultiplier(multiplier);
		}
	}
	
	public void print() 
	{
		for(int i = 0; i < hmm.getStateCount(); i++) 
		{
			ProbabilityCalculator calc = stateCalculator[i];
			// Nested HMMs are printed before this one, so the innermost HMM appears first in the
			// output.
			if(calc instanceof NewHmmCalculator) 
			{
				((NewHmmCalculator)calc).print(); // Recurses on subhmm scale
			}
		}
		System.out.println(hmm);
	}
	
	/**
	 * Returns the internal array itself, so writes to it change which calculators this HMM uses.
	 */
	public ProbabilityCalculator[] getStateCalculators() 
	{
		return stateCalculator;
	}
}
