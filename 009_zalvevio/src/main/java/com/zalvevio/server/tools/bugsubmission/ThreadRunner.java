/*
 * Starts each job on its own new thread and keeps a count of jobs currently inside their run, so a
 * caller can poll allJobsDone to learn when the count is back at zero.
 */
package com.zalvevio.server.tools.bugsubmission;

public class ThreadRunner {
    private int runningJobs = 0;
    /**
     * Static, so the numbering of default thread names continues across all ThreadRunner
     * instances.
     */
    private static int jobCounter = 1;

    public void runJob(Runnable job) {
        // The current counter value is used before the increment, so the first unnamed job gets
        // the prefix plus 1 and the next gets the prefix plus 2.
        this.runJob(job, ThreadRunner.threadNamePrefix + jobCounter);
        ++jobCounter;
    }

    public void runJob(Runnable job, String name) {
        (new Thread() {
            @Override
            public void run() {
                // The anonymous Thread has no Runnable target, so super.run does nothing here.
                super.run();
                ThreadRunner.this.updateRunningJobs(true);

                try {
                    job.run();
                } finally {
                    ThreadRunner.this.updateRunningJobs(false);
                }

            }
        }).start();
    }

    /**
     * Synchronized so that increments and decrements from different job threads do not interleave
     * on the shared counter.
     */
    private synchronized void updateRunningJobs(boolean increment) {
        if (increment) {
            ++this.runningJobs;
        } else {
            --this.runningJobs;
        }
    }

    public boolean allJobsDone() {
        return this.runningJobs == 0;
    }

    private static final String threadNamePrefix;

    // XOR-decodes the string constant
    static {
        char ac[] = "".toCharArray();
        boolean flag;
        int i;

        flag = ac.length > 0;
        for (i = 0; flag; ++i) {
            int j = ac[i];

            switch (i % 5) {
            case 0:
                j ^= 109;
                break;

            case 1:
                j ^= 41;
                break;

            case 2:
                j ^= 32;
                break;

            case 3:
                j ^= 121;
                break;

            default:
                j ^= 30;
                break;
            }

            ac[i] = (char) j;
            flag = i < ac.length - 1;
        }

        threadNamePrefix = (new String(ac)).intern();
    }
}
