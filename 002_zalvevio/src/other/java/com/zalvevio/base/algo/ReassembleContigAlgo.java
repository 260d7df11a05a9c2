/*
 * Reassembles a single existing contig. calculate turns the contig's reads back into forward
 * orientation and runs either AssembleSequencesAlgo or AssembleSequencesToReferenceAlgo on them
 * through a nested executor, passing this algo's own parameters on unchanged. In reference mode, a
 * copy of the contig's consensus with its conflict features removed is held as the reference for
 * the duration of the run. Each output then has its history replaced by one entry that names this
 * algo, carries over the nested run's parameters and comment, and refers to the input contig.
 */
package com.zalvevio.base.algo;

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
import com.zalvevio.api.free.datatypes.bioinformatics.sequencecluster.SequenceCluster;
import com.zalvevio.api.free.datatypes.framework.history.HistoryEntry;
import com.zalvevio.api.free.datatypes.framework.history.ParameterEntry;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class ReassembleContigAlgo extends Algo {
	public static final String REASSEMBLE_CONTIG_KEY = "reassemble_contig";
	public static final String NAME = "Reassemble Contig";
	public static final double VERSION = 1.2;
	public static long SERIAL_VERSION_UID = 5869084460081308515L;

	public ReassembleContigAlgo(ApplicationContext c) {
		super(c);
	}
	
	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getClassKey() {
		return REASSEMBLE_CONTIG_KEY;
	}

	public double getVersion() {
		return VERSION;
	}

	/**
	 * All three interpreters are offered because the same parameter set is handed to the nested
	 * algo, which reads assembly or reference settings from it.
	 */
	@Override
	public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters params) {
		return CreateList.of(
				new ReassembleContigParameters(params),
				new AssembleSequencesParameters(params),
				new ReferenceAssembleParameters(params));
	}
	
	@Override
	public void checkParametersAndInput(Target<String> target) {
		super.checkParametersAndInput(target);
		long sequences = SequenceTools.getSequenceCount(SequenceType.REGULAR, getInputObjectsIterator() );
		// Evaluates to 10000, so a contig with 10001 reads is rejected.
		int maxReads = Math.min(10000, 10000);
		if (sequences > maxReads) {
			target.put("Contig with more than " + maxReads + " reads cannot be reassembled");
		}

		// calculate depends on this check, casting the first input to SequenceCluster without
		// testing it.
		if (getInputObjectsCount() != 1 || !(getInputObjectsIterator().next() instanceof SequenceCluster))
			target.put("Only one contig is allowed as input");
	}

	@Override
	public void calculate(OutputHandler output, CallableExecutor executor)
			throws AlgoException, InterruptedException {
		SequenceCluster inputContig = (SequenceCluster) getInputObjectsIterator().next();

		Sequence[] reads = new Sequence[inputContig.getMatchCount()];
		for (int i = 0; i < reads.length; i++) {
			Sequence obj = (Sequence)inputContig.getMatch(i).getSequence();
			// Reads flagged as reversed are reverse complemented back, and the flag is dropped
			// from the new sequence so the nested assembly decides orientation afresh; other reads
			// are copied.
			if (obj.hasAnnotation("assembly_reverse")) {
				reads[i] = SequenceTools.getReverseComplement(obj);

				reads[i].startNoUndoBlock();
				reads[i].removeAnnotation("assembly_reverse");
				reads[i].endNoUndoBlock();
			} else {
				reads[i] = (Sequence) obj.createObject();
			}
		}

		ReassembleContigParameters params = new ReassembleContigParameters(getParameters());
		ReferenceAssembleParameters refParams = new ReferenceAssembleParameters(getParameters());

		NucleotideSequence referenceCopy = null;
		Algo algo;
		switch((ReassembleContigParameters.ReassembleContigMode)params.reassembleMethod.get()) {
		case ASSEMBLE_SEQUENCES:
			algo = new AssembleSequencesAlgo(getApplicationContext());
			break;
		case ASSEMBLE_SEQUENCES_TO_REFERENCE:
			algo = new AssembleSequencesToReferenceAlgo(getApplicationContext());
			// The copy is edited and registered instead of the contig's own consensus.
			referenceCopy = (NucleotideSequence) inputContig.getMainSequence().createObject();
			//Remove existing assembly features.
			referenceCopy.removeFeatureType(FeatureTypes.CONFLICT);
			referenceCopy.removeFeatureType(FeatureTypes.RESOLVED_CONFLICT);
			// Usage is raised before the copy is stored in the reference parameter and lowered in
			// the finally block, whether the run succeeds, yields nothing or fails.
			referenceCopy.increaseUsage();
			refParams.reference.putClcObject(referenceCopy);
			break;
		default:
			throw new AlgoException("Unexpected reassemble algorithm");

		}

		try {
			SimpleAlgoExecuter executor2 = new SimpleAlgoExecuter();
			// The reads become the nested algo's input, and progress is reported through this
			// algo's activity.
			executor2.executeAndThrowExceptions(algo, getParameters(), Arrays.asList(reads), getActivity());
			// The finally block still releases the reference copy on this early return.
			if (executor2.getOutputObjects().isEmpty()) {
				output.postMessage("No contigs were created", this);
				return;
			}
			for (ClcObject o : (List<ClcObject>) (List) executor2.getOutputObjects()) {
				applyReassemblyHistory(o);
				output.postOutputObjects(o, this);
			}
		} catch (InterruptedException e) {
			throw e;
		} catch (AlgoException e) {
			throw e;
		} catch (Exception e) {
			throw new AlgoException(e);
		} finally {
			if (referenceCopy != null) {
				referenceCopy.decreaseUsage();
			}
		}
	}

	/**
	 * Starts from the object's construct entry, copying its parameters after this algo's own and
	 * keeping its comment; the whole history is then cleared and replaced by the new entry. For a
	 * sequence list the same is applied to each contained sequence, each from its own construct
	 * entry.
	 */
	private void applyReassemblyHistory(ClcObject obj) {
		HistoryEntry oldHistoryEntry = obj.getHistory().getConstructEntry();
		HistoryEntry historyEntry = new HistoryEntry(getName(), getApplicationContext());
		ReassembleContigParameters params = new ReassembleContigParameters(getParameters());
		params.enrichHistoryEntryWithRelevantParameters(historyEntry);

		for (ParameterEntry parameterEntry : (List<ParameterEntry>) (List) oldHistoryEntry.getParameterList()) {
			historyEntry.addParameterEntry(parameterEntry.getParameterName(), parameterEntry.getParameterValue());
		}
		
		historyEntry.setComment(oldHistoryEntry.getComment());
		historyEntry.addReferredObject((ClcObject) getInputObjectsIterator().next());
		obj.startNoUndoBlock();
		obj.getHistory().clear();
		obj.getHistory().addEntry(historyEntry);
		obj.endNoUndoBlock();
		if (obj instanceof SequenceList) {
			MovableSequenceIterator seqIt = ((SequenceList)obj).getSequenceIterator();
			while (seqIt.hasNext()) {
				ClcObject ns = seqIt.next();
				applyReassemblyHistory(ns);
			}
		}
	}
}
