package com.zalvevio.api.base.algorithm;

import java.util.concurrent.Callable;

/**
 * Runs a callable in the way the caller's context requires (for example on the event dispatch
 * thread, where objects are modified) and returns its result.
 */
public interface CallableExecutor {

	Object execute(Callable<Object> callable) throws AlgoException, InterruptedException;

}
