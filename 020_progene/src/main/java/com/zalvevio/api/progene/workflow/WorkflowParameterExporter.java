/*
 * Exporters are identified, named and described, and report any export failure through the checked
 * WorkflowParameterExportException.
 */
package com.zalvevio.api.progene.workflow;

import com.zalvevio.api.base.framework.Identifiable;
import com.zalvevio.api.base.process.Activity;
import com.zalvevio.api.base.util.Described;
import com.zalvevio.api.base.util.Named;
import com.zalvevio.api.base.workflow.ParameterisedWorkflow;

/**
 * An exporter of the parameters of a workflow.
 */
public interface WorkflowParameterExporter extends Named, Described,
        Identifiable {

    public void exportParameters(ParameterisedWorkflow wf, Activity activity)
            throws WorkflowParameterExportException;

    public static class WorkflowParameterExportException extends Exception {

        private static final long serialVersionUID = 1L;

        /**
         * The causing exception is kept as the cause, so callers can reach the underlying failure.
         */
        public WorkflowParameterExportException(Exception ex) {
            super(ex);
        }

    }
}
