/*
 * Merges all input sequence lists into one output list whose name joins the input names with
 * "and", and adds a history entry naming this algorithm. Two boolean parameters from
 * DummyIterateParameters steer the run. Error injection makes inputs whose names contain marker
 * words throw, and rename-original changes each input's name in place. When the iterator yields no
 * elements, an empty set is posted.
 */
package com.zalvevio.progene.base.workflow.developer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.AlgoWarningException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.Collections;
import java.util.Set;

public class DummyIterateAlgo extends Algo {
	public static final String CLASS_KEY = "workflow_developer_dummy_iterate";
	public static final String NAME = "Dummy iterate";
	public static final double VERSION = 1.0;
	public static final ChannelDescription<SequenceList> INPUTS = ChannelDescription.create("Inputs", SequenceList.class, "inputs", Multiplicity.AT_LEAST_ONE);
	public static final ChannelDescription<SequenceList> OUTPUTS = ChannelDescription.create("Outputs", SequenceList.class, "outputs", Multiplicity.AT_LEAST_ONE);

	public DummyIterateAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		addInputChannel(INPUTS.createDefaultInputChannel());
		addOutputChannel(OUTPUTS.createDefaultOutputChannel());
	}

	protected DummyIterateParameters createParameters(AlgoParameters parameters) {
		return new DummyIterateParameters(parameters);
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
	public void calculate(OutputHandler outputHandler, CallableExecutor executor) throws AlgoException, InterruptedException {
		KnownEndIterator objectsIterator = getInputObjectsIterator();
		DummyIterateParameters param = createParameters(getParameters());
		boolean errorInjection = param.errorInjection.get();
		boolean renameOriginal = param.renameOriginal.get();

		StringBuilder names = new StringBuilder();
		SequenceList firstObject = null;
		while (objectsIterator.hasNext()) {
			SequenceList seqList = (SequenceList) objectsIterator.next();
			String name = seqList.getName();

			// failhard is tested before failsoft, so a name containing both raises the error
			// rather than the warning; inputs handled before a throw keep any rename made earlier
			// in the loop.
			if (errorInjection) {
				if (name.contains("failhard")) {
					throw new AlgoException("Injected error");
				}
				if (name.contains("failsoft")) {
					throw new AlgoWarningException("Injected warning");
				}
			}

			// A separator is added only once names holds text, so inputs named A, B and C give the
			// name A and B and C.
			if (names.length() > 0) {
				names.append(" and ");
			}
			names.append(name);
			if (firstObject == null) {
				// Only the first input gives the output object; later inputs add just their names.
				firstObject = (SequenceList) seqList.createObject();
			}
			if (renameOriginal) {
				// The name was read into name before this rename, so the joined output name holds
				// the original names, not the renamed ones.
				seqList.setName(name + " - renamed");
			}
		}

		Set<SequenceList> dest;
		if (firstObject != null) {
			firstObject.startNoUndoBlock();
			firstObject.setName(names.toString());
			firstObject.addHistory(AlgoHistoryTools.createEnrichedEntry(firstObject, this));
			firstObject.endNoUndoBlock();
			dest = Collections.singleton(firstObject);
		} else {
			dest = Collections.emptySet();
		}

		post(OUTPUTS, outputHandler, dest);
	}

	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		return createParameters(parameters);
	}
}
