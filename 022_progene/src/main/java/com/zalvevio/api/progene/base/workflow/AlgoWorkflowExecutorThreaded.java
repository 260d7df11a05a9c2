/*
 * Runs one Algo as a thread-based workflow element job and reports its progress and errors.
 * startJob links the job's activity to the algo, sets every "resources-key-available-threads"
 * parameter to the processor count, then executes the algo through AlgoExecutor with a handler
 * that prefixes output with the element name. Errors thrown during execution and errors collected
 * by the executor are all posted, logged and added as job failures, and the job is marked
 * successful only when there are none. setCallableExecutor must be called before startJob for its
 * executor to be used, otherwise null is passed on.
 */
package com.zalvevio.api.progene.base.workflow;

import com.zalvevio.api.base.algorithm.Algo;
import com.zalvevio.api.base.algorithm.AlgoExecutor;
import com.zalvevio.api.base.algorithm.CallableExecutor;
import com.zalvevio.api.base.algorithm.OutputHandler;
import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;
import com.zalvevio.api.base.algorithm.parameter.HideAlgoFromCommandLineTools;
import com.zalvevio.api.base.algorithm.parameter.keys.Key;
import com.zalvevio.api.base.algorithm.parameter.keys.Keys;
import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.CreateList;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.execution.ThreadBasedElementExecutor;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowElementJob;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowElementWiring;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowWiring;
import com.zalvevio.api.clc.base.workflow.metadata.WorkflowAlgoPreProcessorBase;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.Collection;
import java.util.List;

final class AlgoWorkflowExecutorThreaded extends ThreadBasedElementExecutor<ClcObject> {
	private CallableExecutor callableExecutor;
	private final OutputHandler outputHandler;
	private final Algo algo;

	AlgoWorkflowExecutorThreaded(Algo algo, OutputHandler outputHandler, WorkflowWiring<ClcObject> wiring, WorkflowElementWiring<ClcObject> elementWiring) {
		super(wiring, elementWiring);
		this.algo = algo;
		this.outputHandler = outputHandler;
	}

	void setCallableExecutor(CallableExecutor callableExecutor) {
		this.callableExecutor = callableExecutor;
	}

	/**
	 * Posts and logs the failure, then records it as an IllegalStateException that wraps the cause
	 * and names the element.
	 */
	@Override
	protected void handleInitializationException(WorkflowElementJob job, Exception e, WorkflowElement element)
			throws Exception {
		FormattedOutputHandler formattedHandler = new FormattedOutputHandler(outputHandler, element.getName());
		formattedHandler.postStatus("Error: " + e.getClass().getName() + ": " + e.getMessage(), algo);
		ClcLogger.Workflow.error("Error initializing workflow element \""
				+ element.getName() + "\"", e);
		job.addFailure(new IllegalStateException("Error initializing workflow element \""
				+ element.getName() + "\": " + e.getMessage(), e));
	}

	@Override
	protected void startJob(WorkflowElementJob job,
			WorkflowElement element) throws Exception {
		String name = element.getName();

		Activity activity = job.getActivity();
		// Without a job activity the algo's own activity is left in place.
		if (activity != null) {
			algo.setActivity(new WorkflowActivity(activity, name));
			activity.setCurrentActivity("Executing " + name);
		}

		List<Throwable> exceptions = CreateList.of();
		List<Exception> algoExceptions = CreateList.of();
		FormattedOutputHandler formattedHandler = new FormattedOutputHandler(
				outputHandler, name);
		try {
			if (!(algo instanceof HideAlgoFromCommandLineTools)) {
				formattedHandler.postStatus(name + " started.", algo);
			}
			AlgoParameters parameters = algo.getParameters();
			Collection<Key<?>> allKeys = Keys.getAllKeys(algo, parameters);
			// Every key with this key name gets the count, for example 8 on an eight-processor
			// machine.
			for (Key<?> key : allKeys) {
				if (key.getKey().equals("resources-key-available-threads")) {
					parameters.getIntegerParameter(key.getUniqueKey()).setValue(Runtime.getRuntime().availableProcessors());
				}
			}
			AlgoExecutor.execute(algo, formattedHandler, null, algoExceptions, callableExecutor);
		} catch (InterruptedException e) {
			//Stopped job
		} catch (Throwable t) {
			// An InterruptedException is caught above without being recorded, so a stopped job
			// with no collected algo errors counts as finished and successful.
			exceptions.add(t);
		} finally {
			// Runs in finally, so preprocessing is cleared after success, failure or interrupt
			// alike.
			WorkflowAlgoPreProcessorBase.clearPreprocessing(algo);
			// Collected algo errors are merged with thrown ones so both kinds are reported the
			// same way.
			exceptions.addAll(algoExceptions);
			for (Throwable exception:exceptions) {
				formattedHandler.postStatus("Error: " + exception.getClass().getName() + ": " + exception.getMessage(),algo);
				ClcLogger.Workflow.error("Error executing action in workflow " + element, exception);
				job.addFailure(exception);
			}
			if (exceptions.isEmpty()) {
				if (!(algo instanceof HideAlgoFromCommandLineTools)) {
					formattedHandler.postStatus(name + " finished.", algo);
				}
			} else {
				formattedHandler.postStatus(name + " finished abnormally.", algo);
			}
			if (exceptions.isEmpty()) {
				job.setSuccessful(true);
				algo.getActivity().setProgress(1);
			}
		}
	}

	@Override
	public void stop() {
		// thread is inherited from ThreadBasedElementExecutor; when it is null, stop does nothing.
		if (thread != null) {
			algo.getActivity().stopProcess();
			thread.interrupt();
		}
	}
}
