/*
 * Maps a count of completed steps onto an Activity's progress between a starting offset and an
 * upper share kept back for later work, and passes stop, suspend and label calls straight to that
 * activity. The counter is an AtomicLong, so steps may be reported from several threads. finish()
 * demands that exactly the announced number of steps was reported before it sets progress to 1.0.
 */
package com.zalvevio.genomics.base.algo.peakshape.tools;

import com.zalvevio.api.base.process.Activity;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Class for helping users track progress and check for stop
 */
public class ProgressTracker {

   private final Activity activity;
   private final AtomicLong completedSteps;
   private final double baseProgress;
   private final double stepSize;
   private final long totalSteps;

   public ProgressTracker(Activity activity, long totalSteps) {
      this(activity, totalSteps, 0.0, 0.0);
   }

   public ProgressTracker(final Activity activity, final long totalSteps,
                          final double baseProgress, final double reservedProgress) {
      // Both fractions must be non-negative and sum to at most 1, and the step count must not be
      // negative.
      if (baseProgress < 0.0 || reservedProgress < 0.0 || baseProgress + reservedProgress > 1.0 || totalSteps < 0l) {
         throw new IllegalArgumentException();
      }
      this.activity = activity;
      this.totalSteps = totalSteps;
      this.baseProgress = baseProgress;
      // For example, base 0.2, reserved 0.3 and 10 steps give 0.05 per step, so progress reaches
      // 0.7 after all 10 and leaves 0.3 for finish.
      this.stepSize = (1.0 - baseProgress - reservedProgress) / totalSteps;
      this.completedSteps = new AtomicLong(0l);
      // Progress is published at once, so the activity shows the base offset before any step.
      this.activity.setProgress(this.baseProgress);
   }

   public void step() {
      updateProgress(completedSteps.incrementAndGet());
   }

   public void advance(final long steps) {
      updateProgress(completedSteps.addAndGet(steps));
   }

   public void stepAndCheck() throws InterruptedException {
      updateProgress(completedSteps.incrementAndGet());
      checkStop();
   }

   public void advanceAndCheck(final long steps) throws InterruptedException {
      updateProgress(completedSteps.addAndGet(steps));
      checkStop();
   }

   /**
    * Overwrites the counter, so progress can move backwards as well as forwards.
    */
   public void setCompleted(final long completed) {
      completedSteps.set(completed);
      updateProgress(completed);
   }

   private final void updateProgress(long completed) {
      // The value is not clamped, so counting past totalSteps pushes progress beyond 1 minus the
      // reserved share.
      final double progress = baseProgress + stepSize * completed;
      activity.setProgress(progress);
   }

   public final void finish() {
      // For example, 9 of 10 steps throws here instead of jumping to 1.0.
      if (completedSteps.get() != totalSteps) {
         throw new IllegalStateException(String.format("Expected %d steps but %d were performed", totalSteps, completedSteps.get()));
      }
      activity.setProgress(1.0);
   }

   public double getProgress() {
      return activity.getProgress();
   }

   public void stop() {
      this.activity.stopProcess();
   }

   public boolean isSuspended() {
      return this.activity.isSuspended();
   }

   public void setSuspended(boolean newState) {
      this.activity.setSuspended(newState);
   }

   public boolean shouldStop() {
      return this.activity.shouldStop();
   }

   public void checkStop() throws InterruptedException {
      this.activity.checkStop();
   }

   public void setCurrentActivity(String currentActivity) {
      this.activity.setCurrentActivity(currentActivity);
   }

   public String getCurrentActivity() {
      return this.activity.getCurrentActivity();
   }
}
