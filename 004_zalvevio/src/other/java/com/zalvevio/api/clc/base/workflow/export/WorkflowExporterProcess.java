/*
 * Runs a workflow export as a process. run calls the delegate once, with a listener that copies
 * each status text and progress value into this object's fields, and getStatusDescription and
 * getProgress read them back. An IOException marks the process as ended by an error and is logged.
 * doStop runs in the finally block, whether the export succeeds or fails.
 */
package com.zalvevio.api.clc.base.workflow.export;

import com.zalvevio.api.base.logging.ClcLogger;
import com.zalvevio.api.base.process.ClcProcess;
import com.zalvevio.api.base.session.ApplicationContext;

import java.io.IOException;

public class WorkflowExporterProcess extends ClcProcess {

  /**
   * Stays at -1 until the delegate first reports progress; likewise, status stays null until the
   * first status update.
   */
  private int progress = -1;
  private String status;

  private final WorkflowExporterDelegate delegate;
  private final String description;
  private final String tooltip;

  public WorkflowExporterProcess(ApplicationContext ctx, WorkflowExporterDelegate delegate, String workflowName) {
    super(ctx, "Export Workflow");
    this.delegate = delegate;
    this.description = "Exporting " + workflowName;
    this.tooltip = "Creates an installer file for " + workflowName;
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
      doStop();
    }
  }

  @Override
  public String getStatusDescription() {
    return status;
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

  public boolean isSuspendable() {
    return false;
  }
}
