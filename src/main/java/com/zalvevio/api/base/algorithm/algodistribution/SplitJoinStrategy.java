package com.zalvevio.api.base.algorithm.algodistribution;

import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.interpreters.SplitJoinParameters;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

/**
 * Splits the work of an algorithm into several jobs, and tells how their outputs are joined.
 */
public interface SplitJoinStrategy {

	/**
	 * @return the part of the inputs that the job with the given parameters works on.
	 */
	KnownEndIteratorProvider<? extends ClcObject> applyInputDistributionStrategy(KnownEndIteratorProvider<? extends ClcObject> inputs, AlgoParameters parameters);

	SplitJoinParameters createNewDefaultParametersInterpreter();

	SplitJoinParameters createNewParameterInterpreter(AlgoParameters parameters);

	/**
	 * @return the parameters of each split job, or null if the work is not split.
	 */
	List<AlgoParameters> getSplitParameterList(AlgoParameters parameters);

	/**
	 * @return the id of the command that joins the outputs of the split jobs.
	 */
	String getJoinCommandID();

	AlgoParameters getJoinParameters();

	/**
	 * @return the types of the outputs that are joined.
	 */
	List<Class<?>> getJoinTypes();

}
