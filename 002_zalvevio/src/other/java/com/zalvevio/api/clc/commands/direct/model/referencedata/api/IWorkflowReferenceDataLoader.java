/*
 * Declares one direct server command operation. It takes a ReferenceDataDownLoadEntity, a
 * ClcUrlParameter and the controller behind the change, and returns a ClcUrlParameter. Its throws
 * clause lets implementations fail with ServiceException, InvalidClcUrlException,
 * PersistenceException, AuthenticationFailureException or IOException, so callers must handle all
 * five checked types.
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

public interface IWorkflowReferenceDataLoader extends DirectServerCommand {

        public ClcUrlParameter referenceDataDownloadInsert(ReferenceDataDownLoadEntity entity,
                                                           ClcUrlParameter temp,
                                                           DirectControllable changedByController) throws
                ServiceException, InvalidClcUrlException, PersistenceException, AuthenticationFailureException, IOException;

}
