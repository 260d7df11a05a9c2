package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

import java.util.List;

/**
 * A small algorithm step that reads from input channels and posts to output channels.
 *
 * @see AbstractAlglet
 */
public interface Alglet {

	List<InputChannel<?>> getInputChannels();

	List<OutputChannel<?>> getOutputChannels();

	/**
	 * @return the input channel of exactly the given type and class key.
	 * @throws IllegalArgumentException if there is none.
	 */
	<T> InputChannel<T> getInputChannel(Class<T> type, String classKey);

	/**
	 * @return the output channel of exactly the given type and class key.
	 * @throws IllegalArgumentException if there is none.
	 */
	<T> OutputChannel<T> getOutputChannel(Class<T> type, String classKey);

	/**
	 * Reads the input channels and posts the results to the output channels.
	 */
	void calculate(AlgoParameters parameters, TemporaryObjectManager tom, ActivityProvider activityProvider) throws AlgoException, InterruptedException;

}
