package com.zalvevio.api.clc.algorithms.newhmm.models;

import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.clc.algorithms.newhmm.dataobject.SequentialDataObject;
import com.zalvevio.api.clc.algorithms.newhmm.probabilitycalculator.ProbabilityCalculator;

/**
 * A ModelDescription is a description of the model. Where the model itself is concerned with efficiently representing the model on the computer, the ModelDescription is concerned
 * with giving a complete conceptual description of what is going on in the model.
 */
public interface ModelDescription extends Identifiable
{

	/**
	 * The name of the model.
	 * 
	 * @return String
	 */
	public String getName();

	/**
	 * Sets the name of the model.
	 * 
	 * @param name
	 */
	public void setName(String name);

	/**
	 * The ProbabilityCalculator that compatible with this model type.
	 * 
	 * @param dataObject
	 *          The dataobject used.
	 * @return ProbabilityCalculator
	 */
	public ProbabilityCalculator getCompatibleCalculator(SequentialDataObject dataObject);

	/**
	 * A descriptive string of the model.
	 * 
	 * @param level
	 *          Level used for representing tree structures.
	 * @return String
	 */
	public String toString(int level);

}
