/*
 * Defines an alglet with one read-mapping input channel and one paired-end distance estimations
 * output channel. Each channel is created in the constructor and looked up later by the same
 * string key. calculateInner takes the single read mapping, then posts exactly one
 * PairedEndDistanceEstimations object between startPosting and endPosting. The posted object comes
 * from createEmptyEstimations with nothing added, so a consumer sees isEmpty() as true.
 */
package com.zalvevio.api.base.algo.structuralvariation.pairedend;

import com.zalvevio.api.base.algo.structuralvariation.interpreter.PairedEndDistanceEstimatorInterpreter;
import com.zalvevio.api.base.algorithm.AbstractAlglet;
import com.zalvevio.api.base.algorithm.ActivityProvider;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.InputChannel;
import com.zalvevio.api.base.algorithm.InputChannels;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputChannels;
import com.zalvevio.api.base.algorithm.TemporaryObjectManager;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ReadMapping;

import java.util.List;

public class PairedEndDistanceEstimatorAlgletImpl extends AbstractAlglet implements PairedEndDistanceEstimatorAlglet {

	/**
	 * These keys must match between channel creation in the constructor and the getInputChannel
	 * and getOutputChannel lookups, or the lookups will not find the channels.
	 */
	private static final String READMAPPING = "read mapping";
	private static final String ESTIMATIONS = "paired-end distance estimations";

	public PairedEndDistanceEstimatorAlgletImpl() {
		super(
				CreateList.of(InputChannels.createDefaultChannel("Read mapping", "Read mapping for which we should estimate paired-end distance", ReadMapping.class, READMAPPING)),
				CreateList.of(OutputChannels.createDefaultChannel("Estimatied distances", "Estimatied distances", PairedEndDistanceEstimations.class, ESTIMATIONS))
		);
	}

	/**
	 * The cast makes the list's element type AlgoParametersInterpreter rather than the interpreter
	 * subclass.
	 */
	public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters parameters) {
		return CreateList.of((AlgoParametersInterpreter) createParametersInterpreter(parameters));
	}

	@Override
	public PairedEndDistanceEstimatorInterpreter createParametersInterpreter(AlgoParameters parameters) {
		return new PairedEndDistanceEstimatorInterpreter(parameters);
	}

	@Override
	public InputChannel<ReadMapping> getReadMapping() {
		return getInputChannel(ReadMapping.class, READMAPPING);
	}

	@Override
	public OutputChannel<PairedEndDistanceEstimations> getPairedEndDistanceEstimationsOutputChannel() {
		return getOutputChannel(PairedEndDistanceEstimations.class, ESTIMATIONS);
	}

	protected void calculateInner(AlgoParameters parameters, TemporaryObjectManager tom, ActivityProvider activityProvider) throws AlgoException, InterruptedException {
		// The single read mapping is consumed from the input channel before any output is posted.
		InputChannels.takeSingleton(getReadMapping());
		// The output protocol is start, post, end; postOutputObject is only called between
		// startPosting and endPosting.
		getPairedEndDistanceEstimationsOutputChannel().startPosting();
		getPairedEndDistanceEstimationsOutputChannel().postOutputObject(PairedEndDistanceEstimations.createEmptyEstimations());
		getPairedEndDistanceEstimationsOutputChannel().endPosting();
	}

}
