/*
 * Measures the wall-clock time of a named task. start records the time and marks the timer
 * running, and stop requires a running timer and returns the elapsed milliseconds. finish stops
 * and, when enabled, prints through report, prefixing "!!! " when the seconds exceed the
 * threshold; for example, 1500 ms gives 1.5 s, which is over the default 1.0.
 */
package com.zalvevio.main.base.algo.experiment;

/**
 * Utility class for timing tasks
 */
public class TaskTimer {

  private double threshold = 1.0d; //Report with alert if more than this number of seconds
  private String taskName;
  private boolean enabled = true;
  private long startTime = -1;
  private long endTime = -1;
  private boolean running = false;

  public TaskTimer(boolean enabled) {
    this.enabled = enabled;
  }

  public TaskTimer(boolean enabled, double threshold) {
    this.enabled = enabled;
    this.threshold = threshold;
  }

  public void start(String taskName) {
    startTime = System.currentTimeMillis();
    endTime = -1;
    this.taskName = taskName;
    running = true;
  }

  public long stop() {
    if(!running) {
      // A second stop without a new start throws, because running is cleared on the first stop.
      throw new IllegalArgumentException("The timer for task: <" + taskName + "> cannot be finished before it has been started. ");
    }
    endTime = System.currentTimeMillis();
    running = false;
    return (endTime - startTime);
  }

  public void report() {
    // Converts the milliseconds of the last start and stop pair to seconds before comparing with
    // the threshold.
    double duration = (endTime - startTime) / 1000.0;
    System.out.println((duration > threshold ? "!!! " : "") + taskName + " took " + duration + " seconds ");

  }

  public void finish() {
    stop();
    if(enabled) {
      report();
    }
  }

  public void setThreshold(double threshold) {
    this.threshold = threshold;
  }

  public void setTaskName(String taskName) {
    this.taskName = taskName;
  }

  public void enable() {
    this.enabled = true;
  }

  public void disable() {
    this.enabled = false;
  }
}
