/*
 * A listener whose two callbacks ignore their arguments; EMPTY_INSTANCE is one shared instance to
 * pass where no updates are wanted.
 */
package com.zalvevio.api.clc.base.workflow.export;

public class EmptyWorkflowExporterUpdateListener implements WorkflowExporterUpdateListener {

  public static final WorkflowExporterUpdateListener EMPTY_INSTANCE = new EmptyWorkflowExporterUpdateListener();

  @Override
  public void updateStatus(String status) {

  }

  @Override
  public void updateProgress(int progress) {

  }
}
