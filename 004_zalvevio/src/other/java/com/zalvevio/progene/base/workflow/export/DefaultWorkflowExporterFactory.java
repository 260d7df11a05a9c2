/*
 * Each call builds a new WorkflowExporter from the workflow, installation data, temporary
 * directory, context and reference-data flag. It returns that exporter's export method as the
 * delegate, so exporting runs only when the delegate is invoked.
 */
package com.zalvevio.progene.base.workflow.export;

import com.zalvevio.api.base.math.misc.DoubleInt;
import com.zalvevio.api.base.session.ApplicationContext;
import com.zalvevio.api.base.workflow.Workflow;
import com.zalvevio.api.clc.base.workflow.export.WorkflowExporterDelegate;
import com.zalvevio.api.clc.base.workflow.export.WorkflowExporterFactory;
import com.zalvevio.api.clc.base.workflow.export.WorkflowInstallationData;
import com.zalvevio.api.clc.util.obfuscation.ClcObfuscationExclude;
import com.zalvevio.progene.base.workflow.editor.EditableWorkflow;

import java.io.File;

@ClcObfuscationExclude
public class DefaultWorkflowExporterFactory implements WorkflowExporterFactory{

    @Override
    public WorkflowExporterDelegate createExporter(Workflow workflow,
                                                   WorkflowInstallationData workflowInstallationData, File tmpDir,
                                                   ApplicationContext context, boolean exportReferenceData) {
        // Use the editable workflow's version if possible
        DoubleInt version;
        if(workflow instanceof EditableWorkflow) {
        	EditableWorkflow ew = (EditableWorkflow) workflow;
        	// An editable workflow supplies its own major and minor version. Any other workflow is
        	// exported as version 0.0.
        	version = DoubleInt.with(ew.getMajorVersion(), ew.getMinorVersion());
        } else {
        	version= DoubleInt.with(0, 0);
        }
        
        final WorkflowExporter exporter = new WorkflowExporter(context, workflow, tmpDir, workflowInstallationData, version, exportReferenceData);
        
        // The method reference holds this exporter and calls its export method each time the
        // delegate runs.
        return exporter::export;
        
    }

}
