/*
 * Produces reverse complements of nucleotide sequences, singly or as lists, and posts them on one
 * output channel. calculate counts the inputs and then processes each: a single sequence goes
 * straight to reverseComplement, while a list is rebuilt member by member, complementing DNA or
 * RNA members and copying the rest. reverseComplement takes its result from SequenceTools,
 * restores linearity and description, and swaps positive and negative strand notes on
 * single-stranded features. Each output is renamed with a "-RC" suffix and given a history entry
 * before all are posted.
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
import com.zalvevio.api.base.util.NoRemovalIterator;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.free.datatypes.ClcKeyValue;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

@NonExclusive(minThreads = 1, maxThreads = 1)
public class ReverseComplementSequence extends Algo {

	/** The serialVersionUID */
	public static long serialVersionUID = 20954L;

	// CHANNELS
	public static final ChannelDescription<NucleotideSequenceSource> inputChannel = new ChannelDescription<NucleotideSequenceSource>(
			"Sequence", "Sequence", NucleotideSequenceSource.class,
			"input-reverse_sequence");
	public static final ChannelDescription<NucleotideSequenceSource> outputChannel = new ChannelDescription<NucleotideSequenceSource>(
			"Sequence", "Sequence", NucleotideSequenceSource.class,
			"output-reverse_sequence");

	/** Constructor. */
	public ReverseComplementSequence(ApplicationContext parentContext) {
		super(parentContext);
		addInputChannel(inputChannel.createDefaultInputChannel());
		addOutputChannel(outputChannel.createDefaultOutputChannel());
	}

	/* CLASS KEY AND VERSION */

	@Override
	public String getName() {
		return "Reverse Complement Sequence";
	}

	@Override
	public String getClassKey() {
		return "reverse_complement_sequence";
	}

	@Override
	public double getVersion() {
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
	 * sarg may be null. It is only set to 1.0 at the end, since the complement itself is one
	 * library call.
	 */
	private NucleotideSequence reverseComplement(NucleotideSequence seq, Activity sarg) {
		
		Sequence result = SequenceTools.getReverseComplement(seq);
		result.setLinear(seq.isLinear());
		result.setDescription(seq.getDescription());
		
		// Reverse converts strand annotations from negative to positive and vice versa
		Iterator<Feature> fit = result.getFeatureIterator(FeatureTypes.SINGLE_STRANDED);
		while (fit.hasNext()) {
			Feature sssf = fit.next();
			// Annotations are rebuilt per feature: every key seen is removed, and then the
			// collected list is added back, with strand notes swapped and all other pairs kept as
			// they were.
			List<ClcKeyValue> newAnnotations = new ArrayList<ClcKeyValue>();
			Set<Object> toRemove = new HashSet<Object>();
			NoRemovalIterator<ClcKeyValue> ait = sssf.getAnnotationIterator();
			while (ait.hasNext()) {
				ClcKeyValue kv = ait.next();
				Object key = kv.getKey();
				Object value = kv.getValue();
				// The "negative" test runs first, so a note mentioning both words becomes "single
				// strand: positive strand". A note reading "single strand: positive strand"
				// becomes the negative one, and vice versa.
				if (key.equals("note") && value.toString().contains("negative")) {
					newAnnotations.add(new ClcKeyValue("note", "single strand: positive strand"));
				} else if (key.equals("note") && value.toString().contains("positive")) {
					newAnnotations.add(new ClcKeyValue("note", "single strand: negative strand"));
				} else {
					newAnnotations.add(kv);
				}
				// Every key is marked for removal, including those kept unchanged, because they
				// are re-added from newAnnotations.
				toRemove.add(key);
			}
			// Keys are removed only after the annotation scan ends, so the iterator is never
			// walked while its source changes.
			for (Object key : toRemove) {
				sssf.removeAnnotation(key);
			}
			sssf.addAnnotations(newAnnotations);
		}
		
		if (sarg != null) {
			sarg.setProgress(1.0);
		}
		return (NucleotideSequence) result;
	}
	

	/**
	 * Makes two passes over the inputs: the first counts them for equal progress shares, and the
	 * second builds one output per input.
	 */
	public void calculate(OutputHandler postHandler, CallableExecutor asyncHandler)
			throws AlgoException, InterruptedException {
		Activity ioa = getActivity();
		ioa.setCurrentActivity("Reverse complementing sequence");
		KnownEndIterator<? extends ClcObject> inputIt = getInputObjectsIterator();
		List<NucleotideSequenceSource> outputs = new ArrayList<NucleotideSequenceSource>();
		int nInputs = 0;
		{
			while (inputIt.hasNext()) {
				nInputs++;
				inputIt.next();
			}
		}
		// The counting pass exhausted the iterator, so a fresh one is fetched.
		inputIt = getInputObjectsIterator();
		while (inputIt.hasNext()) {
			// With 5 inputs, each child activity covers 0.2 of the overall progress.
			Activity current = ioa.getChildActivity(1.0 / nInputs);
			NucleotideSequenceSource output = null;
			ClcObject input = (ClcObject) inputIt.next();

			if (input instanceof NucleotideSequence) {
				output = reverseComplement((NucleotideSequence) input, current);
			}

			if (input instanceof NucleotideSequenceList) {
				SequenceListBuilder seqListBuilder = FactoryManager
						.getInstance().getSequenceListFactory().createBuilder();

				NucleotideSequenceList list = (NucleotideSequenceList) input;
				MovableSequenceIterator it = list.getSequenceIterator();
				int nComplemented = 0;
				while (it.hasNext()) {
					NucleotideSequence lastComplemented = (NucleotideSequence) it
							.next();
					Activity currActivity = null;
					// Only members longer than 1,000,000 symbols get their own child activity;
					// shorter ones pass null to reverseComplement.
					if (lastComplemented.getLength() > 1000000) {
						currActivity = current.getChildActivity(1.0 / list
								.size());
					}
					{
						// List progress is updated at members 0, 100,000, 200,000 and so on, as
						// the count done over the list size.
						if (nComplemented % 100000 == 0)
							current.setProgress(nComplemented
									/ (double) list.size());
					}
					// Both DNA and RNA members are complemented. Any other alphabet type is copied
					// unchanged through createObject, and its activity, if any, is marked
					// complete.
					if (lastComplemented.getAlphabetType().equals(
							AlphabetTools.RNATYPE)
							|| lastComplemented.getAlphabetType().equals(
									AlphabetTools.DNATYPE)) {
						seqListBuilder.addSequence(reverseComplement(lastComplemented, currActivity));
					} else {
						{
							seqListBuilder.addSequence((NucleotideSequence) lastComplemented.createObject());
							if (currActivity != null) {
								currActivity.setProgress(1.0);
							}
						}
					}
					nComplemented++;
				}
				output = (NucleotideSequenceSource) seqListBuilder.finish();
				// The list name set here is replaced just below by the "-RC" name.
				output.setName(list.getName());
				current.setProgress(1.0);
			}

			output.startNoUndoBlock();
			// An input named "contigs" yields an output named "contigs-RC".
			String outputName = input.getName() + "-RC";
			output.setName(outputName);
			output.addHistory(AlgoHistoryTools
					.createAlgoHistoryEntryWithReferredObjects(
							(ClcObject) output, this));
			output.endNoUndoBlock();
			outputs.add(output);
		}
		ioa.setProgress(1.0);				
		// The outputs go both to the output handler and to the output channel.
		postHandler.postOutputObjects(outputs, this);
		postToChannel(outputChannel, outputs);
		
	}
}
