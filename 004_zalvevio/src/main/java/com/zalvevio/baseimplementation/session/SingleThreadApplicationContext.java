/*
 * Completes the base context with a process manager backed by one single-thread executor, so the
 * tasks the manager submits run one at a time.
 */
package com.zalvevio.baseimplementation.session;

import com.zalvevio.api.base.process.ProcessManager;
import com.zalvevio.baseimplementation.ProcessManagerImpl;

import java.util.concurrent.Executors;

public class SingleThreadApplicationContext extends BaseApplicationContext {
      
    private final ProcessManagerImpl processManager;
    
    public SingleThreadApplicationContext() throws Exception {
        super();
        // Assigned only after super() returns, so a getProcessManager call during base
        // construction returns null.
        this.processManager = new ProcessManagerImpl(this, Executors.newSingleThreadExecutor());
    }
           
    @Override
    public ProcessManager getProcessManager() {
        return processManager;
    }
}
