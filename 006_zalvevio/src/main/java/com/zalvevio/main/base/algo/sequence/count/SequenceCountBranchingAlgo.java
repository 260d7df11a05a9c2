/*
 * Routes each input sequence list to a Pass or a Fail output by comparing its number of sequences
 * with a configured count under a configured operator. The constructor registers one input and the
 * two outputs; calculate then reads all inputs, takes the operator and count from
 * SequenceCountBranchingParameters, splits the lists into two collections and posts each non-empty
 * collection through BranchingAlgoTools. The collections hold the input list objects themselves,
 * so no new list is built here.
 */
package com.zalvevio.main.base.algo.sequence.count;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.ChannelDescription;
import com.zalvevio.api.base.algorithm.OutputChannel;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.clc.base.workflow.control.branch.BranchingAlgoMarker;
import com.zalvevio.api.clc.base.workflow.control.branch.BranchingAlgoTools;
import com.zalvevio.api.clc.base.workflow.passthrough.PassThroughAlgoMarker;
import com.zalvevio.api.free.datatypes.bioinformatics.sequence.list.SequenceList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The sequence count branching routes sequence lists based on each sequence list's number of sequences.
 *
 * A sequence list <i>satisfies</i> a sequence count condition if the following holds:
 * <pre>
 *     |s| <i>operator</i> <i>count</i>
 * </pre>
 * where |s| is the number of sequences in the sequence list,
 * <i>operator</i> is the configured comparison and
 * <i>count</i> the configured reference count
 *
 */
public class SequenceCountBranchingAlgo extends Algo implements BranchingAlgoMarker, PassThroughAlgoMarker {
		
    public static long algoVersionUID = 743766721938L;
    public static final String ID = "sequence_count_branch";

    public static final String NAME = "Branch on Sequence Count";
    public static final double VERSION = 1.0;

    public static final Class<SequenceList> CHANNEL_CLASS = SequenceList.class;

    public static final String INPUT_NAME = "Sequences";
    public static final ChannelDescription<SequenceList> INPUT = ChannelDescription.create(INPUT_NAME, CHANNEL_CLASS, "sequences-input");

    public static final String PASS_NAME = "Pass";
    public static final ChannelDescription<SequenceList> PASS_OUTPUT = ChannelDescription.create(PASS_NAME, CHANNEL_CLASS, "pass-output");
    public static final String FAIL_NAME = "Fail";
    public static final ChannelDescription<SequenceList> FAIL_OUTPUT = ChannelDescription.create(FAIL_NAME, CHANNEL_CLASS, "fail-output");

    /**
     * The pass and fail descriptions registered here are used again in calculate to look the same
     * channels up.
     */
    public SequenceCountBranchingAlgo(ApplicationContext applicationContext) {
        super(applicationContext);
        addInputChannel(INPUT.createDefaultInputChannel());
        addOutputChannel(PASS_OUTPUT.createDefaultOutputChannel());
        addOutputChannel(FAIL_OUTPUT.createDefaultOutputChannel());
    }

    @Override
    public String getClassKey() {
        return ID;
    }

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public double getVersion() {
        return VERSION;
    }

    @Override
    protected SequenceCountBranchingParameters getInterpreter(AlgoParameters parameters) {
        return new SequenceCountBranchingParameters(parameters);
    }

    @Override
    public void calculate(OutputHandler handler, CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
        final List<SequenceList> inputs = getInputs(CHANNEL_CLASS);

        // Operator and threshold are read once, so every input list in this run is judged by the
        // same condition.
        final SequenceCountBranchingParameters params = getInterpreter(getParameters());
        final SequenceCountBranchingParameters.Operator operator = params.operator.get();
        final long threshold = params.count.get();
        final Collection<SequenceList> passed = new ArrayList<>();
        final Collection<SequenceList> failed = new ArrayList<>();
        // Each input lands in exactly one of the two collections, and each collection keeps the
        // input order.
        for (SequenceList sequenceList : inputs) {
            // size() is an int and widens to long for the comparison against the configured count.
            final int count = sequenceList.size();
            // With the defaults GREATER_EQUALS and 1, a list of 3 sequences gives 3 >= 1 and goes
            // to Pass, while an empty list gives 0 >= 1 and goes to Fail.
            if (operator.satisfies(count, threshold)) {
                passed.add(sequenceList);
            } else {
                failed.add(sequenceList);
            }
        }

        // A branch with no lists gets no postOutput call at all, so an empty Pass or Fail
        // collection is never posted.
        if (passed.size() > 0) {
            final OutputChannel<SequenceList> passOutputChannel = getOutputChannel(PASS_OUTPUT);
            BranchingAlgoTools.postOutput(passOutputChannel, passed);
        }
        if (failed.size() > 0) {
            final OutputChannel<SequenceList> failOutputChannel = getOutputChannel(FAIL_OUTPUT);
            BranchingAlgoTools.postOutput(failOutputChannel, failed);
        }
    }
}
