/*
 * Runs one algorithm and keeps the outputs, log entries, messages and exceptions from that run for
 * later reading. Each execute call sets the parameters and activity on the algo, creates a new
 * output handler and a new exception list, and runs the algo through
 * AlgoExecutor.executeNoMultiThreading with the executor from AlgoTools.getImediateExecutor. The
 * getters read from the most recent run, so they only have results after an execute call.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.process.ProgressMeasurer;
import com.zalvevio.api.base.util.MapOfLists;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for executing an algorithm and collecting input, output,
 * errors, etc.
 */
public final class SimpleAlgoExecuter {

    /**
     * Replaced on every execute call, so the results of an earlier run are no longer reachable
     * from here.
     */
    private CollectingOutputHandler outputHandler;
    private ArrayList<Exception> exceptions;

    public void execute(final Algo algo, final AlgoParameters algoParameters, final List<? extends ClcObject> inputObjects, Activity progressMeasurer) throws InterruptedException {
        algo.setParameters(algoParameters);
        // A null activity is replaced by a new ProgressMeasurer, so the algo always receives one.
        if (progressMeasurer == null) {
            progressMeasurer = new ProgressMeasurer();
        }
        algo.setActivity(progressMeasurer);

        final KnownEndIteratorProvider<? extends ClcObject> iteratorProvider = AlgoTools.getIteratorProvider(inputObjects);

        algo.setInputObjectsIteratorProvider(iteratorProvider);
        this.outputHandler = new CollectingOutputHandler();

        this.exceptions = new ArrayList<>();
        try {
            AlgoExecutor.executeNoMultiThreading(algo, this.outputHandler, null, this.exceptions, AlgoTools.getImediateExecutor());
        } catch (final InterruptedException e) {
            // On interruption, the objects collected so far are disposed before the exception is
            // rethrown; the exception list keeps what it gathered.
            this.outputHandler.disposeObjects();
            throw e;
        }
    }

    /**
     * Same steps as execute, except that no input iterator provider is set on the algo.
     */
    public void executeChannelBased(final Algo algo, final AlgoParameters algoParameters, Activity progressMeasurer) throws InterruptedException {
        algo.setParameters(algoParameters);
        if (progressMeasurer == null) {
            progressMeasurer = new ProgressMeasurer();
        }
        algo.setActivity(progressMeasurer);

        this.outputHandler = new CollectingOutputHandler();
        this.exceptions = new ArrayList<>();
        try {
            AlgoExecutor.executeNoMultiThreading(algo, this.outputHandler, null, this.exceptions, AlgoTools.getImediateExecutor());
        } catch (final InterruptedException e) {
            this.outputHandler.disposeObjects();
            throw e;
        }
    }

    public void executeAndThrowExceptions(final Algo algo, final AlgoParameters algoParameters, final List<? extends ClcObject> inputObjects, Activity progressMeasurer) throws Exception {
        execute(algo, algoParameters, inputObjects, progressMeasurer);
        if (!this.exceptions.isEmpty()) {
            // Only the first collected exception is thrown; the rest stay available through
            // getExceptions.
            throw this.exceptions.get(0);
        }
    }

    public List<Exception> getExceptions() {
        return this.exceptions;
    }

    public List<String> getStatus() {
        return this.outputHandler.getLogEntries();
    }

    public List<String> getMessages() {
        return this.outputHandler.getMessages();
    }

    public List<? extends ClcObject> getOutputObjects() {
        return this.outputHandler.getOutputObjects();
    }

    public MapOfLists<OutputInfo, ClcObject> getOutputObjectsByInfo() {
        return this.outputHandler.getOutputObjectsByInfo();
    }
}
