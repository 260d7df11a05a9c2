/*
 * Callback through which an export reports status text and progress; NULL ignores both calls and
 * can be passed instead of a real listener.
 */
package com.zalvevio.api.clc.base.workflow.export;

public interface WorkflowExporterUpdateListener {

  WorkflowExporterUpdateListener NULL = new WorkflowExporterUpdateListener() {
    @Override
    public void updateStatus(String status) {

    }

    @Override
    public void updateProgress(int progressSoFar) {

    }
  };

  void updateStatus(String text);

  void updateProgress(int progressSoFar);
}
