/*
 * Runs a chain of algorithms as one algorithm, feeding each step's output, through an
 * AlgoConnection, to the next step. Every step but the last writes into a fresh
 * CollectingOutputHandler; its status and messages are forwarded to the caller's handler, and its
 * outputs the next step does not take are posted as by-products. The last step writes straight to
 * the caller's handler. All steps share the pipeline's parameters and each gets an equal share of
 * its activity.
 */
package com.zalvevio.api.free.algorithm.pipeline;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoException;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.CollectingOutputHandler;
import com.zalvevio.api.base.algorithm.KnownEndIterator;
import com.zalvevio.api.base.algorithm.KnownEndIteratorProvider;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class PipeLineAlgo extends Algo {

	/**
	 * Steps in run order; the first reads the pipeline's own input.
	 */
	private List<Algo> algos;
	/**
	 * Read one per step after each step except the last, so it needs at least algos.size()-1
	 * entries or next() throws NoSuchElementException.
	 */
	private List<AlgoConnection> algoConnections;


	public PipeLineAlgo(ApplicationContext applicationContext, List<Algo> algos, List<AlgoConnection> algoConnections) {
		super(applicationContext);
		this.algos = algos;
		this.algoConnections = algoConnections;
	}
	
	/**
	 * Starts from the base defaults and restores each step's default map onto it in list order,
	 * giving one object that holds every step's parameter keys.
	 */
	@Override
	public AlgoParameters createNewDefaultParameterObject() {
		AlgoParameters algoParameters = super.createNewDefaultParameterObject();
		for (Algo algo : algos) {
			algoParameters.restoreFromMap(algo.createNewDefaultParameterObject().asMap());
		}
		return algoParameters;
	}
	
	@Override
	public void calculate(
                    OutputHandler inOutputHandler,
                    CallableExecutor objectModificationExecutor) throws AlgoException, InterruptedException {
		Iterator<Algo> iterator = algos.iterator();
		Iterator<AlgoConnection> connectionIterator = algoConnections.iterator();
		CollectingOutputHandler currentHandler = new CollectingOutputHandler();
		// Equal progress share per step, e.g. 4 steps give 0.25 each; with no steps it is Infinity
		// in double arithmetic, but the loop then never runs.
		double fraction = 1.0/algos.size();
		KnownEndIteratorProvider<? extends ClcObject> inputObjectIteratorProvider = getInputObjectsIteratorProvider();
		while (iterator.hasNext()) {
			Algo currentAlgo = iterator.next();
			currentAlgo.setActivity(getActivity().getChildActivity(fraction));
			// Every step gets the same combined parameter object built from
			// createNewDefaultParameterObject.
			currentAlgo.setParameters(getParameters());
			currentAlgo.setInputObjectsIteratorProvider(inputObjectIteratorProvider);
			// A step that has a successor is run against the collecting handler so its output can
			// be routed instead of going straight to the caller.
			if (iterator.hasNext()) {
				currentAlgo.calculate(currentHandler, objectModificationExecutor);
				postStatus(currentHandler.getLogEntries(), currentAlgo, inOutputHandler);
				postMessages(currentHandler.getMessages(), currentAlgo, inOutputHandler);
				// The connection turns this step's collected output into the next step's input
				// provider.
				inputObjectIteratorProvider = connectionIterator.next().getInputObjectIteratorProvider(currentHandler);

				// Outputs the next step does not consume are still posted, e.g. outputs [A, B, C]
				// with next input [B] post [A, C].
				List<ClcObject> byProducts = calcByProducts(inputObjectIteratorProvider, currentHandler.getOutputObjects());
				inOutputHandler.postOutputObjects(byProducts, currentAlgo);

				// A new handler keeps this step's outputs, logs and messages out of the next
				// step's.
				currentHandler = new CollectingOutputHandler();
			} else {
				// Only the last step writes straight into the caller's handler.
				currentAlgo.calculate(inOutputHandler, objectModificationExecutor);
			}
		}
	}

	private List<ClcObject> calcByProducts(KnownEndIteratorProvider<? extends ClcObject> inputObjectIteratorProvider, List<? extends ClcObject> outputObjects) {
		// Works on a copy so removing entries leaves the handler's own output list untouched.
		List<ClcObject> byProducts = new ArrayList<ClcObject>(outputObjects);
		KnownEndIterator<? extends ClcObject> iter = inputObjectIteratorProvider.iterator();
		while (iter.hasNext()) {
			ClcObject next = iter.next();
		    // List.remove(Object) drops only the first equal element, so an input seen once
		    // cancels one duplicate output.
		    byProducts.remove(next);
		}
		return byProducts;
	}

	private void postMessages(List<String> messages, Algo producer, OutputHandler handler) {
		for (String string : messages) {
			handler.postMessage(string, producer);
		}
	}

	private void postStatus(List<String> logEntries, Algo producer, OutputHandler handler) {
		for (String string : logEntries) {
			handler.postStatus(string, producer);
		}
	}

}
