package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;

import java.util.List;

/**
 * Base calculator. An exception will be thrown if the
 * <code>setProbability</code> methods are used in a wrong order or if the probability calculators
 * are used in the wrong order.
 */
public abstract class AbstractProbabilityCalculator implements ProbabilityCalculator {
	/**
	 * Each counter encodes position and phase together: 2*p means a calculate at p is expected
	 * next, and 2*p+1 means a set at p is expected next. The value -1 means not initialized.
	 */
	private int positionForward = -1;
	private int positionBackward = -1;
	private int positionViterbi = -1;
	/**
	 * @return the data object
	 */
	public SequentialDataObject getDataObject() {
		return dataObject;
	}
	/**
	 *
	 * @param dataObject
	 */
	public void setDataObject(SequentialDataObject dataObject) {
		this.dataObject = dataObject;
	}
	/**
	 * @return Always returns 0.0; calculators can override this method.
	 */
	public double getZeroLengthProbability() {
		return 0.0;
	}
	/**
	 * Total probability
	 * @return P(sequence)
	 */
	public double getProbability() {
		// Positions are boundaries, so a sequence of length n is covered by positions 0 to n
		// inclusive.
		return getProbability(0, dataObject.getLength());
	}
	/**
	 * Returns the forward total probability from start to end.
	 *
	 * @param startPosition
	 * @param endPosition
	 * @return P(sequence[start, end])
	 */
	public double getProbability(int startPosition, int endPosition) {
		initializeForward(startPosition);
		double prob = 0.0;
		// For each position a calculate must come before its set. The values passed to set are
		// only markers: 1.0 at the start and 0.0 after it. For start 2 and end 4 the counter steps
		// 4, 5, 6, 7, 8, 9, 10.
		for (int i=startPosition; i<=endPosition; i++) {
			prob = calculateProbabilityForward(i);
			if (i == startPosition) {
				setProbabilityForward(i, 1.0);
            } else {
            	setProbabilityForward(i, 0.0);
            }
        }
        return prob;
	}
	/**
	 *
	 * @param startPosition
	 */
	public void initializeForward(int startPosition) {
		positionForward = 2*startPosition;
		
	}
	/**
	 * Ensures that the forward calculation is performed in the right order:
	 * first <code>initializeForward</code>, then the calculation, prior to
	 * <code>setProbabilityForward</code>
	 * @param endPosition
	 */
	public void checkCalculateForward(int endPosition) {
		if (positionForward != 2*endPosition) {
			// The message reports the expected position (the counter halved), not the raw counter.
			throw new IllegalArgumentException("Wrong position: propagate performed at position "+endPosition+" should be "+positionForward/2);
		} else {
			positionForward++;
		}
	}	
	/**
	 * Checks that the probability is set at the expected position.
	 * @param endPosition
	 * @param probability
	 */
	public void setProbabilityForward(int endPosition, double probability) {
		if (positionForward!=2*endPosition+1) {
			throw new IllegalArgumentException("Wrong position: after probability is set at position "+endPosition+" should be "+positionForward/2);
		} else {
			positionForward++;
		}		
	}
	/**
	 * @see #getProbability()
	 */
	public double getProbabilityBackward() {
		return getProbabilityBackward(0, dataObject.getLength());
	}

	public double getProbabilityBackward(int startPosition, int endPosition) {
		initializeBackward(endPosition);
        double prob = 0.0;
        for (int i=endPosition; i>=startPosition; i--) {
        	prob = calculateProbabilityBackward(i);
        	if (i==endPosition) {
        		setProbabilityBackward(i, 1.0);
        	} else {
        		setProbabilityBackward(i, 0.0);
        	}
        }
        return prob;
	}

	public void initializeBackward(int endPosition) {
		// Backward runs from end down to start, so it starts on the odd value. With end 3 the
		// counter goes 7 (calculate at 3), 6 (set at 3), 5 (calculate at 2), and so on.
		positionBackward = 2*endPosition+1;
	}
	/**
	 * Ensures that the backward calculation is performed in the right order:
	 * first <code>initializeBackward</code>, then the calculation, prior to
	 * <code>setProbabilityBackward</code>
	 * @param startPosition
	 */
	public void checkCalculateBackward(int startPosition) {
		if (positionBackward != 2*startPosition+1) {
			// Unlike the forward message, this prints the raw counter, not the position.
			throw new IllegalArgumentException("Wrong position: propagate performed at position "+startPosition+" should be "+positionBackward);
		} else {
			positionBackward--;
		}		
	}
	/**
	 *
	 * @param startPosition
	 * @param probability
	 */
	public void setProbabilityBackward(int startPosition, double probability) {
		if (positionBackward != 2*startPosition) {
			throw new IllegalArgumentException("Wrong position: after probability set at position "+startPosition+" should be "+positionBackward);
		} else {
			positionBackward--;
		}
	}
	/**
	 * @return Sequence probability
	 */
	public double getBestPathProbability() {
		// Viterbi always covers the whole sequence from position 0 to the data length.
		initializeViterbi(0);
        double prob = 0.0;
        for (int i=0; i<=dataObject.getLength(); i++) {
        	prob = calculateViterbiProbability(i);
        	if (i==0) {
        		setProbabilityViterbi(i, 1.0);
        	} else {
        		setProbabilityViterbi(i, 0.0);
        	}
        }
        return prob;
	}
	/**
	 *
	 * @param startPosition
	 */
	public void initializeViterbi(int startPosition) {
		positionViterbi = 2*startPosition;		
	}
	/**
	 * Ensures that the Viterbi calculation is performed in the right order:
	 * first <code>initializeViterbi</code>, then the calculation, prior to
	 * <code>setProbabilityViterbi</code>
	 * @param endPosition
	 */
	public void checkCalculateViterbi(int endPosition) {
		if (positionViterbi != 2*endPosition) {
			throw new IllegalArgumentException("Wrong position: propagate performed at position "+endPosition+" should be "+positionViterbi/2);
		} else {
			positionViterbi++;
		}		
	}
	/**
	 *
	 * @param endPosition
	 * @param probability
	 */
	public void setProbabilityViterbi(int endPosition, double probability) {
		if (positionViterbi!=2*endPosition+1) {
			throw new IllegalArgumentException("Wrong position: after probability is set at position "+endPosition+" should be "+positionViterbi/2);
		} else {
			positionViterbi++;
		}		
	}
	/**
	 *
	 * @param path
	 * @param position
	 * @return
	 */
	public int getBestPath(List<PathInformation> path, int position) {
		return 0;
	}

	public double getMultiplier() {
		return multiplier;
	}
	public void setMultiplier(double multiplier) {
		this.multiplier = multiplier;
	}
	protected double multiplier=1.0;
	protected SequentialDataObject dataObject;
		
	public void expMaxAdd(int[] positions, double weight) {
		
	}
	public void expMaxAdd(int position, double weight) {
		
	}
	public void addPosteriorLabeling(int[] positions, double weight) {
		
	}
	public void addPosteriorLabeling(int position, double weight) {
		
	}
	
	/**
	 * Initializes the position checks for the inside calculation.
	 * @param startPosition
	 * @param endPosition
	 */
	public void initializeInside(int startPosition, int endPosition) {
		// positionInside is the start expected next. positionInside2 stays fixed at the range
		// start and marks the last cell for each end.
		positionInside = startPosition;
		positionInside2 = startPosition;
	}
	private int positionInside = -1;
	private int positionInside2 = -1;
	/**
	 * Checks that the inside calculation is performed at the expected start position.
	 * @param startPosition
	 */
	public void checkCalculateInside(int startPosition) {
		// Only checks and does not advance, so a calculate can be repeated before its set; the end
		// position is not checked.
		if (positionInside != startPosition) {
			throw new IllegalArgumentException("Wrong position: propagate performed at start position "+positionInside+" and end position "+startPosition);
		} 		
	}
	/**
	 * Checks the position and moves on to the next expected start position.
	 * @param startPosition
	 */
	public void setProbabilityInside(int startPosition, int endPosition, double probability) {
		if (positionInside != startPosition) {
			throw new IllegalArgumentException("Wrong position: after probability is set at position "+startPosition+" should be "+positionInside);
		} 
		// Within one end, starts count down. After the range start has been set, the next end
		// begins with a start equal to that end. From start 0 the expected starts run 0, then 1,
		// 0, then 2, 1, 0.
		if (startPosition != positionInside2) {
			positionInside--;
		} else {
			positionInside = endPosition+1;
		}
		
	} 
	/**
	 *
	 * @return the total parse probability
	 */
	public double getTotalParseProbability() {
		return getParseProbability(0, dataObject.getLength());
	}
	/**
	 *
	 * @param startPosition
	 * @param endPosition
	 */
	public double getParseProbability(int startPosition, int endPosition) {
		initializeInside(startPosition, endPosition);
        double prob = 0.0;
        for (int i=startPosition; i<=endPosition; i++) {
        	// For a fixed end, spans grow one position at a time, so every shorter span ending
        	// there and every span ending earlier is done first.
        	for (int j=i; j>=startPosition; j--) {
        		prob=calculateProbabilityInside(j,i);
	        	if (i==j) {
	        		setProbabilityInside(j,i, 1.0);
	        	} else {
	        		setProbabilityInside(j,i, 0.0);
	        	}
        	}
        }     
        return prob;
	}
	/**
	 *
	 * @param startPosition
	 * @param endPosition
	 * @return the value according to the rule
	 */
	public double calculateProbabilityInside(int startPosition, int endPosition) {
		return 0.0;
	}
	private int positionOutside = -1;
	private int positionOutside2 = -1;
	/**
	 * Initializes the position checks for the outside calculation.
	 * @param startPosition
	 * @param endPosition
	 */
	public void initializeOutside(int startPosition, int endPosition) {
		// positionOutside2 holds the end of the row being processed, starting at the full end and
		// dropping by one per row.
		positionOutside2 = endPosition;
		positionOutside = startPosition;
	}
	/**
	 * Checks that the outside calculation is performed at the expected start position.
	 * @param startPosition
	 */
	public void checkCalculateOutside(int startPosition) {
		if (positionOutside != startPosition) {
			throw new IllegalArgumentException("Wrong position: propagate performed at start position "+positionOutside+" should be "+startPosition);
		} 		
	}
	/**
	 * Checks the position and moves on to the next expected start position.
	 * @param startPosition
	 */
	public void setProbabilityOutside(int startPosition, int endPosition, double probability) {
		if (positionOutside != startPosition) {
			throw new IllegalArgumentException("Wrong position: after probability is set at position "+startPosition+" should be "+positionOutside);
		} 
		// Starts count up within a row. When the start reaches the row end, the next expected
		// start is endPosition-positionOutside, which is 0 because both equal the row end, and the
		// row end drops by one. With 0..2 the starts run 0, 1, 2, then 0, 1, then 0.
		if (startPosition != positionOutside2) {
			positionOutside++;
		} else {
			positionOutside = endPosition-positionOutside;
			positionOutside2 = endPosition-1;
		}
		
	} 
	/**
	 *
	 * @return the total outside parse probability
	 */
	public double getTotalOutsideParseProbability() {
		return getOutsideParseProbability(0, dataObject.getLength());
	}
	/*
	 *
	 * @param startPosition
	 * @param endPosition
	 */
	public double getOutsideParseProbability(int startPosition, int endPosition) {
		initializeOutside(startPosition, endPosition);
		double prob1 = 0.0;
        double prob = 0.0;
        for (int i=endPosition; i>=startPosition; i--) {
        	for (int j=startPosition; j<=i; j++) {
        		prob1=calculateProbabilityOutside(j,i);
	        	if (i==j) {
	        		// The result is the sum of the outside values over all zero-length spans,
	        		// where j equals i.
	        		prob+=prob1;
	        	}
	        	if (i==endPosition && j==startPosition) {
	        		// Only the full span gets 1.0; every other span gets 0.0.
	        		setProbabilityOutside(j,i, 1.0);
	        	} else {
	        		setProbabilityOutside(j,i, 0.0);
	        	}
        	}
        }
        return prob;
	}
	/**
	 *
	 * @param startPosition
	 * @param endPosition
	 * @return
	 */
	public double calculateProbabilityOutside(int startPosition, int endPosition) {
		return 0.0;
	}
	private int positionCYK = -1;
	private int positionCYK2 = -1;
	/**
	 * Initializes the position checks for the CYK calculation.
	 * @param startPosition
	 * @param endPosition
	 */
	public void initializeCYK(int startPosition, int endPosition) {
		positionCYK = startPosition;
		positionCYK2 = startPosition;
	}
	/**
	 * Checks that the CYK calculation is performed at the expected start position.
	 * @param startPosition
	 * @param endPosition
	 */
	public void checkCalculateCYK(int startPosition, int endPosition) {
		if (positionCYK != startPosition) {
			throw new IllegalArgumentException("Wrong position: propagate performed at start position "+positionCYK+" and end position "+startPosition);
		} 		
	}
	/**
	 * In <code>initializeCYK</code> this is set to startPosition.
	 * @param startPosition
	 */
	public void setProbabilityCYK(int startPosition, int endPosition, double probability) {
		if (positionCYK != startPosition) {
			throw new IllegalArgumentException("Wrong position: after probability is set at position "+startPosition+" should be "+positionCYK);
		} 
		if (startPosition != positionCYK2) {
			positionCYK--;
		} else {
			positionCYK = endPosition+1;
		}		
	}
	/**
	 *
	 * @return the best probability
	 */
	public double getBestParseProbability() {
		return getBestParseProbability(0, dataObject.getLength());
	}
	/**
	 *
	 * @param startPosition
	 * @param endPosition
	 * @return the best probability
	 */
	public double getBestParseProbability(int startPosition, int endPosition) {
		initializeCYK(startPosition, endPosition);
        double prob = 0.0;
        for (int i=startPosition; i<=endPosition; i++) {
        	for (int j=i; j>=startPosition; j--) {
        		prob=calculateProbabilityCYK(j,i);
	        	if (i==j) {
	        		// Values are logarithms here: 0.0 is log 1 for zero-length spans, and negative
	        		// infinity is log 0 for all others.
	        		setProbabilityCYK(j,i, 0.0);
	        	} else {
	        		setProbabilityCYK(j,i, Double.NEGATIVE_INFINITY);
	        	}
        	}
        }
        return prob;
	}
	/**
	 *
	 * @param startPosition
	 * @param endPosition
	 * @return the value according to the rule
	 */
	public double calculateProbabilityCYK(int startPosition, int endPosition) {
		return 0.0;
	}
	/**
	 * Returns the positions covered by the calculator.
	 * By default these are the start and end position unchanged.
	 */
	public int[] getPositions(int startPosition, int endPosition) {
		// Subclasses return the inner span left after their rule consumes symbols.
		return new int[] {startPosition, endPosition};
	}
	/**
	 *
	 * @param path
	 * @param startPosition
	 * @param endPosition
	 * @return
	 */
	public int[] getBestPath(List<PathInformation> path, int startPosition, int endPosition) {
		return null;
	}	
	/**
	 *
	 * @param path
	 * @param nonTerminal
	 * @param startPosition
	 * @param endPosition
	 * @return
	 */
	public int[] getBestPath(List<PathInformation> path, int nonTerminal, int startPosition, int endPosition) {
		return null;
	}
	public double calculateProbabilityForward(int position) {
		return 0.0;
	}
	public double calculateProbabilityBackward(int position) {
		return 0.0;
	}
	public double calculateViterbiProbability(int position) {
		return 0.0;
	}
}
