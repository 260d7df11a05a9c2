package com.zalvevio.api.clc.workflow.util;

import com.zalvevio.api.clc.workflows.bean.WorkflowElementBeanParameter;

/**
 * A workflow element whose parameters are exported in another form than they are stored, for
 * example with values turned into what they mean to the user.
 */
public interface WorkflowElementHavingCustomizedExport {

	/**
	 * @return the parameters to write when the workflow element is exported
	 */
	WorkflowElementBeanParameter getParametersForExport();
}
