/*
 * Declares a server command that records a reference data download, taking the download entity and
 * its URL parameter and returning a URL parameter.
 */
package com.zalvevio.api.clc.commands.direct.model.referencedata.api;

import com.zalvevio.api.base.command.direct.DirectControllable;
import com.zalvevio.api.base.command.direct.DirectServerCommand;
import com.zalvevio.api.base.persistence.PersistenceException;
import com.zalvevio.api.base.persistence.accesscontrol.AuthenticationFailureException;
import com.zalvevio.api.base.util.clcurl.InvalidClcUrlException;
import com.zalvevio.api.clc.commands.direct.model.referencedata.model.ReferenceDataDownLoadEntity;
import com.zalvevio.client.thin.model.clcurl.ClcUrlParameter;
import com.zalvevio.client.thin.model.exceptions.ServiceException;

import java.io.IOException;
import java.net.URISyntaxException;

public interface IWorkflowReferenceDataLoader extends DirectServerCommand {

    /**
     * The DirectControllable is passed in beside the data; callers must handle persistence,
     * authentication, URL-parsing and I/O failures as separate checked exceptions.
     */
    ClcUrlParameter referenceDataDownloadInsert(ReferenceDataDownLoadEntity referenceDataDownLoadEntity, ClcUrlParameter referenceDataDownloadClcUrl, DirectControllable directControllable)
            throws ServiceException, InvalidClcUrlException, PersistenceException, AuthenticationFailureException, IOException, URISyntaxException;

}
