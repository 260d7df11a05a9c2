/*
 * Reverses sequences without complementing them, whether given singly or as lists, and posts the
 * results on one output channel. calculate counts the inputs to give each an equal progress share.
 * It then passes each sequence to reverse, which wraps SequenceTools.getReverse and copies
 * linearity and description over. Lists are rebuilt with every member reversed. Each output gets a
 * history entry, and all are handed to both the output handler and the output channel at the end.
 */
package com.zalvevio.base.algo;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.AlgoHistoryTools;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.algorithm.resource.NonExclusive;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;

import java.util.ArrayList;
import java.util.List;

@NonExclusive(minThreads=1, maxThreads=1)
public class ReverseSequence extends Algo
{
	/** The serialVersionUID */
	public static long serialVersionUID = 57706L;

	// CHANNELS
	public static final ChannelDescription<SequenceSource> inputChannel      = new ChannelDescription<SequenceSource>("Sequence","Sequence", SequenceSource.class, "input-reverse_sequence");
	public static final ChannelDescription<SequenceSource> outputChannel      = new ChannelDescription<SequenceSource>("Sequence","Sequence", SequenceSource.class, "output-reverse_sequence");
	
	Sequence[] sequences = null;
	
		
	/** Constructor. */
	public ReverseSequence(ApplicationContext parentContext)
	{
		super(parentContext);
		addInputChannel(inputChannel.createDefaultInputChannel());
		addOutputChannel(outputChannel.createDefaultOutputChannel());
	}
	
	
	/* CLASS KEY AND VERSION */

	public String getName()
	{
		return "Reverse Sequence";
	}

	public String getClassKey()
	{
		return "reverse_sequence";
	}

	public double getVersion()
	{
		return 1.0;
	}

	/**
	 * No parameter interpreter is supplied, and nothing in calculate reads parameters.
	 */
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameter) {
		return null;
	}
	
	/**
	 * sarg may be null. Progress goes straight to 1.0 because the reversal is one library call.
	 */
	private Sequence reverse(Sequence seq, Activity sarg) {
		Sequence result = SequenceTools.getReverse(seq);
		result.setLinear(seq.isLinear());
		result.setDescription(seq.getDescription());
		if (sarg != null) {
			sarg.setProgress(1.0);
		}
		return result;
	}

	/**
	 * Makes two passes over the inputs: the first only counts them, and the second builds one
	 * output per input.
	 */
	public void calculate(OutputHandler postHandler, CallableExecutor asyncHandler) throws AlgoException, InterruptedException {				
		Activity ioa = getActivity();
		ioa.setCurrentActivity("Reversing Sequence");
		KnownEndIterator<? extends ClcObject> inputIt = getInputObjectsIterator();
		List<SequenceSource> outputs = new ArrayList<SequenceSource>();
		int nInputs = 0;
		while (inputIt.hasNext()) {
			nInputs++;
			inputIt.next();
		}
		
		// The counting pass exhausted the iterator, so a fresh one is fetched.
		inputIt = getInputObjectsIterator();
		while (inputIt.hasNext()) {
			// With 4 inputs, each child activity covers 0.25 of the overall progress.
			Activity current = ioa.getChildActivity(1.0 / nInputs);
			SequenceSource output = null;
			ClcObject input = (ClcObject) inputIt.next();
			if (input instanceof Sequence) {
				output = reverse((Sequence) input, current);
			}
			
			if (input instanceof SequenceList) {
				SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
				
				SequenceList list = (SequenceList) input;
				MovableSequenceIterator it = list.getSequenceIterator();
				int nReversed = 0;
				while (it.hasNext()) {
					Sequence lastReverse =  it.next();
					Activity currActivity = null;
					// Only members longer than 1,000,000 symbols get their own child activity;
					// shorter ones pass null to reverse.
					if (lastReverse.getLength() > 1000000) {
						currActivity = current.getChildActivity(1.0 / list.size());
					}
					// List progress is updated at members 0, 100,000, 200,000 and so on, as the
					// count done over the list size.
					if (nReversed % 100000 == 0)
						current.setProgress(nReversed / (double)list.size());
					// Every member is reversed whatever its alphabet type; no member is copied
					// unchanged.
					seqListBuilder.addSequence(reverse(lastReverse, currActivity));
					nReversed++;
				} 
				output = (SequenceSource) seqListBuilder.finish();				
				// The rebuilt list takes the input list's name.
				output.setName(list.getName());
				current.setProgress(1.0);				
			}
			// The history entry ties the output to this algorithm.
			output.startNoUndoBlock();
			output.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects((ClcObject) output, this));
			output.endNoUndoBlock();
			outputs.add(output);						
		}
		ioa.setProgress(1);
			
		// The outputs go both to the output handler and to the output channel.
		postHandler.postOutputObjects(outputs, this);		
		postToChannel(outputChannel, outputs);		 		
	}
}
