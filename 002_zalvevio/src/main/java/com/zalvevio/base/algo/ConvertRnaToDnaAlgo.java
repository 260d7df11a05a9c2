/*
 * Converts each input nucleotide sequence or sequence list into DNA-typed copies and posts all of
 * them together on one output channel. calculate counts the inputs first, so that progress can be
 * split evenly among them. It then converts each object through convertSequence, either directly
 * or once per RNA-typed element of a list. Each result gets a history entry and a " DNA" name
 * suffix inside a no-undo block. convertSequence either remaps the whole symbol array at once or
 * streams it in fixed-size chunks through convertSymbolsToDna, and then copies the features.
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

/**
 * Convert sequences from RNA to DNA.
 */
@Streaming
@NonExclusive(minThreads = 1, maxThreads = 1)
public class ConvertRnaToDnaAlgo extends Algo {

	public static long serialVersionUID = 36953L;

	/** The only input. */
	public static final ChannelDescription<NucleotideSequenceSource> rnaInputChannel = new ChannelDescription<NucleotideSequenceSource>(
						"RNA Sequence", "RNA Sequence",
						NucleotideSequenceSource.class, "input-convert_to_dna");

	/** The only output. */
	public static final ChannelDescription<NucleotideSequenceSource> dnaOutputChannel = new ChannelDescription<NucleotideSequenceSource>(
						"DNA Sequence", "DNA Sequence",
						NucleotideSequenceSource.class, "output-convert_to_dna");

	/** Create a new ConvertRnaToDnaAlgo object. */
	public ConvertRnaToDnaAlgo(ApplicationContext c) {
		super(c);
		// Registers the single input and output channel that calculate reads from and posts to.
		addInputChannel(rnaInputChannel.createDefaultInputChannel());
		addOutputChannel(dnaOutputChannel.createDefaultOutputChannel());
	}

	@Override
	public String getName() {
		return "Convert RNA to DNA";
	}

	@Override
	public String getClassKey() {
		return "convert_to_dna";
	}

	public double getVersion() {
		return 1.0;
	}

	protected AlgoParametersInterpreter getInterpreter(AlgoParameters p) {
		return null; // No parameters
	}

	/**
	 * Returns a new DNA-typed sequence with the name, description, linearity and features of ns; a
	 * may be null, in which case no progress is reported.
	 */
	private NucleotideSequence convertSequence(NucleotideSequence ns, Activity a) {
		Sequence dnaSeq = null;
		// Sequences under one million symbols are remapped as one array; at or above it the
		// symbols are streamed in 1,048,576-byte chunks, so 999,999 symbols take the first path
		// and 1,000,000 the second.
		if (ns.getLength() < 1000000) {
			byte[] dnaSymbols = ns.getSymbols();
			convertSymbolsToDna(dnaSymbols);
			dnaSeq = FactoryManager.getInstance().getSequenceFactory()
								.createSequence(ns.getName(), dnaSymbols, AlphabetTools.DNATYPE);
			dnaSeq.setLinear(ns.isLinear());
			dnaSeq.setDescription(ns.getDescription());
		} else {
			BulkByteIterator it = ns.getSymbolIterator();
			byte[] symbols = new byte[1024 * 1024];
			SequenceBuilder builder = FactoryManager.getInstance()
								.getSequenceFactory().createBuilder();
			builder.setAlphabet(AlphabetTools.getDnaAlphabet());
			builder.setDescription(ns.getDescription());
			builder.setLinearity(ns.isLinear());
			builder.setName(ns.getName());
			int n = 0;
			int k;
			// Progress is reported before each fill as n over the total length; for 3,000,000
			// symbols it reads 0, about 0.35, about 0.70 and then 1.0, before the last, empty fill
			// ends the loop.
			do {
				if (a != null) {
					a.setProgress(n / (double) ns.getLength());
				}
				k = it.fill(symbols);
				// The whole buffer is remapped, but only its first k bytes are appended, so bytes
				// left past k by an earlier fill never reach the builder.
				convertSymbolsToDna(symbols);
				builder.addSequenceData(symbols, 0, k);
				n += k;
			} while (k != 0);
			dnaSeq = builder.finish();
		}
		// Features are copied through createObject and each copy gets a note annotation before it
		// is added to the new sequence.
		Iterator<?> featureIt = ns.getFeatureIterator();
		while (featureIt.hasNext()) {
			Feature f = ((Feature) featureIt.next()).createObject();
			f.addAnnotation("note",
								"Mapped from source sequence in conversion from RNA to DNA.");
			dnaSeq.addFeature(f);
		}
		if (a != null) {
			a.setProgress(1.0);
		}
		return (NucleotideSequence) dnaSeq;
	}

	/**
	 * Rewrites, in place, each byte equal to the RNA alphabet's index for 'T' or 't' as the DNA
	 * alphabet's index for the same letter, leaving all other bytes unchanged. Both tests read the
	 * saved original byte, not the rewritten one.
	 */
	private void convertSymbolsToDna(byte[] dnaSymbols) {
		byte rnaU = AlphabetTools.getRnaAlphabet().getSymbolIndex('T');
		byte rnaLowerU = AlphabetTools.getRnaAlphabet().getSymbolIndex('t');
		byte dnaT = AlphabetTools.getDnaAlphabet().getSymbolIndex('T');
		byte dnaLowerT = AlphabetTools.getDnaAlphabet().getSymbolIndex('t');
		for (int i = 0; i < dnaSymbols.length; i++) {
			byte symbol = dnaSymbols[i];
			if (symbol == rnaU) {
				dnaSymbols[i] = dnaT;
			}
			if (symbol == rnaLowerU) {
				dnaSymbols[i] = dnaLowerT;
			}
		}
	}

	@Override
	public void calculate(OutputHandler oup, CallableExecutor eCusor)
						throws AlgoException, InterruptedException {
		Activity a = getActivity();
		a.setCurrentActivity("Converting RNA to DNA");
		KnownEndIterator it = getInputObjectsIterator();
		List<NucleotideSequenceSource> seqs = new ArrayList<NucleotideSequenceSource>();
		// A first pass counts the inputs, so that each one gets an equal child-activity share,
		// such as 0.25 each for four inputs. The iterator is fetched again at the next step
		// because this pass uses it up.
		int nObjectToConvert = 0;
		while (it.hasNext()) {
			nObjectToConvert++;
			it.next();
		}
		it = getInputObjectsIterator();
		while (it.hasNext()) {
			Activity childAct = a.getChildActivity(1d / nObjectToConvert);
			NucleotideSequenceSource outputObject = null;
			ClcObject object = (ClcObject) it.next();
			if (object instanceof NucleotideSequence) {
				outputObject = convertSequence((NucleotideSequence) object, childAct);
			}
			// For lists, RNA-typed elements are converted and all other elements are copied
			// through createObject. Only elements over one million symbols get a sub-activity
			// share of 1/list.size; shorter elements pass null, so they report no progress of
			// their own.
			if (object instanceof NucleotideSequenceList) {
				SequenceListBuilder builder = FactoryManager.getInstance()
									.getSequenceListFactory().createBuilder();
				NucleotideSequenceList list = (NucleotideSequenceList) object;
				MovableSequenceIterator listIt = list.getSequenceIterator();
				int n = 0;
				while (listIt.hasNext()) {
					NucleotideSequence listElm = (NucleotideSequence) listIt
										.next();
					Activity subAct = null;
					if (listElm.getLength() > 1000000) {
						subAct = childAct.getChildActivity(1d / list.size());
					}
					// List progress is updated only every 100,000 elements, that is at n = 0,
					// 100000, 200000, and so on.
					if (n % 100000 == 0) {
						childAct.setProgress(n / (double) list.size());
					}
					if (listElm.getAlphabetType().equals(AlphabetTools.RNATYPE)) {
						builder.addSequence(convertSequence(listElm, subAct));
					} else {
						builder.addSequence((NucleotideSequence) listElm.createObject());
						if (subAct != null) {
							subAct.setProgress(1.0d);
						}
					}
					n++;
				}
				outputObject = (NucleotideSequenceSource) builder.finish();
				childAct.setProgress(1.0d);
			}
			// History and the new name are set inside one no-undo block; an input named "sample"
			// yields "sample DNA".
			outputObject.startNoUndoBlock();
			outputObject.addHistory(AlgoHistoryTools
								.createAlgoHistoryEntryWithReferredObjects(
													(ClcObject) outputObject, this));
			String baseName = object.getName();
			outputObject.setName(baseName + " DNA");
			outputObject.endNoUndoBlock();
			seqs.add(outputObject);
		}
		a.setProgress(1.0d);
		// All converted objects are posted in one call, only after every input has been processed.
		post(dnaOutputChannel, oup, seqs);
	}

}
