package com.zalvevio.base.util;

import java.time.LocalDateTime;

/**
 * Used with {@link ClcThreadFactory} to hold data about why a thread stopped running
 */
public final class DeadThread {
  /**
   * Taken on construction, which is when the crash is recorded. It is local time without a zone.
   */
  private final LocalDateTime timeOfCrash = LocalDateTime.now();
  private final String threadName;
  private final Throwable throwable;

  public DeadThread(String threadName, Throwable throwable) {
    this.threadName = threadName;
    this.throwable = throwable;
  }

  /**
   * @return the timeOfCrash
   */
  public LocalDateTime getTimeOfCrash() {
    return timeOfCrash;
  }

  /**
   * @return the threadName
   */
  public String getThreadName() {
    return threadName;
  }

  /**
   * @return the throwable
   */
  public Throwable getThrowable() {
    return throwable;
  }
}
