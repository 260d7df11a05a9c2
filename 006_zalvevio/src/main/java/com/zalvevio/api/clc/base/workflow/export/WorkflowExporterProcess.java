/*
 * Runs a workflow export as a process that can be neither stopped nor suspended. run hands the
 * delegate a listener whose callbacks store the latest status text and progress in fields, and the
 * getters report those fields. An IOException marks the process as ended by an error and is
 * logged, and doStop is called whatever the outcome.
 */
package com.zalvevio.api.clc.base.workflow.export;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.IOException;

public class WorkflowExporterProcess extends ClcProcess {

    private int progress;
    private String status;

    private final String description;
    private final String tooltip;

    private final WorkflowExporterDelegate delegate;


    public WorkflowExporterProcess(final ApplicationContext context, final WorkflowExporterDelegate delegate, final String workflowName) {
        super(context, "Export Workflow");
        // Progress stays at -1 until the delegate reports its first value.
        this.progress = -1;
        this.delegate = delegate;
        description = "Exporting " + workflowName;
        tooltip = "Creates an installer file for " + workflowName;
    }

    @Override
    public void run() {
        try {
            delegate.invoke(new WorkflowExporterUpdateListener() {
                @Override
                public void updateStatus(String status) {
                    WorkflowExporterProcess.this.status = status;
                }

                @Override
                public void updateProgress(int progress) {
                    WorkflowExporterProcess.this.progress = progress;
                }
            });
        } catch (IOException e) {
            setTerminationReason(TerminationReason.ERROR_OCCURRED);
            ClcLogger.Workflow.error("Failed to export workflow", e);
        } finally {
            // Runs after success and after an IOException alike; any other exception still
            // propagates once doStop returns.
            doStop();
        }
    }

    @Override
    public void cleanup() {
    }

    @Override
    public int getProgress() {
        return progress;
    }

    @Override
    public String getDescription() {
        return description;
    }

    public String getDescToolTip() {
        return tooltip;
    }

    @Override
    public boolean isStoppable() {
        return false;
    }

    @Override
    public boolean isSuspendable() {
        return false;
    }

    /**
     * Returns null until the delegate has sent its first status.
     */
    public String getStatusDescription() {
        return status;
    }

}
