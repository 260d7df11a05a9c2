/*
 * Combines completed work with a discounted in-progress estimate into a percentage of the total
 * that does not go down between calls.
 */
package com.zalvevio.baseimplementation;

public class ProgressTracker {
	private long total;
	private long completed;
	private long estimated;
	private int maxPercent;

	public ProgressTracker(final long total) {
		this.total = total;
	}

	/**
	 * Estimate the current progress expressed in completed so far.
	 * 
	 * @param currentProgress
	 *            the current progress
	 */
	public synchronized void estimateProgress(final long currentProgress) {
		// Counts only 70 percent of the reported progress, so 1000 becomes 700, and each call
		// replaces the previous estimate.
		this.estimated = (long) (0.7 * currentProgress);
	}

	public synchronized void addCompleted(final long newCompleted) {
	    this.completed += newCompleted;
	    // The in-progress estimate is cleared once its work is added as completed.
	    estimated = 0;
	}

	public synchronized int getPercent() {
		int percent = (int) Math.min(100., Math.max(0., (completed + (float) estimated) / total * 100.));
		// The result is clamped to 0..100, and the highest percentage seen so far is returned.
		maxPercent = Math.max(maxPercent, percent);
		return maxPercent;
	}

	public void addTotal(long contentLength) {
		this.total += contentLength;
	}
}
