/*
 * A direct server command interface. Each operation pairs a request type with a result type and
 * reports failure as ServiceException.
 */
package com.zalvevio.api.clc.commands.direct.model.cloud;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.direct.cloud.ListGceJobsResult;
import com.zalvevio.client.thin.model.direct.cloud.ReconnectToGceJobsRequest;
import com.zalvevio.client.thin.model.direct.cloud.ReconnectToGceJobsResult;
import com.zalvevio.client.thin.model.direct.cloud.ResolveSizeRequest;
import com.zalvevio.client.thin.model.direct.cloud.ResolveSizeResult;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * Server operations for cloud execution: listing and reconnecting to GCE jobs and resolving data sizes.
 */
public interface CloudOperationsApiDirect extends DirectServerCommand {

    ReconnectToGceJobsResult reconnectToGceJobs(ReconnectToGceJobsRequest request) throws ServiceException;

    /**
     * The only operation that takes no arguments.
     */
    ListGceJobsResult listGceJobs() throws ServiceException;

    /**
     * The only operation that takes a DirectControllable. Its ResolveSizeResult is the input that
     * DataSelectionSizeInformation.createDescriptionFrom summarizes.
     */
    ResolveSizeResult resolveSize(ResolveSizeRequest request, DirectControllable control) throws ServiceException;
}
