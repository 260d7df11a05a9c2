package com.zalvevio.api.clientserver.tools.tasks;

public class ThreadRunner {

    private int activeRunnerThreads = 0;
    private static int runnerThreadsNaming = 1;

    /**
     * Runs the runnable in a thread.
     * 
     * @param runnable
     *            the job to run
     */
    public void runJob(final Runnable runnable) {
        // The counter is static, so names keep rising across all ThreadRunner instances. It is
        // read for this name before it is incremented.
        runJob(runnable, "bugsubmissionThreadrunner" + runnerThreadsNaming);
        runnerThreadsNaming++;
    }

    /**
     * Runs the runnable in a thread
     * 
     * @param runnable
     *            the job to run
     * @param threadName
     *            the name of the thread
     */
    public void runJob(final Runnable runnable, String threadName) {
        Thread thread = new Thread(threadName) {
            @Override
            public void run() {
                super.run();
                try {
                    runnable.run();
                } finally {
                    // Runs in finally so the active count drops even when the job throws.
                    changeRunStat(false);
                }
            }
        };

        // Counted before start, so allJobsDone cannot report true in the gap before the new thread
        // runs.
        changeRunStat(true);
        thread.start();
    }

    private synchronized void changeRunStat(final boolean newStat) {
        if (newStat) {
            activeRunnerThreads++;
        } else {
            activeRunnerThreads--;
        }

    }

    /**
     * Return if all jobs are done
     * 
     * @return true if all job are done
     */
    public boolean allJobsDone() {
        return activeRunnerThreads == 0;
    }

    /**
     * The current number of running jobs
     * 
     * @return number of active jobs
     */
    public int numberOfactiveJobs() {
        return activeRunnerThreads;
    }

}
