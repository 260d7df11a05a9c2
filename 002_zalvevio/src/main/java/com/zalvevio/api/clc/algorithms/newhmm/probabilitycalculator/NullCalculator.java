package com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator;

import com.zalvevio.api.clc.algorithms.newhmm.expmax.PositionExpectationMaximizer;
import com.zalvevio.api.clc.algorithms.newhmm.models.ModelDescription;

import java.util.List;

/**
 * Probability calculator used for the Null model
 *
 */
public class NullCalculator extends AbstractProbabilityCalculator implements PositionExpectationMaximizer {

	private ModelDescription model;
	private double multiplier;
	
	/**
	 * @param model The description of which model this calculator is associated with
	 */
	public NullCalculator(ModelDescription model) {
		this.model = model;
	}
	
	/**
	 * Returns 0 at every position, so no probability leaves this state after consuming input.
	 */
	public double calculateProbabilityForward(int begin) {
		super.checkCalculateForward(begin);
		return 0;
	}
	
	public double calculateProbabilityBackward(int end) {
		super.checkCalculateBackward(end);
		return 0;
	}
	
	public double calculateViterbiProbability(int end) {
		super.checkCalculateViterbi(end);
		return 0;
	}
	
	/**
	 * No counts are kept, so expectation maximization leaves this model unchanged.
	 */
	public void expMaxClear() {
	}
    
    public void addPosteriorLabeling(int position, double fraction) {
    }
    
	public void expMaxAdd(int position, double fraction) {
	}
	
	public void expMaxUpdate() {
	}
	
	/*
	 * Inserts this model description and the current position as the first event of the path
	 */
	public int getBestPath(List<PathInformation> path, int endPosition) {
		// Consumes no positions: the returned begin equals endPosition.
		path.add(0, new PathInformation(PathInformation.EVENT_ENTERED, model, endPosition));
		return endPosition;
	}
	
	public double getMultiplier() {
		return multiplier;
	}

	public void setMultiplier(double multiplier) {
		this.multiplier = multiplier;
	}
	
	public ModelDescription getModel() {
		return model;
	}
}
