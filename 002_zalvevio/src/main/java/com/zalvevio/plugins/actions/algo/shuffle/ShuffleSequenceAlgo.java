package com.zalvevio.plugins.actions.algo.shuffle;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.clc.algorithms.AbstractMultiSequenceAlgo;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;

/**
 * This class is the algorithm class of the Shuffle algorithm.
 */

class ShuffleSequenceAlgo extends AbstractMultiSequenceAlgo {

	ShuffleSequenceAlgo(ApplicationContext context) {
		super(context);
	}

	@Override
	protected Algo getAlgo() {
		// A new inner Algo is built on every call; it handles one input object per run.
		return new Algo(getApplicationContext()) {

			@Override
			public void calculate(OutputHandler output, CallableExecutor executor) throws AlgoException, InterruptedException {
				try {
					shuffleSequence(output, executor);
				} catch (InterruptedException e) {
					throw e;
				} catch (Exception e) {
					throw new AlgoException(e);
				}
			}

			// Only the first input object is read, and it is cast to Sequence; a failed cast
			// reaches calculate and leaves as AlgoException.
			public void shuffleSequence(OutputHandler oh, CallableExecutor executor) throws Exception {

				// get the next sequence for processing from the list of input objects
				final Sequence inputSequence = (Sequence)this.getInputObjectsIterator().next();
				// shuffle the sequence using a method defined in the SequenceTools class
				final Sequence outputSequence = SequenceTools.getShuffled(getApplicationContext(), inputSequence);
				// post the output sequence
				oh.postOutputObjects(CreateList.of(outputSequence), this);

			}

			@Override
			public String getName() {
				return "ShuffleOne";
			}

			@Override
			public String getClassKey() {
				// The inner and outer algorithms report the same class key.
				return "ShuffleAlgo";
			}

			public double getVersion() {
				return 1.0;
			}
		};
	}

	@Override
	public String getClassKey() {
		return "ShuffleAlgo"; // a string identifying the algorithm
	}

	public double getVersion() {
		return 1.0; // version identifier
	}
}
