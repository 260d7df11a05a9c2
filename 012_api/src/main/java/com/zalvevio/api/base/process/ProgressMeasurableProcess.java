package com.zalvevio.api.base.process;

import com.zalvevio.api.base.session.ApplicationContext;

/**
 * Progress, status, stop and suspend all go through one ProgressMeasurer, which is handed to the
 * work runnable.
 */
public abstract class ProgressMeasurableProcess extends ClcProcess {

    private final Activity progressMeasurer = new ProgressMeasurer();

    /**
     * Create a process.
     */
    public ProgressMeasurableProcess(ApplicationContext applicationContext) {
        super(applicationContext);
    }

    /**
     * Gets the progress from the internal ProgressMeasurer interface
     *
     * @return Progress in percent, or -1 if unknown
     */
    public final int getProgress() {
        double p = progressMeasurer.getProgress();
        if (Double.isNaN(p)) {
            return -1;
        }
        // The fraction is scaled and truncated, so 0.999 reports 99, not 100. A NaN fraction
        // reports -1 instead.
        return (int) (p * 100);
    }

    public boolean isStoppable() {
        return true;
    }

    public boolean isSuspendable() {
        return true;
    }

    public final String getStatusDescription() {
        return progressMeasurer.getCurrentActivity();
    }

    public final void doStop() {
        super.doStop();
        progressMeasurer.stopProcess();
    }

    public final void doResume() {
        super.doResume();
        progressMeasurer.setSuspended(false);
    }

    public final void doSuspend() {
        super.doSuspend();
        progressMeasurer.setSuspended(true);
    }

    /**
     * doStop runs only after the runnable returns normally. If the runnable throws, doStop is
     * skipped.
     */
    public final void run() {
        super.run();
        Runnable runnable = createRunnable(progressMeasurer);
        runnable.run();
        doStop();
    }


    /**
     * Construct the Runnable class which actually does the work, given the appropriate Activity.
     * Implemented by subclasses
     *
     * @param afterRunner The activity which should be used as progress measurer throughout
     *                    the work
     * @return The Runnable
     */
    protected abstract Runnable createRunnable(Activity afterRunner);
}
