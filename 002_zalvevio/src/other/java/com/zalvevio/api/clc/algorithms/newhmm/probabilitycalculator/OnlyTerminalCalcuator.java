/*
 * Grammar calculator for a rule that emits exactly one block of probabilityProvider.getLength()
 * symbols and nothing else, so only spans whose end equals start plus that length get a nonzero
 * probability. The inside, outside and CYK setters all write the same lastProbability table, and
 * the calculate methods multiply (or, for CYK, add in log space) that stored value by the
 * provider's emission probability at the start position.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.probabilityprovider.ProbabilityProvider;

import java.util.List;

public class OnlyTerminalCalcuator extends SimpleGrammarCalculator 
{

	public OnlyTerminalCalcuator(ProbabilityProvider probabilityProvider) 
	{
		super(probabilityProvider);
	}

	public double calculateProbabilityInside(int startPosition, int endPosition) 
	{
		// Rows are reused modulo the provider length, so with length 3 the spans starting at 4 and
		// at 1 share row 1; a zero length yields 0 and also keeps the modulo from dividing by
		// zero.
		if(probabilityProvider.getLength() > 0 && startPosition + probabilityProvider.getLength() == endPosition) {
			return lastProbability[startPosition % probabilityProvider.getLength()][endPosition] * probabilityProvider.calculateProbability(startPosition);
		}
		else {
			return 0;
		}
	}

	public void setProbabilityInside(int startPosition, int endPosition, double probability) 
	{
		if(probabilityProvider.getLength() > 0) 
		{
			// With a zero provider length the value is dropped, matching the calculate methods
			// that return 0 in that case.
			lastProbability[startPosition % probabilityProvider.getLength()][endPosition] = probability;
		}
	}

	public double calculateProbabilityOutside(int startPosition, int endPosition) 
	{
		if(probabilityProvider.getLength() > 0 && startPosition + probabilityProvider.getLength() == endPosition) 
		{
			return lastProbability[startPosition % probabilityProvider.getLength()][endPosition] * probabilityProvider.calculateProbability(startPosition);
		}
		else 
		{
			return 0;
		}
	}
	
	public void setProbabilityOutside(int startPosition, int endPosition, double probability) 
	{
		if(probabilityProvider.getLength() > 0) 
		{
			lastProbability[startPosition % probabilityProvider.getLength()][endPosition] = probability;
		}
	}
	
	public double calculateProbabilityCYK(int startPosition, int endPosition) 
	{
		if(probabilityProvider.getLength() > 0 && startPosition + probabilityProvider.getLength() == endPosition) 
		{
			// CYK values are logarithms, so the emission enters as an added log, and an impossible
			// span is negative infinity rather than 0.
			return lastProbability[startPosition % probabilityProvider.getLength()][endPosition] + Math.log(probabilityProvider.calculateProbability(startPosition));
		}
		else 
		{
			return  Double.NEGATIVE_INFINITY;
		}
	}
	
	public void setProbabilityCYK(int startPosition, int endPosition, double probability) 
	{
		if(probabilityProvider.getLength() > 0) 
		{
			lastProbability[startPosition % probabilityProvider.getLength()][endPosition] = probability;
		}
	}
	
	public int[] getBestPath(List<PathInformation> path, int beginPosition, int endPosition) 
	{
		// Records the provider's model over the span as a single entered event; no deeper path
		// exists below a terminal.
		path.add(0, new PathInformation(PathInformation.EVENT_ENTERED, probabilityProvider.getModel(), beginPosition, endPosition));
		return getPositions(beginPosition, endPosition);
	}
	
	public int[] getPositions(int beginPosition, int endPosition) 
	{
		int[] positions = new int[2]; // Returns the end position twice
		positions[0] = endPosition; 
		positions[1] = endPosition;
		return positions;
	}

}
