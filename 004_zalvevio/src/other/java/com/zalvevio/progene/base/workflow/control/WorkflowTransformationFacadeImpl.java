/*
 * Implements the workflow transformation facade: it reports whether a workflow contains begin or
 * end controls, creates a control job for a workflow with a given context, and runs the automatic
 * import transformer over a workflow bean.
 */
package com.zalvevio.progene.base.workflow.control;

import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.base.workflow.WorkflowElement;
import com.zalvevio.api.clc.base.workflow.control.AutomaticImportResult;
import com.zalvevio.api.clc.base.workflow.control.ControlWorkflowJobContext;
import com.zalvevio.api.clc.base.workflow.control.ImportTransformerException;
import com.zalvevio.api.clc.base.workflow.control.WorkflowTransformationFacade;
import com.zalvevio.api.clc.base.workflow.execution.WorkflowJob;
import com.zalvevio.api.clc.base.workflow.importer.AutomaticImportHandler;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.api.clc.workflows.bean.WorkflowBean;
import com.zalvevio.progene.base.workflow.control.split.BeginControls;
import com.zalvevio.progene.base.workflow.control.split.EndControls;

@ClcObfuscationExclude
public class WorkflowTransformationFacadeImpl implements WorkflowTransformationFacade {
    @Override
    public boolean hasControls(Workflow workflow) {
        return checkHasControls(workflow);
    }

    /**
     * Stops at the first element that is a begin or an end control; a workflow with no elements
     * returns false.
     */
    public static boolean checkHasControls(Workflow workflow) {
        for (WorkflowElement element : workflow.getWorkflowElements()) {
            if (BeginControls.isBeginControl(element)) {
                return true;
            }
            if (EndControls.isEndControl(element)) {
                return true;
            }
        }
        // No controls
        return false;
    }

    @Override
    public <T> WorkflowJob createControlWorkflowJob(Workflow workflow, ControlWorkflowJobContext<T> context) {
        // Builds a new job on each call; the context's type parameter is passed through unchanged.
        return new ControlWorkflowJob<T>(workflow, context);
    }

    @Override
    public AutomaticImportResult handleAutomaticImport(WorkflowBean workflow, AutomaticImportHandler importHandler) throws ImportTransformerException {
        // A fresh transformer wraps the handler on each call, and any ImportTransformerException
        // from prepareImport goes to the caller.
        return new AutomaticImportTransformer(importHandler).prepareImport(workflow);
    }
}
