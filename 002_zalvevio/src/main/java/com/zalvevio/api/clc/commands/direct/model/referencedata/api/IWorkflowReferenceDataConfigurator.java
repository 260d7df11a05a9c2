/*
 * Declares the reference-data configuration operations of a direct server command. They build a
 * persistence model from a data path, set an online data location with a ConfigurationOperation,
 * update parameters of listed workflows, and resolve a set of workflow reference objects online.
 * Only the model-building and workflow-update methods declare ServiceException. Online resolution
 * declares InvalidClcUrlException instead, and location configuration declares no checked
 * exception, so its failures can only surface as unchecked exceptions.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.api;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.ConfigurationOperation;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.OnlineResolveResult;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.WorkflowUpdateResult;
import com.zalvevio.api.clc.workflows.bean.WorkflowReferenceObject;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.client.thin.model.qualification.ServerCommandIdentifier;

import java.util.List;
import java.util.Set;

public interface IWorkflowReferenceDataConfigurator extends DirectServerCommand {

        public String referenceDataCreatePersistenceModel(String dataPath) throws ServiceException;

        public String referenceDataConfigureDataOnlineLocation(String url, ConfigurationOperation resolveAction);

        /**
         * The caller supplies the identifiers of the workflows to update together with the
         * controller recorded as making the change.
         */
        public  WorkflowUpdateResult referenceDataUpdateWorkflowParameters(List<ServerCommandIdentifier> affectedWorkflows,
                                                                           DirectControllable changedbyController) throws ServiceException;

        public OnlineResolveResult referenceDataOnlineResolve(Set<WorkflowReferenceObject> usedObjects) throws InvalidClcUrlException;
}
