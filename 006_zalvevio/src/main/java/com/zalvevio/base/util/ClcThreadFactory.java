package com.zalvevio.base.util;

import com.zalvevio.api.clc.base.util.AlreadyStoppedException;
import com.zalvevio.api.clc.base.util.ClcRunnable;

import java.util.List;

/**
 * A simple application wide ClcThreadFactory used to create threads and handle lifecycle management.
 */
public interface ClcThreadFactory {
  /**
   * Will stop all living threads and complain if similar method was already called
   * 
   * @throws AlreadyStoppedException if an attempt is made to call this method twice
   */
  public void shutdown() throws AlreadyStoppedException;

  /**
   * 
   * Creates a new thread with the specified uncaught exception handler.
   * If createThread is called before shutdown has been called then the thread returned will be handled in the correct manner
   * 
   * @param task ClcRunnable that will be used as the thread task
   * @param name name of the thread
   * @param uncaughtExceptionHandler unhandled exception handler
   * @return a new thread owned by this factory
   * @throws AlreadyStoppedException if an attempt is made to call this after {@link ClcThreadFactory#shutdown()} has been called
   */
  Thread createThread(ClcRunnable task, String name, Thread.UncaughtExceptionHandler uncaughtExceptionHandler) throws AlreadyStoppedException;

  /**
   * 
   * Creates a new thread with the default uncaught exception handler.
   * If createThread is called before shutdown has been called then the thread returned will be handled in the correct manner
   * 
   * @param task Runnable that will be used as the thread task
   * @param name name of the thread
   * @return a new thread owned by this factory
   * @throws AlreadyStoppedException if an attempt is made to call this after {@link ClcThreadFactory#shutdown()} has been called
   */
  Thread createThread(ClcRunnable task, String name) throws AlreadyStoppedException;

  /**
   * Creates a new thread which will automatically restart when crashing with an uncaught exception.
   * The thread will restart with the same name followed by a start counter, after a doubling backoff of at most 60 s.
   * <p>
   * If createThread is called before shutdown has been called then the thread returned will be handled in the correct manner
   * 
   * @param task Runnable that will be used as the thread task
   * @param name name of the thread
   * @return a new thread owned by this factory
   * @throws AlreadyStoppedException if an attempt is made to call this after {@link ClcThreadFactory#shutdown()} has been called
   */
  Thread createThread(ClcRunnable task, String name, boolean automaticRestart) throws AlreadyStoppedException;

  /**
   * Get all threads that has crashed since the process started, and been taken down by the default uncaught exception handler.
   */
  public List<DeadThread> getDeadThreads();
}
