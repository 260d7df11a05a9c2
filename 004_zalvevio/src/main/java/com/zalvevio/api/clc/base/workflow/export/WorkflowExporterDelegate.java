/*
 * One export run that reports to the given listener and may fail with an IOException.
 */
package com.zalvevio.api.clc.base.workflow.export;

import java.io.IOException;

@FunctionalInterface
public interface WorkflowExporterDelegate {

  void invoke(WorkflowExporterUpdateListener listener) throws IOException;

}
