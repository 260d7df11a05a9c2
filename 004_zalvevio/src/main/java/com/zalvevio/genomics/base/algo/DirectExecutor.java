/*
 * Runs each command on the calling thread before execute returns.
 */
package com.zalvevio.genomics.base.algo;

import java.util.concurrent.Executor;

class DirectExecutor implements Executor {
    
    @Override
    public void execute(Runnable command) {
        command.run();
    }
    
}
