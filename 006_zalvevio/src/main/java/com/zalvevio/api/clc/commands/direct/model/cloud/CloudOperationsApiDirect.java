/*
 * Server command contract for cloud operations: resolving the size of a data selection, describing
 * cloud instance types, and querying cloud workflow logs.
 */
package com.zalvevio.api.clc.commands.direct.model.cloud;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.admin.configuration.subsystem.cloud.instancetype.InstanceTypeDescriptions;
import com.zalvevio.client.thin.model.direct.cloud.ResolveSizeRequest;
import com.zalvevio.client.thin.model.direct.cloud.ResolveSizeResult;
import com.zalvevio.client.thin.model.direct.cloud.log.CloudWorkflowLogQuery;
import com.zalvevio.client.thin.model.direct.cloud.log.CloudWorkflowLogs;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

public interface CloudOperationsApiDirect extends DirectServerCommand {

    /**
     * The returned ResolveSizeResult is the input that
     * DataSelectionSizeInformation.createDescriptionFrom turns into user-facing text.
     */
    ResolveSizeResult resolveSize(ResolveSizeRequest request, DirectControllable resolveProgress) throws ServiceException;

    /**
     * Each operation here takes a DirectControllable alongside its input and reports failure as
     * ServiceException.
     */
    InstanceTypeDescriptions getCloudInstanceTypeDescriptions(DirectControllable directControllable) throws ServiceException;

    CloudWorkflowLogs getCloudWorkflowLogs(CloudWorkflowLogQuery query, DirectControllable directControllable) throws ServiceException;

}
