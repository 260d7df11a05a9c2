/*
 * One item to package into a workflow installer, giving its reference-data mode, the objects it
 * carries and its reference data.
 */
package com.zalvevio.api.clc.base.workflow.export;

import com.zalvevio.api.clc.workflow.util.WorkflowReferenceDataMode;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceData;
import com.zalvevio.api.free.datatypes.ClcObject;

import java.util.List;

public interface WorkflowInstallationExportable {

  WorkflowReferenceDataMode getDataMode();

  List<ClcObject> getClcObjects();

  WorkflowReferenceData getWorkflowReferenceData();
}
