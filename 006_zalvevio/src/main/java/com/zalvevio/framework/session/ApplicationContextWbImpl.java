/*
 * Extends the base application context with a process manager whose executor posts every task to
 * the Swing event dispatch thread.
 */
package com.zalvevio.framework.session;

import com.zalvevio.api.base.process.ProcessManager;
import com.zalvevio.baseimplementation.process.ProcessManagerImpl;
import com.zalvevio.baseimplementation.session.ApplicationContextBaseImpl;

import java.util.concurrent.Executor;

import javax.swing.SwingUtilities;

public class ApplicationContextWbImpl extends ApplicationContextBaseImpl {
  private final ProcessManager processManager;

  public ApplicationContextWbImpl() throws Exception {
    processManager = new ProcessManagerImpl(this, new SwingExecutor());
  }

  @Override
  public ProcessManager getProcessManager() {
    return processManager;
  }

  /**
   * invokeLater queues the command and returns at once, so commands run later on the event thread
   * in submission order, never on the caller's thread.
   */
  private static final class SwingExecutor implements Executor {
    @Override
    public void execute(Runnable command) {
      SwingUtilities.invokeLater(command);
    }
  }
}
