/*
 * Picks one input sequence list by a seeded random index and posts a new list created from it as
 * the single output, with a history entry naming this algorithm. The constructor registers one
 * input channel that takes at least one list and one output channel of multiplicity one. calculate
 * reads the input iterator once and counts an index down to find the chosen element.
 */
package com.zalvevio.progene.base.workflow.developer;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.Multiplicity;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Random;

public class DummyCollectAlgo extends Algo {
	public static final String CLASS_KEY = "workflow_developer_dummy_collect";
	public static final String NAME = "Dummy collect";
	public static final double VERSION = 1.0;
	public static final ChannelDescription<SequenceList> INPUTS = ChannelDescription.create("Inputs", SequenceList.class, "inputs", Multiplicity.AT_LEAST_ONE);
	public static final ChannelDescription<SequenceList> OUTPUTS = ChannelDescription.create("Outputs", SequenceList.class, "outputs", Multiplicity.ONE);

	public DummyCollectAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
		addInputChannel(INPUTS.createDefaultInputChannel());
		addOutputChannel(OUTPUTS.createDefaultOutputChannel());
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
		// The element count is read before iterating and must be positive, because Random.nextInt
		// throws IllegalArgumentException for a bound of zero or less.
		KnownEndIterator objectsIterator = getInputObjectsIterator();
		int elementCount = objectsIterator.getElementCount();

		// Fixed seed, so the same input is picked on every run
		Random random = new Random(0);
		// ix lies between 0 and elementCount minus 1 and drops by one per element, so only the
		// element at that position matches; with five inputs and ix equal to 2, the third list is
		// the one used for dest.
		int ix = random.nextInt(elementCount);
		int length = random.nextInt(elementCount);
		if (length < 0) {
			throw new IllegalStateException("Randoms next-int produced is less than zero");
		}

		Collection<SequenceList> dest = new ArrayList<>();
		while (objectsIterator.hasNext()) {
			Object object = objectsIterator.next();
			SequenceList seq = (SequenceList) object;

			if (ix == 0) {
				SequenceList newSeq = (SequenceList) seq.createObject();
				newSeq.startNoUndoBlock();
				newSeq.addHistory(AlgoHistoryTools.createEnrichedEntry(newSeq, this));
				newSeq.endNoUndoBlock();
				dest.add(newSeq);
			}

			ix--;
		}

		post(OUTPUTS, outputHandler, dest);
	}
}
