/*
 * Implements CallableExecutor as a no-op that never invokes the callable and always returns null.
 */
package com.zalvevio.api.base.algorithm;

import java.util.concurrent.Callable;

public class NullCallableExecutor implements CallableExecutor {

    /**
     * The class has no state, so one shared instance can serve all callers.
     */
    public static final NullCallableExecutor INSTANCE = new NullCallableExecutor();

    @Override
    public Object execute(Callable<Object> callable) throws AlgoException, InterruptedException {
        return null;
    }

}
