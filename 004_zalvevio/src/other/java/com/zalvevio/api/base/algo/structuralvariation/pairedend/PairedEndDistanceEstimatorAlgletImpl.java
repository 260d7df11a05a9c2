/*
 * Wraps paired-end distance estimation as an alglet with one read-mapping input and one
 * estimations output. The constructor registers both channels under class-plus-key pairs, and the
 * channel getters look them up with the same keys. A key changed in one place must therefore be
 * changed in the other. calculateInner takes the single read mapping, then posts one
 * PairedEndDistanceEstimations created empty, between startPosting and endPosting.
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
	 * These lookup keys are shared by the constructor's channel declarations and the two getters
	 * below.
	 */
	private static final String READMAPPING = "read mapping";
	private static final String ESTIMATIONS = "paired-end distance estimations";

	public PairedEndDistanceEstimatorAlgletImpl() {
		super(CreateList.of(
				(InputChannel<?>) InputChannels.createDefaultChannel("Read mapping", "Read mapping for which we should estimate paired-end distance",
						ReadMapping.class, READMAPPING)), CreateList.of(
				(OutputChannel<?>) OutputChannels.createDefaultChannel("Estimatied distances", "Estimatied distances",
						PairedEndDistanceEstimations.class, ESTIMATIONS)));
	}

	/**
	 * The one interpreter from createParametersInterpreter is exposed as a single-element list.
	 */
	public List<AlgoParametersInterpreter> getParameterInterpreters(AlgoParameters parameters) {
		return CreateList.of((AlgoParametersInterpreter) createParametersInterpreter(parameters));
	}

	@Override
	public PairedEndDistanceEstimatorInterpreter createParametersInterpreter(AlgoParameters parameters) {
		return new PairedEndDistanceEstimatorInterpreter(parameters);
	}

	/**
	 * Gets the read mapping.
	 *
	 * @return the read mapping
	 */
	@Override
	public InputChannel<ReadMapping> getReadMapping() {
		return getInputChannel(ReadMapping.class, READMAPPING);
	}


	@Override
	public OutputChannel<PairedEndDistanceEstimations> getPairedEndDistanceEstimationsOutputChannel() {
		return getOutputChannel(PairedEndDistanceEstimations.class, ESTIMATIONS);
	}

	@Override
	protected void calculateInner(AlgoParameters parameters, TemporaryObjectManager temporaryObjectManager, ActivityProvider activityProvider)
			throws AlgoException, InterruptedException {

		// The read mapping is consumed, but only empty estimations are posted
		InputChannels.takeSingleton(getReadMapping());
		// takeSingleton runs before posting starts, so output begins only after the input has been
		// taken.
		getPairedEndDistanceEstimationsOutputChannel().startPosting();
		getPairedEndDistanceEstimationsOutputChannel().postOutputObject(PairedEndDistanceEstimations.createEmptyEstimations());
		getPairedEndDistanceEstimationsOutputChannel().endPosting();
	}






}
