/*
 * Creates threads for ClcRunnable tasks and keeps each one in a synchronized set until its
 * runnable ends, so that shutdown can interrupt and join whatever is still alive. Threads are
 * returned unstarted and the caller starts them; only a restart started from the crash handler
 * starts its own thread. Crashes are recorded as DeadThread entries by the default handler. The
 * restart handler also waits out a backoff and then builds a replacement with the same task.
 * Shutdown and restart both lock on the stop flag, so a replacement is either created before
 * shutdown takes its snapshot or not created at all.
 */
package com.zalvevio.base.util;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.clc.base.util.AlreadyStoppedException;
import com.zalvevio.api.clc.base.util.ClcRunnable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;

import org.slf4j.Logger;

final class ClcThreadFactoryImpl implements ClcThreadFactory {
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, ClcThreadFactoryImpl.class);

  /**
   * Shutdown marker, read by every task through the stopper control and used as the lock shared by
   * shutdown and the restart handler.
   */
  private final AtomicBoolean stop = new AtomicBoolean(false);
  private final Threads threads = new Threads();
  private final Thread.UncaughtExceptionHandler clcDefaultUncaughtExceptionHandler = new DefaultUncaughtExceptionHandler();
  private final UncaughtExceptions uncaughtExceptions = new UncaughtExceptions();

  @Override
  public void shutdown() throws AlreadyStoppedException {
    synchronized (stop) {
      // getAndSet lets only the first call pass; any later call throws.
      if (stop.getAndSet(true))
        throw new AlreadyStoppedException("Shutdown has already been called!");

      // Get a snapshot of all threads *after* we set the stop-flag.
      Set<Thread> snapshot = threads.getSnapshot();

      // Notify all threads that they should stop.
      for (Thread thread : snapshot) {
        LOGGER.debug("Interrupting thread '" + thread.getName() + "'...");
        thread.interrupt();
      }

      // Absolute deadline: wait at most 10 s. in total for the threads to shut down.
      long deadline = System.currentTimeMillis() + 10_000;

      // Wait for the threads to shutdown (the snapshot contains only threads created before the stop flag was set).
      for (Thread thread : snapshot) {
        // The 10 s budget is shared by all joins: if the first join used 7 s, the next one waits
        // at most 3 s.
        long waitTime = deadline - System.currentTimeMillis();
        // join(0) would wait forever, so once the deadline has passed each remaining thread still
        // gets a 1 ms join rather than 0.
        if (waitTime < 1)
          waitTime = 1; // No un-waited threads.
        try {
          thread.join(waitTime);
          if (thread.isAlive())
            LOGGER.warn("Thread '" + thread.getName() + "' did NOT end in a timely manner!");
        } catch (InterruptedException e) {
          LOGGER.warn("Join interrupted (" + thread.getName() + ")");
          // Continue waiting for the other threads too.
        }
      }

    }
  }

  @Override
  public Thread createThread(ClcRunnable task, String name, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) throws AlreadyStoppedException {
    return createThread(task, name, uncaughtExceptionHandler, null);
  }

  @Override
  public Thread createThread(ClcRunnable task, String name) throws AlreadyStoppedException {
    return createThread(task, name, null);
  }

  @Override
  public Thread createThread(ClcRunnable task, String name, boolean automaticRestart) throws AlreadyStoppedException {
    // Restart state is kept per task and base name; the first thread gets the suffix " #1".
    AutoRestartData autoRestartData = new AutoRestartData(task, name);
    Thread thread = createThread(task, name, null, autoRestartData);
    return thread;
  }

  private Thread createThread(ClcRunnable task, String name, Thread.UncaughtExceptionHandler uncaughtExceptionHandler, AutoRestartData autoRestartData)
      throws AlreadyStoppedException {
    // Fails fast once shutdown has started, so no new thread enters the set.
    if (stop.get())
      throw new AlreadyStoppedException("This thread factory has already been stopped");

    String nameForThread = name;
    Thread.UncaughtExceptionHandler exceptionHandler = uncaughtExceptionHandler;
    // A handler passed in by the caller takes priority; restart data and its name suffix are used
    // only when no handler is given.
    if (uncaughtExceptionHandler == null) {
      if (autoRestartData != null) {
        exceptionHandler = new UncaughtExceptionRestartHandler(autoRestartData);
        // The suffix is the start count, so after two restarts a thread named "worker" runs as
        // "worker #3".
        nameForThread = nameForThread + " #" + autoRestartData.getNumberOfRestarts();
      } else {
        exceptionHandler = clcDefaultUncaughtExceptionHandler;
      }
    }

    // The thread is registered before it returns, so shutdown can interrupt it even if it has not
    // started yet.
    Thread thread = new Thread(this.createRunnable(task), nameForThread);
    thread.setUncaughtExceptionHandler(exceptionHandler);
    threads.add(thread);
    return thread;
  }

  @Override
  public List<DeadThread> getDeadThreads() {
    return uncaughtExceptions.getAll();
  }

  private void remove(Thread thread) {
    threads.remove(thread);
  }

  private static final class UncaughtExceptions {
    private List<DeadThread> deadThreads = Collections.synchronizedList(new ArrayList<>());

    public UncaughtExceptions() {
    }

    public void add(String name, Throwable throwable) {
      deadThreads.add(new DeadThread(name, throwable));
    }

    public List<DeadThread> getAll() {
      // Copying while holding the list's monitor gives callers a stable list while other threads
      // keep adding crashes.
      synchronized (deadThreads) {
        return new ArrayList<>(deadThreads);
      }
    }
  }

  private static final class Threads {
    private Set<Thread> container = Collections.synchronizedSet(new HashSet<Thread>());

    private void add(Thread thread) {
      container.add(thread);
    }

    private void remove(Thread thread) {
      container.remove(thread);
    }

    private Set<Thread> getSnapshot() {
      // Iterating a synchronized set requires holding its monitor, so the copy is made under that
      // lock.
      synchronized (container) {
        return new HashSet<>(container);
      }
    }
  }

  private static class AutoRestartData {
    private ClcRunnable runnable;
    /**
     * Milliseconds to sleep before the next restart; the handler doubles it after each restart.
     */
    private int backoff = 1000;
    private int numberOfThreadStarts = 1;
    private final String name;

    public AutoRestartData(ClcRunnable runnable, String name) {
      this.runnable = runnable;
      this.name = name;
    }

    public ClcRunnable getClcRunnable() {
      return runnable;
    }

    public void setBackoff(int backoff) {
      this.backoff = backoff;
    }

    public int getBackoff() {
      return backoff;
    }

    public int getNumberOfRestarts() {
      return numberOfThreadStarts;
    }

    public void incrementNumberOfThreadStarts() {
      numberOfThreadStarts++;
    }

    public String getName() {
      return name;
    }
  }

  private class DefaultUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
      uncaughtExceptions.add(thread.getName(), exception);
      LOGGER.warn("Uncaught Exception in thread '" + thread.getName() + "'", exception);
    }
  }

  private class UncaughtExceptionRestartHandler extends DefaultUncaughtExceptionHandler {
    private AutoRestartData autoRestartData;

    public UncaughtExceptionRestartHandler(AutoRestartData autoRestartData) {
      super();
      this.autoRestartData = autoRestartData;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable exception) {
      // The crash is recorded and logged first, even when no restart follows.
      super.uncaughtException(thread, exception);
      // Fast path, first peek to see if we are in shutdown.
      if (stop.get()) {
        LOGGER.info("Shutdown has been called, will not try to restart thread");
        return;
      }
      // Go to sleep for the current backoff time. If shutdown is triggered while we sleep, that is ok. Deal with it later.
      int sleep = Integer.min(autoRestartData.getBackoff(), 60 * 1000);
      LOGGER.info("Restarting thread '" + thread.getName() + "' after " + sleep + " ms backoff");
      try {
        Thread.sleep(sleep);
      } catch (InterruptedException e) {
        // We just slept, but it doesn't matter. The important thing is what the stop flag says...
      }
      // Holding the stop lock means either shutdown has already run and nothing restarts, or
      // shutdown waits until the new thread is in the set and can interrupt it.
      synchronized (stop) {
        if (stop.get()) {
          // The 'shutdown' method was called while this thread was sleeping. So don't restart anything.
          LOGGER.info("Shutdown has been called, will not try to restart thread");
        } else {
          // Increase backoff
          sleep *= 2;
          autoRestartData.setBackoff(sleep);
          autoRestartData.incrementNumberOfThreadStarts();
          // Continue to create thread
          LOGGER.info("Restarting thread '" + thread.getName() + "'");
          try {
            // The same AutoRestartData is reused, so the backoff and start count carry over from
            // one restart to the next.
            Thread newThread = createThread(autoRestartData.getClcRunnable(), autoRestartData.getName(), null, autoRestartData);
            newThread.start();
          } catch (AlreadyStoppedException e) {
            LOGGER.warn("The thread factory has already been stopped, the thread will not be restarted", e);
          }
        }
      }
    }
  }

  /**
   * Passed to every task so it can poll the factory's stop flag.
   */
  ClcRunnable.Control stopper = new ClcRunnable.Control(new BooleanSupplier() {
    @Override
    public boolean getAsBoolean() {
      return stop.get();
    }
  });

  private Runnable createRunnable(ClcRunnable task) {
    return new Runnable() {
      @Override
      public void run() {
        try {
          // A thread started after shutdown skips its task entirely.
          if (!stop.get())
            task.run(stopper);
        } catch (InterruptedException e) {
        } finally {
          LOGGER.debug("Thread '" + Thread.currentThread().getName() + "' is running out");
          // Runs on every exit, including uncaught exceptions, so only live threads stay in the
          // set.
          remove(Thread.currentThread());
        }
      }
    };
  }
}
