/*
 * Measures wall-clock time between start and stop and prints the elapsed milliseconds to a
 * PrintStream that defaults to System.out, adding a note when a limit is exceeded.
 */
package com.zalvevio.api.base.tools;

import com.zalvevio.api.base.logging.ClcLogger;

import java.io.PrintStream;

import org.slf4j.Logger;

public class StopWatch
  {
  
  private static final Logger LOGGER = ClcLogger.getLogger(ClcLogger.Core, StopWatch.class);

  /**
   * Zero marks the watch as not running; start and stop warn through the logger when they are
   * called out of order.
   */
  protected long       before = 0;
  protected String     operation;
  protected long       limit;
  protected PrintStream out;
  
  public StopWatch()
  {
  out = System.out;
  }

  public StopWatch(PrintStream out)
    {
    this.out = out;
    }

  public void start(String msg, long limit)
    {
    this.limit = limit;
    operation = msg;
    if (before != 0L)
      LOGGER.warn("WARNING: you started StopWatch twice!");
    before = System.currentTimeMillis();
    }

  public void start(String operation)
    {
    start(operation, Long.MAX_VALUE);
    }

  public void stop()
    {
    long after = System.currentTimeMillis();
    if (before == 0L)
      LOGGER.warn("WARNING: you didn't reset StopWatch!");
    format(after);
    before = 0;
    }

  /**
   * With the single-argument start the limit is Long.MAX_VALUE, so the second line never prints.
   */
  protected void format(long after)
    {
    out.println(operation + ": " + (after - before) + " ms");
    if ((after - before) > limit)
      out.println("NB: " + operation + " took longer than the limit of " + limit + " ms");
    }
  }
