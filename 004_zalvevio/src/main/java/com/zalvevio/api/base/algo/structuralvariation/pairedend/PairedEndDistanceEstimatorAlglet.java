package com.zalvevio.api.base.algo.structuralvariation.pairedend;

import com.zalvevio.api.base.algo.structuralvariation.interpreter.PairedEndDistanceEstimatorInterpreter;
import com.zalvevio.api.base.algorithm.Alglet;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;

/**
 * Alglet that takes a read mapping and posts paired-end distance estimations on its output
 * channel.
 */
public interface PairedEndDistanceEstimatorAlglet extends Alglet {

	/**
	 * Creates the interpreter that reads this alglet's parameters.
	 */
	PairedEndDistanceEstimatorInterpreter createParametersInterpreter(AlgoParameters parameters);

	/**
	 * Gets the read mapping.
	 *
	 * @return the read mapping
	 */
	InputChannel<ReadMapping> getReadMapping();

	/**
	 * Gets the output channel for the paired-end distance estimations.
	 *
	 * @return the output channel for the paired-end distance estimations
	 */
	OutputChannel<PairedEndDistanceEstimations> getPairedEndDistanceEstimationsOutputChannel();

}
