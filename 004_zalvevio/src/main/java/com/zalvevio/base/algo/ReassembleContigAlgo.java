/*
 * Re-runs assembly on the reads of one existing contig. calculate restores each read to its input
 * orientation by reverse-complementing those marked assembly_reverse. It then runs
 * AssembleSequencesAlgo or ReferenceAssembleAlgo through SimpleAlgoExecuter with this algorithm's
 * own parameters; on the reference path the old consensus, stripped of conflict features, serves
 * as the reference. The history of every output is then replaced by a single entry that merges
 * this algorithm's parameters with the inner run's construct entry, and this is applied
 * recursively to the sequences of any output list.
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
import com.zalvevio.base.algo.assemblesequences.AssembleSequencesAlgo;
import com.zalvevio.base.algo.assemblesequences.ReferenceAssembleAlgo;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * Reassemble a contig in SequenceCluster format
 */
public class ReassembleContigAlgo extends Algo {

    public static final String CLASS_KEY = "reassemble_contig";
    public static final String NAME = "Reassemble Contig";
    public static final double VERSION = 1.2;
    public static long serialVersionUID = 5869084460081308515L;

    public ReassembleContigAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getClassKey() {
        return CLASS_KEY;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public double getVersion() {
        return VERSION;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Collection<? extends AlgoParametersInterpreter> getInterpreters(AlgoParameters parameters) {
        // All three interpreters read the same AlgoParameters, which is passed unchanged to the
        // inner algorithm, so the settings for every possible inner run are exposed here.
        return CreateList.of(new ReassembleContigParameters(parameters), new AssembleSequencesParameters(parameters), new ReferenceAssembleParameters(parameters));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void checkParametersAndInput(Target<String> acc) {
        super.checkParametersAndInput(acc);

        // Reads are counted across the input, and a contig with more than 10,000 is rejected.
        long sequenceCount = SequenceTools.getSequenceCount(SequenceType.REGULAR, this.getInputObjectsIterator());
        int maxSequences = 10000;
        if (sequenceCount > Math.min(maxSequences, 10000)) {
            acc.put("Contig with more than " + maxSequences + " reads cannot be reassembled");
        }

        // calculate relies on this check, because it casts the first input to SequenceCluster
        // without testing it.
        if (getInputObjectsCount() != 1 || !(getInputObjectsIterator().next() instanceof SequenceCluster)) {
            acc.put("Only one contig is allowed as input");
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void calculate(OutputHandler outputHandler, CallableExecutor callbackExecutor) throws AlgoException, InterruptedException {
        // Collect the reads of the contig, undoing any reversal made
        // during the earlier assembly.
        SequenceCluster cluster = (SequenceCluster) getInputObjectsIterator().next();

        // One slot per match, in the cluster's match order.
        Sequence[] seqs = new Sequence[cluster.getMatchCount()];
        for (int i = 0; i < seqs.length; ++i) {
            Sequence seq = cluster.getMatch(i).getSequence();
            // Unreversed reads are taken as createObject returns them. Reversed ones are
            // reverse-complemented and unmarked, so the new assembly starts from their input
            // orientation.
            if (!seq.hasAnnotation("assembly_reverse")) {
                seqs[i] = (Sequence) seq.createObject();
            } else {
                seqs[i] = SequenceTools.getReverseComplement(seq);
                seqs[i].startNoUndoBlock();
                seqs[i].removeAnnotation("assembly_reverse");
                seqs[i].endNoUndoBlock();
            }
        }

        ReassembleContigParameters reassembleParam = new ReassembleContigParameters(getParameters());
        Algo matchAssemble = null;
        ReferenceAssembleParameters referenceParameter = new ReferenceAssembleParameters(getParameters());
        NucleotideSequence consensusRefSeq = null;
        switch (reassembleParam.reassembleMethod.get()) {
            case ASSEMBLE_SEQUENCES:
                matchAssemble = new AssembleSequencesAlgo(getApplicationContext());
                break;
            case ASSEMBLE_SEQUENCES_TO_REFERENCE:
                matchAssemble = new ReferenceAssembleAlgo(getApplicationContext());
                // The consensus is prepared as the reference. increaseUsage here is paired with
                // decreaseUsage in the finally block below.
                consensusRefSeq = (NucleotideSequence) cluster.getMainSequence().createObject();
                consensusRefSeq.removeFeatureType(FeatureTypes.CONFLICT);
                consensusRefSeq.removeFeatureType(FeatureTypes.RESOLVED_CONFLICT);
                consensusRefSeq.increaseUsage();
                referenceParameter.reference.putClcObject(consensusRefSeq);
                break;
            default:
                throw new AlgoException("Unexpected reassemble algorithm");
        }

        try {
            SimpleAlgoExecuter executer = new SimpleAlgoExecuter();
            // The inner algorithm receives this algorithm's parameters as they are and reads its
            // own interpreter from them.
            executer.executeAndThrowExceptions(matchAssemble, getParameters(), Arrays.asList(seqs), getActivity());
            // With no outputs, a message is posted and the run ends, and the finally block still
            // releases the reference.
            if (executer.getOutputObjects().isEmpty()) {
                outputHandler.postMessage("No contigs were created", this);
                return;
            }
            for (ClcObject outObject : executer.getOutputObjects()) {
                addReassemblyHistory(outObject);
                outputHandler.postOutputObjects(outObject, this);
            }
        } catch (InterruptedException ex) {
            // Interruption and AlgoException propagate unchanged, and any other exception is
            // wrapped in an AlgoException.
            throw ex;
        } catch (AlgoException ex) {
            throw ex;
        } catch (Exception ex) {
            throw new AlgoException(ex);
        } finally {
            if (consensusRefSeq != null) {
                consensusRefSeq.decreaseUsage();
            }
        }
    }

    private void addReassemblyHistory(ClcObject outObject) {

        // Clone the algorithm parameters.
        HistoryEntry previousHistory = outObject.getHistory().getConstructEntry();
        // The new entry first gets this algorithm's relevant parameters, then every parameter from
        // the inner run's construct entry, so it records both sets.
        HistoryEntry newHistoryEntry = new HistoryEntry(getName(), getApplicationContext());
        ReassembleContigParameters reassParam = new ReassembleContigParameters(getParameters());
        reassParam.enrichHistoryEntryWithRelevantParameters(newHistoryEntry);
        for (ParameterEntry parameterEntry : previousHistory.getParameterList()) {
            newHistoryEntry.addParameterEntry(parameterEntry.getParameterName(), parameterEntry.getParameterValue());
        }

        newHistoryEntry.setComment(previousHistory.getComment());
        // The entry refers to the input contig rather than to the reads passed to the inner run.
        ClcObject inputObject = getInputObjectsIterator().next();
        newHistoryEntry.addReferredObject(inputObject);

        outObject.startNoUndoBlock();
        // Clearing first leaves exactly one history entry on the output.
        outObject.getHistory().clear();
        outObject.getHistory().addEntry(newHistoryEntry);
        outObject.endNoUndoBlock();

        // Each sequence in an output list gets the same treatment, built from its own construct
        // entry.
        if (outObject instanceof SequenceList) {
            SequenceList seqList = (SequenceList) outObject;
            MovableSequenceIterator itr = seqList.getSequenceIterator();
            while (itr.hasNext()) {
                Sequence seq = itr.next();
                addReassemblyHistory(seq);
            }
        }

    }
}
