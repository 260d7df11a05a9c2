/*
 * Wraps a single alglet calculation as a Callable so that an executor can run it. call passes the
 * stored parameters, temporary object manager and activity provider to the alglet. The submitting
 * code must assign the future field before await is called. await then blocks until the job
 * finishes and rethrows the exception that the job itself threw.
 */
package com.zalvevio.api.base.algorithm;

import com.zalvevio.api.base.algorithm.parameter.AlgoParameters;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

/**
 * An AlgletJob runs an alglet's calculation with the given parameters.
 */
public class AlgletJob implements Callable<Void> {

    protected final Alglet alglet;
    protected final AlgoParameters parameters;
    protected final TemporaryObjectManager tom;
    protected final ActivityProvider activityProvider;

    /**
     * Package-private and not set by the constructor; await reads it, so it must hold the
     * submitted task's future first.
     */
    Future<Void> future;

    public AlgletJob(final Alglet alglet, final AlgoParameters parameters,
	    final TemporaryObjectManager tom, final ActivityProvider activityProvider) {
	this.alglet = alglet;
	this.parameters = parameters;
	this.tom = tom;
	this.activityProvider = activityProvider;
    }

    public void await() throws InterruptedException, AlgoException {
	waitFor(future);
    }

    private static void waitFor(final Future<Void> future)
	    throws AlgoException, InterruptedException {
	try {
	    // get blocks until call finishes, and its value is always null, so only a thrown outcome
	    // matters.
	    future.get();
	} catch (final ExecutionException e) {
	    final Throwable cause = e.getCause();
	    /*
	     * Now rethrow the exceptions which are supposed to be thrown by
	     * the job.
	     */
	    if (cause instanceof InterruptedException) {
		throw (InterruptedException) cause;
	    }
	    if (cause instanceof AlgoException) {
		throw (AlgoException) cause;
	    }
	    if (cause instanceof RuntimeException) {
		throw (RuntimeException) cause;
	    }
	    if (cause instanceof Error) {
		throw (Error) cause;
	    }
	    // Reached only for a checked cause other than AlgoException or InterruptedException, which
	    // this method does not declare.
	    throw new AssertionError(e);
	}
    }

    @Override
    public Void call() throws Exception {
	alglet.calculate(parameters, tom, activityProvider);
	// A Callable<Void> has no value to return, so it returns null.
	return null;
    }
}
