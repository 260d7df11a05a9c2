/*
 * Server command contract with two operations, storage access validation and safe file copy, each
 * taking a request plus a DirectControllable and failing with ServiceException.
 */
package com.zalvevio.api.clc.commands.direct.model.cloud;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.client.thin.model.direct.cloud.CloudStorageValidationRequest;
import com.zalvevio.client.thin.model.direct.cloud.CloudStorageValidationResponses;
import com.zalvevio.client.thin.model.direct.cloud.SafeFileCopyRequest;
import com.zalvevio.client.thin.model.direct.cloud.SafeFileCopyResponse;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

/**
 * Interface for Cloud Storage Operations, i.e. cloud storage validation and safe file copy.
 */
public interface CloudStorageOperationsApiDirect extends DirectServerCommand {

    /**
     * Validates cloud storage access.
     */
    CloudStorageValidationResponses cloudStorageValidate(CloudStorageValidationRequest validationRequest, DirectControllable directControllable) throws ServiceException;

    /**
     * Maps a SafeFileCopyRequest to a SafeFileCopyResponse; like validation, it declares only
     * ServiceException as a checked failure.
     */
    SafeFileCopyResponse safeFileCopy(SafeFileCopyRequest safeFileCopyRequest, DirectControllable directControllable) throws ServiceException;
}
