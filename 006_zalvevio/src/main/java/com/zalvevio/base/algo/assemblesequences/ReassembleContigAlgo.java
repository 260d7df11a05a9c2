/*
 * Reassembles an existing contig from its own reads. The single SequenceCluster input is unpacked
 * into copies of its reads, and reads marked as reversed are reverse-complemented back to their
 * original orientation. Those copies go either to AssembleSequencesAlgo, or to
 * ReferenceAssembleAlgo with the contig's consensus as reference. The sub-algorithm runs through a
 * SimpleAlgoExecuter with this algorithm's own parameters. Every output's history is then replaced
 * by one construct entry naming this algorithm and referring to the input contig.
 */
package com.zalvevio.base.algo.assemblesequences;

import com.zalvevio.api.base.algo.assemblesequences.AssembleSequencesParameters;
import com.zalvevio.api.base.algo.assemblesequences.ReassembleContigParameters;
import com.zalvevio.api.base.algo.assemblesequences.ReferenceAssembleParameters;
import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.SimpleAlgoExecuter;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.AlgoParametersInterpreter;
import com.zalvevio.api.base.math.misc.Target;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.tools.SequenceTools;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.util.iterator.MovableSequenceIterator;
import com.zalvevio.api.free.datatypes.ClcObject;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.NucleotideSequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.Sequence;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.SequenceType;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.feature.FeatureTypes;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.ScatteredLocalAlignment;
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;

import java.util.Arrays;
import java.util.Collection;

public class ReassembleContigAlgo extends Algo {
	/** Required algo class key. */
	public static final String CLASSKEY = "reassemble_contig";
	/** Name of the algorithm. */
	public static final String NAME = "Reassemble Contig";
	/** Version of the algo. */
	public static final double VERSION = 1.2;
	/** UID used during serialization. */
	public static long algoVersionUID = 5869084460081308515L;

	public ReassembleContigAlgo(ApplicationContext applicationContext) {
		super(applicationContext);
	}

	/**
	 * @see com.zalvevio.api.base.algorithm.Algo#getName()
	 */
	@Override
	public String getName() {
		return NAME;
	}

	/**
	 * @see com.zalvevio.api.base.algorithm.Algo#getClassKey()
	 */
	@Override
	public String getClassKey() {
		return CLASSKEY;
	}

	/**
	 * @see com.zalvevio.api.base.algorithm.Algo#getVersion()
	 */
	@Override
	public double getVersion() {
		return VERSION;
	}

	/**
	 * @see com.zalvevio.api.base.algorithm.Algo#getInterpreters(com.zalvevio.api.base.algorithm.parameter.AlgoParameters)
	 */
	@Override
	public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
		// All three interpreters read the same parameter set, because that set is passed unchanged
		// to whichever sub-algorithm runs.
		return CreateList.of(new ReassembleContigParameters(parameters), new AssembleSequencesParameters(parameters), new ReferenceAssembleParameters(
				parameters));
	}

	/**
	 * Reports a problem if the input contains too many reads, or if the input is not exactly one SequenceCluster.
	 * 
	 * @see com.zalvevio.api.base.algorithm.Algo#checkParametersAndInput(com.zalvevio.api.base.math.misc.Target)
	 */
	@Override
	public void checkParametersAndInput(Target<String> problems) {
		super.checkParametersAndInput(problems);
		// if the count is too high, the contig cannot be reassembled
		long readNumber = SequenceTools.getSequenceCount(SequenceType.REGULAR, getInputObjectsIterator());

		// The limit is the smaller of AssembleSequencesAlgo.MAX_READ_COUNT and 10000; with the
		// current constant both are 10000.
		int maxReadCount = Math.min(AssembleSequencesAlgo.MAX_READ_COUNT, 10000);
		if (readNumber > maxReadCount) {
			problems.put("Contig with more than " + maxReadCount + " reads cannot be reassembled");
		}

		// The short-circuit means next() is called only when there is exactly one input object.
		if (getInputObjectsCount() != 1 || !(getInputObjectsIterator().next() instanceof SequenceCluster)) {
			problems.put("Only one contig is allowed as input");
		}
	}

	/**
	 * @see com.zalvevio.api.base.algorithm.Algo#calculate(com.zalvevio.api.base.algorithm.OutputHandler, com.zalvevio.api.base.algorithm.CallableExecutor)
	 */
	@Override
	public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		// we need an array of Sequence objects that is passed to the assembler
		SequenceCluster cluster = (SequenceCluster) getInputObjectsIterator().next();
		// Relies on checkParametersAndInput having ensured a single cluster input; the array has
		// one slot per read, in match order.
		Sequence[] sequences = new Sequence[cluster.getMatchCount()];
		for (int i = 0; i < sequences.length; i++) {
			ScatteredLocalAlignment match = cluster.getMatch(i);
			Sequence sequence = match.getSequence();
			// A reversed read is replaced by its reverse complement with the mark removed, so the
			// sub-algorithm receives every read in its original orientation.
			if (!sequence.hasAnnotation("assembly_reverse")) {
				sequences[i] = (Sequence) sequence.createObject();
			} else {
				// ensure that all sequences are non-reversed for the assembly algo
				sequences[i] = SequenceTools.getReverseComplement(sequence);
				sequences[i].startNoUndoBlock();
				sequences[i].removeAnnotation("assembly_reverse");
				sequences[i].endNoUndoBlock();
			}

		}
		ReassembleContigParameters p = new ReassembleContigParameters(getParameters());
		ReferenceAssembleParameters refP = new ReferenceAssembleParameters(getParameters());

		// choose the algorithm
		Algo chosenAlgo;
		NucleotideSequence reference = null;
		switch (p.reassembleMethod.get()) {
		case ASSEMBLE_SEQUENCES:
			chosenAlgo = new AssembleSequencesAlgo(getApplicationContext());
			break;
		case ASSEMBLE_SEQUENCES_TO_REFERENCE:
			chosenAlgo = new ReferenceAssembleAlgo(getApplicationContext());
			// The reference is a copy of the consensus without conflict and resolved-conflict
			// features. Its usage is increased here and decreased in the finally block, on every
			// exit after this point.
			reference = (NucleotideSequence) cluster.getMainSequence().createObject();
			reference.removeFeatureType(FeatureTypes.CONFLICT);
			reference.removeFeatureType(FeatureTypes.RESOLVED_CONFLICT);
			reference.increaseUsage();
			refP.reference.putClcObject(reference);
			break;
		default:
			// Only the two reassemble methods are handled; any other value aborts before anything
			// runs.
			throw new AlgoException("Unexpected reassemble algorithm");

		}

		try {
			SimpleAlgoExecuter algoExecuter = new SimpleAlgoExecuter();
			// Runs the chosen algorithm with this algorithm's parameters and the read copies as
			// input; failures are thrown rather than collected.
			algoExecuter.executeAndThrowExceptions(chosenAlgo, this.getParameters(), Arrays.asList(sequences), getActivity());
			// post output after replacing create entries
			if (algoExecuter.getOutputObjects().isEmpty()) {
				// An empty output is reported as a message rather than treated as an error.
				handler.postMessage("No contigs were created", this);
			} else {
				for (ClcObject outputObject : algoExecuter.getOutputObjects()) {
					replaceCreateEntry(outputObject);
					handler.postOutputObjects(outputObject, this);
				}
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (AlgoException e) {
			throw e;
		} catch (Exception e) {
			throw new AlgoException(e);
		} finally {
			// decrease usage of the reference sequence if used
			if (reference != null) {
				reference.decreaseUsage();
			}
		}

	}

	/**
	 * Builds a new construct entry from this algorithm's name and reassemble parameters, copies
	 * over the old entry's parameter values and comment, and adds the input contig as a referred
	 * object. The object's history is then cleared and holds only this entry. For a sequence list,
	 * each member sequence is processed the same way, so a list of three consensus sequences gets
	 * four replaced histories.
	 */
	private void replaceCreateEntry(ClcObject object) {
		HistoryEntry oldConstructEntry = object.getHistory().getConstructEntry();
		HistoryEntry newConstructEntry = new HistoryEntry(getName(), getApplicationContext());
		ReassembleContigParameters p = new ReassembleContigParameters(getParameters());
		p.enrichHistoryEntryWithRelevantParameters(newConstructEntry);
		for (ParameterEntry parameter : oldConstructEntry.getParameterList()) {
			newConstructEntry.addParameterEntry(parameter.getParameterName(), parameter.getParameterValue());
		}
		newConstructEntry.setComment(oldConstructEntry.getComment());
		// add the input as a referred object
		newConstructEntry.addReferredObject((ClcObject) getInputObjectsIterator().next());
		object.startNoUndoBlock();
		object.getHistory().clear();
		object.getHistory().addEntry(newConstructEntry);
		object.endNoUndoBlock();
		if (object instanceof SequenceList) {
			MovableSequenceIterator sequenceIterator = ((SequenceList) object).getSequenceIterator();
			while (sequenceIterator.hasNext()) {
				replaceCreateEntry(sequenceIterator.next());
			}
		}

	}

}
