/*
 * Converts DNA nucleotide sequences, given alone or in sequence lists, into RNA sequences and
 * posts all results on one output channel. calculate first counts the inputs to share out
 * progress, then converts each: single sequences and DNA members of lists go through convertToRna,
 * while other list members are copied as they are. convertToRna swaps symbol indices with
 * retainSymbols, working on a whole array for shorter sequences or on a buffer for long ones, and
 * then carries over features. Each output is given history and a name based on its input inside a
 * no-undo block before the list is posted.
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
public class ConvertToRnaAlgo extends Algo {

	/**
	 * Class key, reused as the suffix of both channel identifiers, such as
	 * "output-convert_to_rna".
	 */
	private static final String ID = "convert_to_rna";

	private static final double VERSION = 1.0;


	
	public static long algoVersionUID = 49803L;
	
	/**
	 * Input and output are both NucleotideSequenceSource, so single sequences and sequence lists
	 * are both accepted; the constructor adds both as default channels.
	 */
	public static final ChannelDescription<NucleotideSequenceSource> INPUT = new ChannelDescription<>("DNA Sequence",
			"DNA Sequence", NucleotideSequenceSource.class, "input-" + ID);
	public static final ChannelDescription<NucleotideSequenceSource> OUTPUT = new ChannelDescription<>("RNA Sequence",
			"RNA Sequence", NucleotideSequenceSource.class, "output-" + ID);
	

	/**
	 * Is the default constructor - used by the factory in order to create an
	 * instance of this Algo.
	 *
	 * @param applicationContext
	 */
	public ConvertToRnaAlgo(ApplicationContext applicationContext) {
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
		return "Convert DNA To RNA";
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
		// Returns null; no parameters are read anywhere in this class.
		return null;
	}


	/**
	 * To convert a single DNA nucleotide sequence to RNA.
	 *
	 * @param oldSeq
	 * @return
	 */
	private NucleotideSequence convertToRna(NucleotideSequence oldSeq, Activity activity) {
		// Below 1,000,000 symbols the whole symbol array is converted at once. At 1,000,000 or
		// more the symbols are streamed in chunks into a SequenceBuilder, so only one buffer is
		// held here at a time.
		Sequence newSeq;


		// Create the RNA sequence object.
		if (oldSeq.getLength() < 1000000) {

			byte[] symbols = oldSeq.getSymbols();

			// The array is converted in place and then passed to the factory with the RNA alphabet
			// type.
			retainSymbols(symbols);

			newSeq = FactoryManager.getInstance().getSequenceFactory().createSequence(oldSeq.getName(), symbols,
					AlphabetTools.RNATYPE);

			// createSequence is given only name, symbols and type, so linearity and description
			// are copied afterwards.
			newSeq.setLinear(oldSeq.isLinear());

			newSeq.setDescription(oldSeq.getDescription());

		} else {

			BulkByteIterator symbolIterator = oldSeq.getSymbolIterator();

			// One 1,048,576-byte buffer is reused for every chunk.
			byte[] buffer = new byte[1048576];

			SequenceBuilder newSeqBuilder = FactoryManager.getInstance().getSequenceFactory().createBuilder();

			newSeqBuilder.setAlphabet(AlphabetTools.getRnaAlphabet());
			newSeqBuilder.setDescription(oldSeq.getDescription());
			newSeqBuilder.setLinearity(oldSeq.isLinear());
			newSeqBuilder.setName(oldSeq.getName());

			int length;
			int offset = 0;
			do {
				if (activity != null) {
					// Progress is the share of symbols consumed before this fill. For 3,000,000
					// symbols with full fills it reads 0, about 0.35, about 0.70, then 1.0 before
					// the empty read that ends the loop.
					double progress = (double) offset / (double) oldSeq.getLength();
					activity.setProgress(progress);
				}

				// Returns how many bytes were written; a return of 0 appends nothing and stops the
				// loop.
				length = symbolIterator.fill(buffer);

				// The full buffer is rewritten, but only its first length bytes are appended, so
				// bytes left from a previous, longer chunk are ignored.
				retainSymbols(buffer);

				newSeqBuilder.addSequenceData(buffer, 0, length);

				offset += length;

			} while(length != 0);

			newSeq = newSeqBuilder.finish();
		}

		// Features are copied through createObject, annotated with a note and attached to the new
		// sequence. The length is unchanged, so their positions still apply.
		Iterator<Feature> iter = oldSeq.getFeatureIterator();

		while(iter.hasNext()) {

			Feature oldFeat = iter.next();

			Feature newFeat = oldFeat.createObject();

			newFeat.addAnnotation("note", "Mapped from source sequence in conversion from DNA to RNA.");

			newSeq.addFeature(newFeat);
		}

		// activity is null when a list member of 1,000,000 symbols or fewer is converted, hence
		// this guard and the one in the loop.
		if (activity != null) {
			activity.setProgress(1);
		}

		return (NucleotideSequence) newSeq;
	}


	/**
	 * Swaps symbol indices in place: a byte equal to the DNA alphabet's index for 'U' becomes the
	 * RNA alphabet's index for 'U', and the same holds for 'u'; other bytes stay as they are. Both
	 * tests read the original byte b, so a replacement made by the first test is not checked again
	 * by the second.
	 */
	private void retainSymbols(byte[] symbols) {
		byte symbolDnaU = AlphabetTools.getDnaAlphabet().getSymbolIndex('U');
		byte symbolDnau = AlphabetTools.getDnaAlphabet().getSymbolIndex('u');
		byte symbolRnaU = AlphabetTools.getRnaAlphabet().getSymbolIndex('U');
		byte symbolRnau = AlphabetTools.getRnaAlphabet().getSymbolIndex('u');

		for(int i = 0; i < symbols.length; i++) {

			byte b = symbols[i];

			if (b == symbolDnaU) {
				symbols[i] = symbolRnaU;
			}
			if (b == symbolDnau) {
				symbols[i] = symbolRnau;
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
		activity.setCurrentActivity("Converting DNA to RNA");

		// Get the input object iterator.
		KnownEndIterator<? extends ClcObject> inputIterator = getInputObjectsIterator();

		List<NucleotideSequenceSource> dnaToRnaOutputs = new ArrayList<>();
		NucleotideSequenceSource outRnaSeq = null;

		int numInputs = 0;

		// This counting pass gives each input an equal progress share of 1/numInputs; with 5
		// inputs each child activity covers 0.2. The iterator is then fetched again for the
		// conversion pass.
		while(inputIterator.hasNext()) {
			numInputs++;
			inputIterator.next();
		}
		inputIterator = getInputObjectsIterator();


		while(inputIterator.hasNext()) {
			Activity childAct = activity.getChildActivity(1d / numInputs);

			outRnaSeq = null;
			// Get the next input object.
			ClcObject next = inputIterator.next();

			// A lone sequence is converted without checking its alphabet; only list members are
			// checked.
			if (next instanceof NucleotideSequence) {
				NucleotideSequence oldSeq = (NucleotideSequence) next;
				outRnaSeq = convertToRna(oldSeq, childAct);
			}
			if (next instanceof NucleotideSequenceList) {
				SequenceListBuilder seqListBuilder = FactoryManager.getInstance().getSequenceListFactory().createBuilder();
				NucleotideSequenceList oldSeqList = (NucleotideSequenceList) next;
				MovableSequenceIterator oldSeqIterator = oldSeqList.getSequenceIterator();
				int countSeq = 0;
				while(oldSeqIterator.hasNext()) {
					NucleotideSequence oldSeq = (NucleotideSequence) oldSeqIterator.next();
					Activity childChildAct = null;

					// A child activity, weighted 1/size of the list, is created only for members
					// longer than 1,000,000 symbols; others get null.
					if (oldSeq.getLength() > 1000000) {
						childChildAct = childAct.getChildActivity(1d / oldSeqList.size());
					}

					// List progress is set every 100,000 members. At index 300,000 of a
					// 400,000-member list it becomes 0.75.
					if (countSeq % 100000 == 0) {
						childAct.setProgress((double) countSeq / (double) oldSeqList.size());
					}

					// Members whose alphabet type is not DNA are copied unchanged with
					// createObject, and any child activity they have is marked complete.
					if (oldSeq.getAlphabetType().equals(AlphabetTools.DNATYPE)) {
						seqListBuilder.addSequence(convertToRna(oldSeq, childChildAct));
					} else {
						seqListBuilder.addSequence((NucleotideSequence) oldSeq.createObject());
						if (childChildAct != null) {
							childChildAct.setProgress(1);
						}
					}

					countSeq++;
				}
				outRnaSeq = (NucleotideSequenceSource) seqListBuilder.finish();
				childAct.setProgress(1);
			}

			// Adding history and renaming are grouped in a no-undo block that endNoUndoBlock
			// closes below.
			outRnaSeq.startNoUndoBlock();
			// Add the history entry.
			HistoryEntry historyEntry = AlgoHistoryTools.createAlgoHistoryEntryWithReferredObjects(outRnaSeq, this);

			outRnaSeq.addHistory(historyEntry);

			// Name the result after the input with " RNA" appended.
			outRnaSeq.setName(next.getName() + " RNA");

			outRnaSeq.endNoUndoBlock();

			// Outputs are gathered in input order and posted together on OUTPUT only after the
			// loop finishes.
			dnaToRnaOutputs.add(outRnaSeq);
		}

		activity.setProgress(1);

		post(OUTPUT, handler, dnaToRnaOutputs);

	}

}
