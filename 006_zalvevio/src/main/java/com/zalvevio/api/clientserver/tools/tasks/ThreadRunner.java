package com.zalvevio.api.clientserver.tools.tasks;

/**
 * The thread runner is a utility class for running runnable task in a non-pool paradigm.
 */
public class ThreadRunner {

    private int activeRunnerThreads = 0;
    /**
     * Static, so the name numbering is shared by and continues across all ThreadRunner instances.
     */
    private static int runnerThreadsNaming = 1;

    /**
     * run a job in a thread.
     * 
     * @param r job to run
     */
    public void runJob(Runnable r) {
        runJob(r, "bugsubmissionThreadrunner" + runnerThreadsNaming);
        runnerThreadsNaming++;
    }

    /**
     * run a job in a thread.
     * 
     * @param r job to run
     * @param threadName name of the thread to perform the job on
     */
    public void runJob(final Runnable r, String threadName) {

        Thread t = new Thread(threadName) {
            @Override
            public void run() {
                super.run();
                try {
                    r.run();
                } finally {
                    // In finally so a job that throws is still removed from the active count.
                    changeRunStat(false);
                }
            }
        };
        // Counted before start so allJobsDone cannot report true between starting the thread and
        // the job running.
        changeRunStat(true);
        t.start();
    }

    /**
     * atomic operation for changing the number of jobs currently active
     * 
     * @param up whether to increase or decressed the count.
     */
    private synchronized void changeRunStat(boolean up) {
        if (up) {
            activeRunnerThreads++;
        } else {
            activeRunnerThreads--;
        }
    }

    /**
     * 
     * @return true if no more active jobs are running.
     */
    public boolean allJobsDone() {
        return activeRunnerThreads == 0;
    }

    /**
     * get the number of active jobs.
     * 
     * @return number of active jobs
     */
    public int numberOfactiveJobs() {
        return activeRunnerThreads;
    }

}
