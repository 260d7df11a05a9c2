/*
 * Design-time form of the collect and distribute control. It holds one input channel and a list of
 * output channels that follows the outputs named in its parameters. Each time parameters are set,
 * they are validated, and only a valid, changed output list rebuilds the output channels through
 * the base class. calculate always throws, and its message states that the runtime version should
 * have replaced this algorithm.
 */
package com.zalvevio.progene.base.workflow.control.algo;

import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.CollectingParameterValidationHandler;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.NullActivity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.control.parameter.DistributeParameters;
import com.zalvevio.api.clc.base.workflow.forward.ForwardingAlgoMarker;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBean;
import com.zalvevio.client.thin.model.command.algo.parameter.validation.AlgoParameterValidationBeans;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class DistributeAlgo extends ChannelModifyingControlAlgo implements WorkflowControlAlgoMarker, ForwardingAlgoMarker, PassThroughAlgoMarker {
	

	public static long algoVersionUID = -1887547585036108010L;	
	public static final String NAME = "Collect and Distribute";
	public static final double VERSION = 1.0;
	public static final String CLASS_KEY = "workflow_control_distribute";
	
	public static final ChannelDescription<ClcObject> INPUT_CHANNEL = ChannelDescription.create("Input", PassThroughAlgoMarker.CHANNEL_CLASS, "input");
	public static final ChannelDescription<ClcObject> DEFAULT_OUTPUT_CHANNEL = ChannelDescription.create("Output", PassThroughAlgoMarker.CHANNEL_CLASS, "output");
	
	/**
	 * Output names the channels were last built from. It starts as the single default output,
	 * matching the channel added in the constructor, so parameters that still name only that
	 * output cause no rebuild.
	 */
	private List<String> currentOutputs = Collections.singletonList(DEFAULT_OUTPUT_CHANNEL.getName());
	
	public DistributeAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
		addOutputChannel(DEFAULT_OUTPUT_CHANNEL.createDefaultOutputChannel());
	}

	@Override
	protected DistributeParameters getInterpreter(AlgoParameters parameters) {
		return new DistributeParameters(parameters);
	}
	
	@Override
	public String getClassKey() {
		return CLASS_KEY;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public double getVersion() {
		return VERSION;
	}
	
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		// Raised as a warning on every call; execution relies on the runtime subclass, which
		// overrides this method.
		throw new AlgoWarningException(getName() + " should have been substituted with the runtime-version");
	}
	
	@Override
	protected void parametersSet() {
		super.parametersSet();
		DistributeParameters p = getInterpreter(getParameters());
		// Invalid parameters leave the channels as they are, keeping the last layout built from
		// valid parameters.
		if (areParametersInvalid(p)) {
			return;
		}
		
		List<String> outputs = p.getOutputs();
		// List equality compares names in order, so reordering also triggers a rebuild. For
		// example, going from ["A","B"] to ["B","A"] removes and recreates both channels.
		if (!currentOutputs.equals(outputs)) {
			List<ChannelDefinition> newDefinitions = constructDefinitions(outputs);
			rebuildOutputChannels(newDefinitions);
			// The list is stored only after the rebuild returns, so if the rebuild throws, the old
			// list stays and the next call compares against it again.
			currentOutputs = outputs;
		}
	}

	/**
	 * Validates against a collecting handler with a null activity. Any collected validation entry,
	 * of whatever kind, counts as invalid.
	 */
	private boolean areParametersInvalid(DistributeParameters p) {
		CollectingParameterValidationHandler validationHandler = new CollectingParameterValidationHandler();
		try {
			// An interruption ends validation early, and the result then depends only on the
			// entries collected up to that point.
			p.validate(validationHandler, getApplicationContext(), NullActivity.INSTANCE);
		} catch (InterruptedException e) {
		}
		
		AlgoParameterValidationBeans validations = validationHandler.validations();
		Collection<AlgoParameterValidationBean> allValidations = validations.getValidations();
		boolean areParametersInvalid = allValidations.size() > 0;		
		return areParametersInvalid;
	}	
}
