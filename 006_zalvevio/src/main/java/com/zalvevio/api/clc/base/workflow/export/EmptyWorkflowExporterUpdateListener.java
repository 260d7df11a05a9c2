/*
 * An exporter update listener that ignores every status and progress update; EMPTY_INSTANCE can be
 * shared wherever updates are not wanted.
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
