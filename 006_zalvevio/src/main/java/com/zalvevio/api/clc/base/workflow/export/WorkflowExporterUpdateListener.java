/*
 * Callback for export status text and integer progress; NULL does nothing in both, for callers
 * that want no updates.
 */
package com.zalvevio.api.clc.base.workflow.export;

public interface WorkflowExporterUpdateListener {

    WorkflowExporterUpdateListener NULL = new WorkflowExporterUpdateListener() {
        @Override
        public void updateStatus(String status) { }
        @Override
        public void updateProgress(int progress) { }
    };

    void updateStatus(String status);
    void updateProgress(int progress);

}
