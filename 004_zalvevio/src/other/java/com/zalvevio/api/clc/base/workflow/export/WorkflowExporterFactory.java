/*
 * Creates the delegate that exports one workflow, together with its installation data, to a file.
 * NULL hands out delegates whose invoke returns at once, writing nothing and never calling the
 * listener.
 */
package com.zalvevio.api.clc.base.workflow.export;

import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;

import java.io.File;

public interface WorkflowExporterFactory {

  WorkflowExporterFactory NULL = new WorkflowExporterFactory() {
    @Override
    public WorkflowExporterDelegate createExporter(Workflow workflow, WorkflowInstallationData data, File file, ApplicationContext ctx, boolean quietExport) {
      return delegate -> {
      };
    }
  };

  WorkflowExporterDelegate createExporter(Workflow workflow, WorkflowInstallationData data, File file, ApplicationContext ctx, boolean quiet);

}
