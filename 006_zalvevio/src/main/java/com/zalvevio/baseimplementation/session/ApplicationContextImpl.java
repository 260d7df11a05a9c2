package com.zalvevio.baseimplementation.session;

import com.zalvevio.api.base.process.ProcessManager;
import com.zalvevio.baseimplementation.process.ProcessManagerImpl;

import java.util.concurrent.Executors;

import org.apache.commons.lang3.concurrent.BasicThreadFactory;

/**
 * An implementation of ApplicationContext. Its process manager reports status
 * on a single daemon thread.
 */
public class ApplicationContextImpl extends ApplicationContextBaseImpl {

  /**
   * The process manager
   */
  private final ProcessManagerImpl processManager;

  /**
   * Create an application context.
   */
  public ApplicationContextImpl() throws Exception {
    // Daemon, so the reporter thread never keeps the JVM from exiting.
    BasicThreadFactory tf = new BasicThreadFactory.Builder()
            .namingPattern("status-reporter").daemon(true).build();
    // A single thread runs status reports one at a time, in submission order.
    processManager = new ProcessManagerImpl(this, Executors.newSingleThreadExecutor(tf));
  }

  /**
   * Get the process manager.
   *
   * @return The process manager.
   */
  public ProcessManager getProcessManager() {
    return processManager;
  }

}
