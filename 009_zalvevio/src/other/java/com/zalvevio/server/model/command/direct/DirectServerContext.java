/*
 * Contract giving access to the safe file manager, the persistence model and the local server
 * facade, and each getter can throw ServiceException.
 */
package com.zalvevio.server.model.command.direct;

import com.zalvevio.api.server.facade.model.CLCServerFacade;
import com.zalvevio.client.thin.model.exceptions.ServiceException;
import com.zalvevio.server.managers.direct.PersistenceModelDirect;
import com.zalvevio.server.managers.direct.SafeFileManagerDirect;

public interface DirectServerContext
{

	SafeFileManagerDirect getSafeFileManagerDirect() throws ServiceException;

	PersistenceModelDirect getPersistenceModelDirect() throws ServiceException;

	CLCServerFacade getLocalServerFacade() throws ServiceException;

}
