/*
 * Declares a calculator over a SequentialDataObject, of the kind
 * ModelDescription.getCompatibleCalculator returns when given a data object. Scoring comes in
 * named passes, Viterbi, forward, backward, inside, outside and CYK, each with an initialize, a
 * calculate and a set method; the first three are keyed by one index and the last three by a start
 * and end pair. Best-path queries add PathInformation entries, which record a model being entered
 * or exited at positions, to a list the caller passes in.
 */
package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;

import java.util.List;

public interface ProbabilityCalculator
{

	public void setDataObject(SequentialDataObject dataObject);

	public SequentialDataObject getDataObject();

	public double getProbability();

	public double getBestPathProbability();

	/**
	 * Unlike the overloads further down, which return an int array and take index bounds, this one
	 * returns a single int and takes a pathFlags value.
	 */
	public int getBestPath(List<PathInformation> out, int pathFlags);

	public double getProbability(int startIndex, int endIndex);

	public double getZeroLengthProbability();

	public double getZeroLengthProbability(int modelStartState);

	public void initializeViterbi(int startIndexInModel);

	public double calculateViterbiProbability(int index);

	public void setProbabilityViterbi(int index, double weight);

	public void initializeForward(int startIndexInModel);

	public double calculateProbabilityForward(int index);

	public void checkCalculateInside(int million);

	public void initializeInside(int startIndexInModel, int endIndexInModel);

	public double calculateProbabilityInside(int startIndexInModel, int endIndexInModel);

	public void setProbabilityInside(int startIndexInModel, int endIndexInModel, double weight);

	public void checkCalculateOutside(int million);

	public void initializeOutside(int startIndexInModel, int endIndexInModel);

	public double calculateProbabilityOutside(int startIndexInModel, int endIndexInModel);

	public void setProbabilityOutside(int startIndexInModel, int endIndexInModel, double weight);

	public void initializeCYK(int startIndexInModel, int endIndexInModel);

	public double calculateProbabilityCYK(int startIndexInModel, int endIndexInModel);

	public void setProbabilityCYK(int startIndexInModel, int endIndexInModel, double weight);

	public int[] getBestPath(List<PathInformation> out, int startIndex, int endIndex);

	public int[] getBestPath(List<PathInformation> out, int startIndex, int endIndex, int modelState);

	public void setProbabilityForward(int index, double weight);

	public double getProbabilityBackward();

	public double getProbabilityBackward(int startIndex, int modelStartIndex);

	public void initializeBackward(int startIndexInModel);

	public double calculateProbabilityBackward(int index);

	public void setProbabilityBackward(int index, double weight);

	public void setMultiplier(double logProbabilityFactor);

	/**
	 * Returns the multiplier we use for logarithmic math operations.
	 * 
	 * @return double
	 */
	public double getMultiplier();

	/**
	 * Has no public modifier, yet as an interface member it is implicitly public like the others.
	 */
	int[] getPositions(int start, int end);

}
