/*
 * Converts DNA nucleotide sequences into new RNA-alphabet sequences, whether given singly or
 * inside sequence lists, and posts the results on one output channel. calculate first counts the
 * inputs and then walks them again. Each sequence, or each DNA member of a list, goes to
 * convertSequence, which rewrites symbol indices through convertSymbols, either on one in-memory
 * array or chunk by chunk through a SequenceBuilder. Copied features are carried over and progress
 * is reported through nested Activity shares. Every output is renamed and given a history entry
 * before all are posted together.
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
import com.zalvevio.api.base.algorithm.resource.Streaming;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.session.FactoryManager;
import com.zalvevio.api.base.util.iterator.BulkByteIterator;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequenceSource;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceBuilder;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.alphabet.AlphabetTools;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.Feature;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.NucleotideSequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceListBuilder;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Streaming
@NonExclusive(minThreads=1, maxThreads=1)
public class ConvertDnaToRna extends Algo
{
	public static long serialVersionUID = 49803L;

	/**
	 * Input channel for nucleotide sequences or lists; the constructor registers it as the only
	 * input, and rnaChannel below as the only output.
	 */
	public static final ChannelDescription<NucleotideSequenceSource> dnaChannel =
	     	new ChannelDescription<NucleotideSequenceSource>("DNA Sequence","DNA Sequence", NucleotideSequenceSource.class, "input-convert_to_rna");

	public static final ChannelDescription<NucleotideSequenceSource> rnaChannel =
	     	new ChannelDescription<NucleotideSequenceSource>("RNA Sequence","RNA Sequence", NucleotideSequenceSource.class, "output-convert_to_rna");

	/* INITIALISATION */
	

	public ConvertDnaToRna(ApplicationContext parentContext)
	{
		super(parentContext);
		addInputChannel(dnaChannel.createDefaultInputChannel());
		addOutputChannel(rnaChannel.createDefaultOutputChannel());
	}

	public String getName()
	{
		return "Convert DNA To RNA";
	}

	public String getClassKey()
	{
		return "convert_to_rna";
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
	 * Builds a new RNA-type sequence with the name, description, linearity and copied features of
	 * seq. sarg may be null, in which case no progress is reported.
	 */
	private NucleotideSequence convertSequence(NucleotideSequence seq, Activity sarg) {
		Sequence result;
		
		// Sequences shorter than 1,000,000 symbols are converted on the single array from
		// getSymbols. A length of exactly 1,000,000 already takes the chunked path.
		if (seq.getLength() < 1000000) {
			byte[] symbols = seq.getSymbols();
			convertSymbols(symbols);
			result = FactoryManager.getInstance().getSequenceFactory().createSequence(seq.getName(), symbols, AlphabetTools.RNATYPE);
			result.setLinear(seq.isLinear());
			result.setDescription(seq.getDescription());
		} else {
			// Large sequences are streamed through the builder in chunks
			BulkByteIterator it = seq.getSymbolIterator();
			// One reusable 1,048,576-byte buffer: each fill overwrites its front, and only the
			// first filled bytes are handed to the builder.
			byte[] symbols = new byte[1048576];
			SequenceBuilder builder = FactoryManager.getInstance().getSequenceFactory().createBuilder();
			builder.setAlphabet(AlphabetTools.getRnaAlphabet());
			builder.setDescription(seq.getDescription());
			builder.setLinearity(seq.isLinear());
			builder.setName(seq.getName());
			
			int position = 0;
			int filled;
			do {
				// Progress is the share of symbols read before this chunk. For a 3,000,000-symbol
				// sequence, the second pass reports 1,048,576 / 3,000,000 ≈ 0.35.
				if (sarg != null)
					sarg.setProgress(position / (double) seq.getLength());
				// The loop ends after a fill that returns 0, and that final pass adds zero bytes
				// to the builder.
				filled = it.fill(symbols);
				convertSymbols(symbols);
				builder.addSequenceData(symbols, 0, filled);
				position += filled;
			} while (filled != 0);
			result = builder.finish();
		}
		// Features are copied from the source rather than shared, and each copy gets a note
		// annotation recording the conversion.
		for (Iterator<Feature> it = seq.getFeatureIterator(); it.hasNext();) {
			Feature feature = (Feature) it.next();
			Feature copy = feature.createObject();
			copy.addAnnotation("note", "Mapped from source sequence in conversion from DNA to RNA.");
			result.addFeature(copy);
		}
		// Progress is set to 1.0 here because the chunked loop stops short of it and the array
		// path reports nothing before this point.
		if (sarg != null) {
			sarg.setProgress(1.0);
		}
		return (NucleotideSequence) result;
	}
	  
	/**
	 * Rewrites the array in place. Each byte equal to the DNA alphabet's index for 'U' becomes the
	 * RNA alphabet's index for 'U', and likewise for lowercase 'u'; other bytes are left alone.
	 * Both tests read the original byte b, so a value rewritten by the first test is not checked
	 * again by the second.
	 */
	private void convertSymbols(byte[] symbols) {
		byte tDna = AlphabetTools.getDnaAlphabet().getSymbolIndex('U');
		byte tdna = AlphabetTools.getDnaAlphabet().getSymbolIndex('u');
		byte uRna = AlphabetTools.getRnaAlphabet().getSymbolIndex('U');
		byte urna = AlphabetTools.getRnaAlphabet().getSymbolIndex('u');
		for (int i = 0; i < symbols.length; i++) {
			byte b = symbols[i];
			if (b == tDna)
				symbols[i] = uRna;
			if (b == tdna) {
				symbols[i] = urna;
			}
		}
	}

	/**
	 * Makes two passes over the inputs: the first only counts them so that each can own an equal
	 * progress share, and the second converts them and collects the outputs, which are posted once
	 * at the end.
	 */
	public void calculate(OutputHandler postHandler, CallableExecutor asyncHandler)
	    throws AlgoException, InterruptedException
	{
		Activity finishedArg = getActivity();
		finishedArg.setCurrentActivity("Converting DNA to RNA");
		KnownEndIterator<? extends ClcObject> inputIt = getInputObjectsIterator();
		List<NucleotideSequenceSource> outputs = new ArrayList<NucleotideSequenceSource>();
		int nInputs = 0;
		
		while (inputIt.hasNext()) {
			nInputs++;
			inputIt.next();
		}
		
		// The counting pass exhausted the iterator, so a fresh one is fetched.
		inputIt = getInputObjectsIterator();
		while (inputIt.hasNext()) {			
			// With 4 inputs, each child activity covers 0.25 of the overall progress.
			Activity singleActivitySarg = finishedArg.getChildActivity(1.0 / nInputs);
			NucleotideSequenceSource output = null;
			ClcObject input = (ClcObject) inputIt.next();
			
			if (input instanceof NucleotideSequence) {
				output = convertSequence((NucleotideSequence) input, singleActivitySarg);
			}
			if (input instanceof NucleotideSequenceList) {
				SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
				
				NucleotideSequenceList list = (NucleotideSequenceList) input;
				MovableSequenceIterator it = list.getSequenceIterator();
				int nComplemented = 0;
				while (it.hasNext()) {
					NucleotideSequence lastComplemented = (NucleotideSequence) it.next();
					Activity currActivity = null;
					// Only members longer than 1,000,000 symbols get their own child activity;
					// shorter ones receive null and report nothing.
					if (lastComplemented.getLength() > 1000000) {
						currActivity = singleActivitySarg.getChildActivity(1.0 / list.size());
					}
					// List progress is updated at members 0, 100,000, 200,000 and so on, as the
					// count done over the list size.
					if (nComplemented % 100000 == 0)
						singleActivitySarg.setProgress(nComplemented / (double) list.size());
					// Only DNA-type members are converted; any other member is added as a
					// createObject copy, and its activity, if any, is marked complete.
					if (lastComplemented.getAlphabetType().equals(AlphabetTools.DNATYPE))
						seqListBuilder.addSequence(convertSequence(lastComplemented, currActivity));
					else {
						seqListBuilder.addSequence((NucleotideSequence) lastComplemented.createObject());
						if (currActivity != null)
							currActivity.setProgress(1.0);
					}
					nComplemented++;
				}
				output = (NucleotideSequenceSource) seqListBuilder.finish();
				singleActivitySarg.setProgress(1.0);
			}
			// The output gets a history entry tying it to this algorithm and is named after its
			// input, so "chr1" becomes "chr1 RNA".
			output.startNoUndoBlock();
			output.addHistory(AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects((ClcObject) output, this));
			output.setName(input.getName() + " RNA");
			output.endNoUndoBlock();
			outputs.add(output);
		}
		finishedArg.setProgress(1.0);
		// All outputs are posted to the RNA channel in one call, after every input is done.
		post(rnaChannel, postHandler, outputs);
	}
}
