/*
 * Converts RNA nucleotide sequences, given singly or inside sequence lists, into DNA sequences and
 * posts them together on one output channel. calculate walks the inputs twice: first to count them
 * so progress can be weighted, then to convert each one. Single sequences and RNA members of lists
 * go through convertToDna, which rewrites symbol bytes with retainSymbols, either in one array or
 * in buffered chunks, and then copies features. Each result gets a history entry and a name based
 * on its input inside a no-undo block, and all results are posted once the loop ends.
 */
package com.zalvevio.base.algo.nucleotide;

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
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ConvertToDnaAlgo extends Algo {

	/**
	 * Class key; it is also the suffix of both channel identifiers, so the input channel becomes
	 * "input-convert_to_dna".
	 */
	private static final String ID = "convert_to_dna";

	private static final double VERSION = 1.0;


	
	public static long algoVersionUID = 36953L;
	
	/**
	 * Both channels carry NucleotideSequenceSource, so a single sequence or a sequence list can
	 * pass through; the constructor registers both as default channels.
	 */
	public static final ChannelDescription<NucleotideSequenceSource> INPUT = new ChannelDescription<>("RNA Sequence",
			"RNA Sequence", NucleotideSequenceSource.class, "input-" + ID);
	public static final ChannelDescription<NucleotideSequenceSource> OUTPUT = new ChannelDescription<>("DNA Sequence",
			"DNA Sequence", NucleotideSequenceSource.class, "output-" + ID);
	

	/**
	 * Is the default constructor - used by the factory in order to create an
	 * instance of this Algo.
	 * 
	 * @param applicationContext
	 */
	public ConvertToDnaAlgo(ApplicationContext applicationContext) {
		super(applicationContext);

		addInputChannel(INPUT.createDefaultInputChannel());

		addOutputChannel(OUTPUT.createDefaultOutputChannel());
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvevio.api.base.algorithm.Algo#getName()
	 */
	@Override
	public String getName() {
		return "Convert RNA to DNA";
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvevio.api.base.algorithm.Algo#getClassKey()
	 */
	@Override
	public String getClassKey() {
		return ID;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalvevio.api.base.algorithm.Algo#getVersion()
	 */
	@Override
	public double getVersion() {
		return VERSION;
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalvevio.api.base.algorithm.Algo#getInterpreter(com.zalvevio.api.base
	 * .algorithm.parameter.AlgoParameters)
	 */
	@Override
	protected AlgoParametersInterpreter getInterpreter(AlgoParameters parameters) {
		// Returns null; nothing in this class reads parameters.
		return null;
	}


	/**
	 * To convert a single RNA nucleotide sequence to DNA.
	 * 
	 * @param oldSeq
	 * @return
	 */
	private NucleotideSequence convertToDna(NucleotideSequence oldSeq, Activity activity) {
		// Sequences shorter than 1,000,000 symbols are converted from one full symbol array.
		// Longer ones, and those of exactly 1,000,000, are streamed in chunks through a
		// SequenceBuilder, so this method holds only one buffer at a time.
		Sequence newSeq;

		// Create the DNA sequence object.
		if (oldSeq.getLength() < 1000000) {

			byte[] symbols = oldSeq.getSymbols();

			// Symbols are rewritten in place before the array is handed to the factory with the
			// DNA alphabet type.
			retainSymbols(symbols);

			newSeq = FactoryManager.getInstance().getSequenceFactory().createSequence(oldSeq.getName(), symbols,
					AlphabetTools.DNATYPE);

			// Linearity and description are set separately because createSequence is given only
			// name, symbols and type.
			newSeq.setLinear(oldSeq.isLinear());

			newSeq.setDescription(oldSeq.getDescription());

		} else {

			BulkByteIterator symbolIterator = oldSeq.getSymbolIterator();

			// Reusable 1,048,576-byte buffer; each pass of the loop converts one chunk.
			byte[] buffer = new byte[1048576];

			SequenceBuilder newSeqBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();

			newSeqBuilder.setAlphabet(AlphabetTools.getDnaAlphabet());
			newSeqBuilder.setDescription(oldSeq.getDescription());
			newSeqBuilder.setLinearity(oldSeq.isLinear());
			newSeqBuilder.setName(oldSeq.getName());

			int length;
			int offset = 0;
			do {

				if (activity != null) {
					// Progress is reported before each fill from the symbols already consumed. For
					// a 2,500,000-symbol sequence with full fills it goes 0, about 0.42, about
					// 0.84, then 1.0 before the final empty read.
					double progress = (double) offset / (double) oldSeq.getLength();
					activity.setProgress(progress);
				}

				// fill returns the number of bytes written. A return of 0 adds nothing and ends
				// the loop.
				length = symbolIterator.fill(buffer);

				// The whole buffer is scanned, but only its first length bytes are passed on
				// below, so bytes left from an earlier chunk do not reach the result.
				retainSymbols(buffer);

				newSeqBuilder.addSequenceData(buffer, 0, length);

				offset += length;

			} while(length != 0);

			newSeq = newSeqBuilder.finish();

		}

		// Each feature is copied with createObject, given a note and attached to the new sequence.
		// Conversion keeps the symbol count, so feature positions need no change.
		Iterator<Feature> iter = oldSeq.getFeatureIterator();

		while(iter.hasNext()) {

			Feature oldFeat = iter.next();

			Feature newFeat = oldFeat.createObject();

			newFeat.addAnnotation("note", "Mapped from source sequence in conversion from RNA to DNA.");

			newSeq.addFeature(newFeat);
		}


		// activity is null for list members of 1,000,000 symbols or fewer, so each progress call
		// is guarded.
		if (activity != null) {
			activity.setProgress(1);
		}

		return (NucleotideSequence) newSeq;
	}


	/**
	 * Maps symbol indices in place: a byte equal to the RNA alphabet's index for 'T' becomes the
	 * DNA alphabet's index for 'T', and likewise for 't'; other bytes are left as they are. Both
	 * tests compare the original byte b, so a value rewritten by the first test is not checked
	 * again by the second.
	 */
	private void retainSymbols(byte[] symbols) {
		byte symbolRnaT = AlphabetTools.getRnaAlphabet().getSymbolIndex('T');
		byte symbolRnat = AlphabetTools.getRnaAlphabet().getSymbolIndex('t');
		byte symbolDnaT = AlphabetTools.getDnaAlphabet().getSymbolIndex('T');
		byte symbolDnat = AlphabetTools.getDnaAlphabet().getSymbolIndex('t');

		for(int i = 0; i < symbols.length; i++) {

			byte b = symbols[i];

			if (b == symbolRnaT) {
				symbols[i] = symbolDnaT;
			}
			if (b == symbolRnat) {
				symbols[i] = symbolDnat;
			}
		}
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.zalvevio.api.base.algorithm.Algo#calculate(com.zalvevio.api.base.algorithm
	 * .OutputHandler, com.zalvevio.api.base.algorithm.CallableExecutor)
	 */
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException,
			InterruptedException {

		Activity activity = getActivity();
		activity.setCurrentActivity("Converting RNA to DNA");

		// Get the input object iterator.
		KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();

		List<NucleotideSequenceSource> rnaDnaOutputs = new ArrayList<>();
		NucleotideSequenceSource outSeq = null;

		int numInputs = 0;

		// This first pass only counts inputs so that each gets an equal share, 1/numInputs, of
		// overall progress; with 4 inputs each gets 0.25. A fresh iterator is then requested for
		// the conversion pass.
		while(inputIterator.hasNext()) {
			numInputs++;
			inputIterator.next();
		}
		inputIterator = getInputObjectsIterator();

		while(inputIterator.hasNext()) {

			Activity childAct = activity.getChildActivity(1d / numInputs);

			outSeq = null;

			// Get the next input object.
			ClcObject next = inputIterator.next();

			// A single sequence is converted without checking its alphabet type, while list
			// members below are checked.
			if (next instanceof NucleotideSequence) {

				NucleotideSequence oldSeq = (NucleotideSequence) next;
				outSeq = convertToDna(oldSeq, childAct);
			}
			if (next instanceof NucleotideSequenceList) {
				SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
				NucleotideSequenceList oldSeqList = (NucleotideSequenceList) next;
				MovableSequenceIterator oldSeqIterator = oldSeqList.getSequenceIterator();
				int countSeq = 0;
				while(oldSeqIterator.hasNext()) {

					NucleotideSequence oldSeq = (NucleotideSequence) oldSeqIterator.next();
					Activity childChildAct = null;

					// Only members longer than 1,000,000 symbols get their own child activity,
					// weighted 1/size of the list; shorter ones pass null.
					if (oldSeq.getLength() > 1000000) {
						childChildAct = childAct.getChildActivity(1d / oldSeqList.size());
					}

					// List progress is refreshed every 100,000 members, at index 0, 100,000,
					// 200,000 and so on. For example, it is 0.5 at index 100,000 of a
					// 200,000-member list.
					if (countSeq % 100000 == 0) {
						childAct.setProgress((double) countSeq / (double) oldSeqList.size());
					}

					// Members that are not RNA are copied unchanged with createObject, and their
					// child activity, if any, is marked complete.
					if (oldSeq.getAlphabetType().equals(AlphabetTools.RNATYPE)) {
						seqListBuilder.addSequence(convertToDna(oldSeq, childChildAct));
					} else {
						seqListBuilder.addSequence((NucleotideSequence) oldSeq.createObject());
						if (childChildAct != null) {
							childChildAct.setProgress(1);
						}
					}

					countSeq++;
				}
				outSeq = (NucleotideSequenceSource) seqListBuilder.finish();
				childAct.setProgress(1);
			}

			// History and renaming happen inside a no-undo block, which endNoUndoBlock closes
			// below.
			outSeq.startNoUndoBlock();

			// Add the history entry.
			HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(outSeq, this);

			outSeq.addHistory(historyEntry);

			// Name the result after the input with " DNA" appended.
			outSeq.setName(next.getName() + " DNA");

			outSeq.endNoUndoBlock();

			// Results are collected in input order and posted together on OUTPUT after every input
			// is done.
			rnaDnaOutputs.add(outSeq);
		}

		activity.setProgress(1);

		post(OUTPUT, handler, rnaDnaOutputs);

	}

}
