/*
 * Pass-through workflow algorithm that reads every object on its single input channel. It posts,
 * to its single output channel, the objects made by calling createObject on each input object.
 * Both channels come from shared constants, and the class carries the marker for hiding it from
 * command-line tools.
 */
package com.zalvevio.progene.base.workflow.control.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.control.CopyAlgoConstants;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Collection;

public class CopyAlgo extends Algo implements PassThroughAlgoMarker, HideAlgoFromCommandLineTools{
	
	public static final String CLASS_KEY = "workflow_control_copy";
	public static final double VERSION = 1.0;
	public static final String NAME = "Copy";
	public static long algoVersionUID = 48918L; 
	
	public static final ChannelDescription<ClcObject> INPUT_CHANNEL= CopyAlgoConstants.INPUT_CHANNEL;
	public static final ChannelDescription<ClcObject> OUTPUT_CHANNEL = CopyAlgoConstants.OUTPUT_CHANNEL;
	
	public CopyAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		// The channels are added in the constructor, so every instance has one input and one
		// output from the start.
		addInputChannel(INPUT_CHANNEL.createDefaultInputChannel());
		addOutputChannel(OUTPUT_CHANNEL.createDefaultOutputChannel());
	}
	
	/**
	 * Only calls the superclass, so parameters are interpreted exactly as in Algo.
	 */
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return super.getInterpreter(parameters);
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
		// All copies are gathered first and posted together in one call after the input is
		// exhausted. With no input objects, an empty collection is posted.
		Collection<ClcObject> copyOfObjects = new ArrayList<>();
		KnownEndIterator<? extends ClcObject> iterator = getInputObjectsIterator();
		while (iterator.hasNext()) {
			ClcObject object = iterator.next();
			// The object made by createObject is what gets posted; the input objects themselves
			// are not added to the output collection.
			ClcObject copyOfObject = object.createObject();
			copyOfObjects.add(copyOfObject);
		}
		post(OUTPUT_CHANNEL, handler, copyOfObjects);		
	}

}
