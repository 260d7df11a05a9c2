/*
 * Snapshot of a process after it ends. The constructor copies the icon, description, tooltip,
 * status text, progress, termination reason and message, and start time from the original, and
 * adds " (Terminated)" to its name. The getters return those copies. It always reports itself done
 * and not suspended, and it can be neither stopped nor suspended.
 */
package com.zalvevio.api.base.process;

import com.zalvevio.api.base.session.ApplicationContext;

public class TerminatedProcess extends ClcProcess {

    private final String description;
    private final String tooltip;

    private final String throughPut;
    private final int progress;

    public TerminatedProcess(ClcProcess originalProcess, ApplicationContext applicationContext) {
        super(applicationContext, originalProcess.getName() + " (Terminated)");
        setIcon(originalProcess.getIcon());
        this.description = originalProcess.getDescription();
        this.tooltip = originalProcess.getDescToolTip();
        // The original's status text is stored in throughPut and returned unchanged by
        // getStatusDescription.
        this.throughPut = originalProcess.getStatusDescription();
        // Progress is copied as an int; for example, a ProgressMeasurableProcess with unknown
        // (NaN) progress reports -1, and that value is kept.
        this.progress = originalProcess.getProgress();
        setTerminationReason(originalProcess.getTerminatedReason(), originalProcess.getTerminationMessage());
        setStartTime(originalProcess.getStartTime());
    }

    public final int getProgress() {
        return this.progress;
    }

    public String getDescription() {
        return this.description;
    }

    public String getDescToolTip() {
        return this.tooltip;
    }

    public boolean isStoppable() {
        return false;
    }

    public boolean isSuspendable() {
        return false;
    }

    /**
     * A terminated process has no resources to free.
     */
    @Override
    public void cleanup() {
    }

    /**
     * A terminated process has always done all its work.
     *
     * @return true
     */
    public final boolean isDone() {
        return true;
    }

    public boolean isSuspended() {
        return false;
    }

    public String getStatusDescription() {
        return this.throughPut;
    }
}
