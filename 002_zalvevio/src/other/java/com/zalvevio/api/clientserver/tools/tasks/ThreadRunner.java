/*
 * Runs each job on its own thread and counts jobs still executing; allJobsDone is true once that
 * count is zero.
 */
package com.zalvevio.api.clientserver.tools.tasks;

public class ThreadRunner {

	private int activeRunnerThreads = 0;
	private static int runnerThreadsNaming = 1;

	public void runJob(Runnable job) {
		runJob(job, "bugsubmissionThreadrunner" + runnerThreadsNaming);
		runnerThreadsNaming++;
	}

	public void runJob(final Runnable job, final String name) {
		Thread thread = new Thread() {
			@Override
			public void run() {
				super.run();
				// The job is counted only once its thread runs, so allJobsDone may still be true
				// right after runJob returns.
				changeRunStat(true);
				try {
					job.run();
				} finally {
					changeRunStat(false);
				}
			}
		};
		thread.setName(name);
		thread.start();
	}

	private synchronized void changeRunStat(boolean running) {
		if (running) {
			activeRunnerThreads++;
		} else {
			activeRunnerThreads--;
		}
	}

	public boolean allJobsDone() {
		return activeRunnerThreads == 0;
	}
}
