/*
 * Declares two entry points that resolve workflow reference data into a
 * WorkflowsReferenceDataResolveResult. Each takes the controller behind the change and reports
 * failure as GreenButtonSolutionError.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.api;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.GreenButtonSolutionError;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.WorkflowsReferenceDataResolveResult;

public interface IWorkflowReferenceDataManager extends DirectServerCommand {
        /**
         * Resolve workflow reference data
         * @return WorkflowsReferenceDataResolveResult
         */
        public WorkflowsReferenceDataResolveResult referenceDataGreenButtonResolveWorkflows(DirectControllable changedByController) throws GreenButtonSolutionError;
        /**
         * Same result and error type as the method above, but it also takes a temp string
         * alongside the controller.
         */
        public WorkflowsReferenceDataResolveResult referenceDataGreenButtonResolveWorkflowsWithTemp(String temp, DirectControllable changedByController) throws GreenButtonSolutionError;
}
